/*
 * Runs a falling dropping that paints one splash on its first qualifying contact. On contact with
 * a mesh that is not in state 1, it spawns a splash from a shared prototype and turns it to match
 * the collision normal. Near a triangle edge the splash is shrunk. It then makes the splash the
 * world target, parks itself far along x and resets. hasHit limits each dropping to one contact
 * until restart. spawnDropping places copies into a render layer chosen by their blend settings.
 */
package com.solravel.grumpygranny;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.MobileBody;
import com.solravel.engine.Mesh;
import com.solravel.engine.World;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class BirdDropping extends MobileBody { 

	/**
	 * Counts constructions and splash spawns. It is passed as the spawn parameter, so successive
	 * splashes get rising numbers.
	 */
	public static int dropCount=0;  
	/**
	 * Shared by all droppings and looked up once in prepareNextPath. clearPrototype forces the
	 * next call to look it up again.
	 */
	static Vehicle splashPrototype=null;
	Vehicle splash=null;
	public boolean hasHit=false;
 
	public BirdDropping(int type) {
		super(type);dropCount++;
		initialize();
	}
	
	public BirdDropping(Vector32 pos,BirdDropping src,int param) { 
		super(pos,src,param);dropCount++;
		
		scaleX=1200f;
		scaleY=1000f;
   
		initialize();
	}
      
	public static void clearPrototype(){
		splashPrototype=null;
	}
	 
	public void initialize(){
		
	}
	
	public BirdDropping spawnDropping(Vector32 pos,int param) {  
		
		  
		BirdDropping bm = new BirdDropping(pos,this,param);

		// Blended copies with mode 2 or 3 go to layer E, other blended copies to layer D, and
		// unblended ones are added as plain objects.
		if(bm.blendEnabled==1){
		  if(bm.blendMode==2||bm.blendMode==3)
		    World.addToLayerE(bm);
		  else
		    World.addToLayerD(bm);
		}
		else{
			World.addObject(bm);
			
		}
		
		return bm;
	}
	
	
		
	@Override
	public MobileBody spawnChild2(Vector32 pos,int param) {  
		
		
		return spawnDropping(pos,  param);
	}
	
	@Override
	public void prepareNextPath() {
		    
		super.prepareNextPath();		
	    
		if(splashPrototype==null)
		 splashPrototype=World.findComponent("birdshitsplash");
		
		splash=splashPrototype.spawn(position,dropCount);
		splash.registerForUpdate();
		dropCount++;
		
		// The splash spawned here is parked at x=3e8 until a contact repositions it.
		splash.position.x=3e8f;
		
		
		iconName="tomatosound";
		
		
		World.insertIntoGrid(this);
		 
	}
	
	@Override
	protected void onMesh(Mesh loc) {
		super.onMesh(loc);
	
		
	}
	
	 
	@Override
	public void onSeparate(Mesh loc, Vector32 point) {
		 

		 // A null mesh, a mesh in state 1, or a dropping that has already landed produces nothing.
		 if((loc!=null&&loc.state!=1)&&!hasHit){
			 
			 hasHit=true;
			 switch(loc.owner.type){

			 // These owner types use up hasHit without spawning a splash, so the dropping does
			 // nothing more until restart.
			 case 6:
			 case 7:
			 case 60:
			 case 390:
			 
			 
			 
			 break;
			 default: 
				  

			      
			 splash=splashPrototype.spawn(position,dropCount);
			 dropCount++;
			 
			 splash.setPosition(position);
			 
			  // The yaw comes from the horizontal part of the normal only.
			  localPoint.set(normalVector);
			  localPoint.y=0;
			 localPoint.normalize();
			 AngleUtil.setYawFromVector(localPoint,splash.rotation);
			 //now undo the yaw from the collision normal. just what remains should be the pitch
			 
			localPoint.set(normalVector);
			// The normal is rotated about y by the splash's yaw and its x is zeroed. The remaining
			// y-z direction gives the pitch.
			localDir.set(0,1,0);
			// The yaw is in degrees.
			rotation4.setAxisAngle(localDir,splash.rotation.y*MathUtils.degreesToRadians);
			rotation4.transformVector(localPoint,localPoint);
			  localPoint.x=0;
			 localPoint.normalize();
			
			 
			 AngleUtil.setPitchFromVector(localPoint,splash.rotation);
			 
			 localPoint.set(normalVector);
			 localDir.set(0,-1,0);
			 
			 // The dot product with straight down equals minus normal.y. A floor normal (0,1,0)
			 // gives -1, so the splash gets a random roll. A wall normal gives 0, which is at
			 // least -0.2, so segment type 0 is used. The split falls at normal.y 0.2.
			 float angle2=localPoint.dot(localDir);
			 
			 if(angle2>=-.2f){
				 
				 
					
				splash.setSegmentType(0);
			 }
			 else{
				 //random vertical orientation
				 splash.rotation.z=(float)(Math.random()*360);
				 
			 }
			  


			 
			 if(loc.type==2000){
				 
				 GameWorld.showCanvasHit(point);
				 
			 } 
			 else{ 
				 
				 

			 //shrink the splash when it lands near an edge of the hit triangle
			 vertexA.set(loc.owner.getPoseTranslation(parentIndex),loc.owner.getPoseTranslation(parentIndex+1),loc.owner.getPoseTranslation(parentIndex+2));
			 vertexB.set(loc.owner.getPoseTranslation(parentIndex+3),loc.owner.getPoseTranslation(parentIndex+4),loc.owner.getPoseTranslation(parentIndex+5));
			 vertexC.set(loc.owner.getPoseTranslation(parentIndex+6),loc.owner.getPoseTranslation(parentIndex+7),loc.owner.getPoseTranslation(parentIndex+8));
			 vertexA.add(vertexA, loc.owner.position);
			 vertexB.add(vertexB, loc.owner.position);
			 vertexC.add(vertexC, loc.owner.position);
			 transform.origin.set(vertexA);
			 transform.direction.set(vertexB);
			 transform.intersectPlane(point);
			 float a,b,c,m;
			 a=Vector32.distanceSquared(point, transform.hitPoint);
			 transform.origin.set(vertexA);
			 transform.direction.set(vertexC);
			 transform.intersectPlane(point);
			 b=Vector32.distanceSquared(point, transform.hitPoint);
			 m=b<a?b:a;
			 
			 transform.origin.set(vertexB);
			 transform.direction.set(vertexC);
			 transform.intersectPlane(point);
			 c=Vector32.distanceSquared(point, transform.hitPoint);
			 m=c<m?c:m;
			 
			  //normalize 0 to 1 and smooth it a little bit 
			 if(m<(splash.halfX*splash.halfX)*0.5f){
				
					
					m=m/(splash.halfX*splash.halfX);
				   
				    if(m<0.2f)
					m=0.2f;
					if((m>0.2f)&&(m<0.7f))
					   m*=1.5f;
					 	   
				splash.scale.scaleInto(splash.scale,m);
			 }
			  
			 }
			 
			 
			 
			 GameApp.playStartEffect(this);
			 
			 World.setTarget(splash);
			 // hasHit stays true after the reset, so the parked dropping cannot splash again until
			 // restart.
			 position.x=3e8f; 
		     onReset();
			 
			  
			 break; 
			 }
		 }
		
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
	}
	

	@Override
	public void restart() {
		hasHit=false;
		super.restart();
	}

	@Override
	public boolean update2(World wnd) {
		return super.update2(wnd);
		
	}
	
	@Override
	public void onStep(){
		super.onStep();
	}
	
	  /**
	   * Scratch objects that onSeparate overwrites on every contact; no value carries over between
	   * hits.
	   */
	  public Vector32 localPoint=new Vector32();
	  public Vector32 localDir=new Vector32();
	 public Vector32 scratchA=new Vector32();
     public Vector32 vertexA=new Vector32();
     public Vector32 vertexB=new Vector32();
     public Vector32 vertexC=new Vector32();
     public Matrix42 rotation4=new Matrix42();
	 public  Ray transform=new Ray();
 
}
