/*
 * Runs a businessman who carries a static phone. Hits landing within 0.2 of the phone add 500
 * points, stun him and light the phone for 3 seconds; the third such hit forces selection, scores
 * 5000 and drops the phone. The stage field drives the rest of his behaviour: 1 to 2 when hit or
 * through beginChase, 2 to 6 in onIndexChanged or when state is 8, 3 to 4 when hit, and 4 to 5 in
 * onIndexChanged. In stages 2 and 4 he spins a door he walks into, and in stage 5 he reacts to the
 * player's distance. prepareNextPath must run first, because it fills the door, phone and lighting
 * references.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class BusinessMan extends RouteRider {

	/**
	 * Static, so every BusinessMan shares one phone; clearPhone drops the reference.
	 */
	public static ThrownObject phone=null;
	
	
	
	public static void clearPhone(){
		phone=null;
	}
 
	public BusinessMan(int type) {
		super(type);
		resetDefaults();
	
		
	}
 

	    Entity door=null;
	    Mesh doorCollider=null;
	    
	    
	    public int stage=1;
	    public int secondaryStage=1;
	   private boolean canHide=false;
	   private boolean alerted=false;
	   private boolean wasSpotted=false;
	   private boolean seenOnce=false;
	   /**
	    * Static ray shared by all instances. It keeps its last origin and direction when no next
	    * path node is found.
	    */
	   static Ray scratchTransform=new Ray();
	   int pendingCount=0;
	   private static Vehicle lighting=null;
	   int hitCount=0;
	   
	  
	   long lastSeen;
	   boolean alarmed=false;
	@Override
	public void onIndexChanged(int num) {
		 // Stages not listed here, such as 1, 3 and 5, ignore index changes.
		 switch(stage){

		   case 4:
		  playOnce("businessmanpath3");
		  stage=5;
		  break;
		  case 6:
		  super.onIndexChanged(num);
		  break;
		  case 2:
		  stage=6;
		  super.onIndexChanged(num);
		  break;
		  }
	
	}
	
	@Override
	public void configureTarget(){
		super.configureTarget();
		// Exact speed3 values select the time limit: 5 and 7 give 2500, 8 gives 3200, 10 gives
		// 8000 and 11 gives 38000. Any other value keeps the superclass limit.
		if(speed3==5.0f)
		 timeLimit=2500f;
		if(speed3==7.0f)
		 timeLimit=2500f;	
		 if(speed3==8.0f)
		  timeLimit=3200f;
		if(speed3==10.0f)
		  timeLimit=8000f;
		if(speed3==11.0f)
		  timeLimit=38000f;
	}
	
	@Override
	public void randomizeOffset(){
	
		randomOffset.randomize();
			
	}
		
	public void notifyObserver(){
	
		 if(GameWorld.soundEnabled){

			  
			   
			  GameApp.playUnitEffect(this);
		   }
	}
	
	 @Override
	 public void onHitBy(MobileBody obj, Mesh loc, Vector32 point) {
		 
		 
		// a hit on the phone he carries
		if(isTargetClose(point)){
			// hitCount counts phone hits only, and the stage switch below still runs afterwards.
			++hitCount;
			lighting.position.set(phone.position);
			lastSeen=World.elapsedTime;
			alarmed=true;
			startPunch(point);
			GameWorld.addScore(500);
			
			setStun(false,3000L,2000L);
			
			// Fires on the third phone hit, and again on every later one.
			if(hitCount>2){
				
				forceSelected(true);
				if(GameWorld.callbacks!=null)
				GameWorld.callbacks.setScore(6003);
				GameWorld.addScore(5000);
				detach();
				
			
				
			}
				
		
			}
		  
		 
		 
		  switch(stage){

		  case 1:stage=2;
	      super.onHitBy(obj, loc, point);
		  break;
		  case 6:
	        super.onHitBy(obj, loc, point);
		  break;
		  // Only a new hitter counts in stage 3: it moves to stage 4 and starts businessmanpath2
		  // at frame 1. Hits in stage 2 have no case and do nothing beyond the phone check.
		  case 3:
	
		  if(parentEntity!=obj){
			  parentEntity=obj;
			setSegmentType(0);
				
			 playAnimation(1,true,"businessmanpath2",false,false);
			 queueFrame(1);
		    
			  stage=4;
				
			 applyPathOffset(obj, loc, point);
			
			registerHit(obj);
			
			  
		  }
		
		  break;
		   
		  case 4: 
		  case 5:   
		  if(parentEntity!=obj){
			  parentEntity=obj;
		  super.onHitBy(obj, loc, point);
		  
		  }
      
		  
		  break;
		  } 
			 
		
	   
	  
			  
	 }

	 
	@Override
	public void update(World world) {
		super.update(world);
		
		if(alarmed){
			// The light follows the phone until 3000 ms pass without a phone hit, then it is
			// parked at x 3e8.
			if((World.elapsedTime-lastSeen)>3000L){
				
				
				alarmed=false;
				
			    lighting.position.x=3e08f;
				
				
				
			}
			else{
			lighting.position.set(phone.position);
			
			}
			
		}
		 
	 switch(stage){
		 case 2:
			 
			// State 8 moves stage 2 to stage 6 and skips the door check for that frame.
			if(state==8){
				stage=6;
				break; 
			}
			
			if(path!=null){
				TreeNode temp=path.findAtDepth(pathPos+pathStep,1);
				if(temp!=null){
				 temp.position.subtractInto(tmpVec,position);
				 scratchTransform.origin.set(position);
			 
				tmpVec.normalize();
			 
				scratchTransform.direction.set(tmpVec);
				}

				
				  // The ray points from his position toward the path node pathPos+pathStep. Coming
				  // within 0.5 of the door collider spins the door by -2.5, while stage 4 spins it
				  // by +2.5.
				  if(World.intersectsEntityWithin(doorCollider, scratchTransform,0.5f)){
					  
				     door.applySpin(-2.5f);
					 
				  } 
		
			}
			
			break;
	case 4:
				
			TreeNode temp=path.findAtDepth(pathPos+pathStep,1);
			if(temp!=null){
			 temp.position.subtractInto(tmpVec,position);
			 scratchTransform.origin.set(position);
		 
			tmpVec.normalize();
		 
			scratchTransform.direction.set(tmpVec);
			}

	if(World.intersectsEntityWithin(doorCollider, scratchTransform,0.5f)){
				
			  
				 door.applySpin(2.5f);
				 
	   } 

			
			break;
	case 5:
			
		    if(GameWorld.isPlayerActive()){ 
	        if(GameWorld.player.layer2<1)
			{
			  	 
		    	
			 // Close means within 4 units on x while the player is active with layer2 below 1.
			 // From two phone hits he turns with setDirection(false), and from three he is forced
			 // selected. Every other case clears selection, and a close player with fewer than
			 // three hits leaves it as it was.
			 if(Math.abs((GameWorld.player.position.x-position.x))<4f){
			
				 if(hitCount>1)
					 setDirection(false);
				 
				 if(hitCount>2)
					 forceSelected(true);
				
			}
			else
		      forceSelected(false);
			 }
			else
			  forceSelected(false);
	      
		}
		else{
			forceSelected(false);
		}
          
			
			break;
		 }
		 
		
	        }
	

	public void resetDefaults(){
		
		onReset();
		
		punchEnd.z=-0.3f;
		jumping2=true;
		
		wanderDX=0f;
		wanderDY=0.25f;
		
		// beginChase compares currentMark with this value, 9.
		lastMarkValue=9;
		routePrefix="businessmanhidepath";
	    phase2=1;
		
		
	}
	
	
	public void prepareIdle(){
		
	}
	
	public void beginChase(){
		// Acts only in stage 1 at mark 9, and then treats the player as having hit him at the
		// player's position.
		if(stage==1&&lastMarkValue==currentMark){
		    stage=2; 
		    super.onHitBy(GameWorld.player, mesh, GameWorld.player.position);
			   
		    
		}
		
		
	}
	
	
	
 
	@Override
	public void prepareNextPath() {
		
        // Route prefix and phase2 are set again before the superclass prepareNextPath runs.
        routePrefix="businessmanhidepath";
		phase2=1;
		
		
	    super.prepareNextPath();
	    
	    door=(Entity)World.findComponent("artdoor");
	    doorCollider=World.findEntity("artdoorcol");
	 
	    phone=(ThrownObject)World.findComponent("phone");
	    // The phone rides on bone 4 with offset 0.
	    attach(phone,4,0);
	    
	  	    
	    offset3.y=-0.15f;
	    emoteSprite=World.findComponent("moneytalk");
		bubbleOffset.x=0.1f;
		bubbleOffset.z=-0.7f;
		bubbleOffset.y=0.9f;
		
		
		setStun(true,3000L,2000L);
	   setWander(true, 1000L,1000L, 1000L, 1000L, 0.25f, 0.0f,true);
			
	   lift=0f;
	   drop=0.3f;
	
	knockX=0.25f;
	knockY=0.0f;
	
	
	painSoundA="leavingpath";
	
	
	painSound="leavingpath";
	  
	 triggerIndex=1;
	 idleAnim="businessmanpath"; 
	 startAnimIndex=8;
	 effectFactory=(ThrownObject)World.findComponent("phonedrone");
	 attachBoneA=4;
	 attachBoneB=0;
	 attachOffset.y=0f;
	 attachOffset.x=0f;
	 attachOffset.z=0f;
	 mode3=4;
	    
	   // Every prepare puts him back in stage 1.
	   stage=1; 
	  
	  modelName="maleafraid";
	  World.insertIntoGrid(this);
     
      // lighting is static and looked up only while it is still null.
      if(lighting==null)
       lighting=World.findComponent("lighting");	
      
	}
	
	
	
	
	@Override
	public void step(World wnd) {
	 super.step(wnd);
	
	}
	
	@Override
	public void restart() {
		
		// Counters are reset after the superclass restart, then resetDefaults reapplies the route
		// defaults.
		super.restart();
		stage=1;
		secondaryStage=1;
		hitCount=0;
		alarmed=false;
		resetDefaults();
		
	}
	
	@Override
	public boolean update2(World wnd) {
		
		return false;	
	}
	
	
	@Override
	public void detach() {
		
		// Pauses the attached entity and drops the reference only while attached.
		if(attached){
		 attached=false;
		 attachedEntity.onPause();
		 attachedEntity=null;	
		}
	
	}
	
	
	public void handleTick(int mask){
		
		
	}
	
	
	
	   
	    
	    
      
	public   boolean isTargetClose( Vector32 point){
		phone.position.subtractInto(tmpVec, point);
		// For example, a point 0.15 from the phone counts as a phone hit and one 0.25 away does
		// not.
		return tmpVec.length()<0.2f;
		
	}
	
	Vector32 tmpVec=new Vector32();
	
}
