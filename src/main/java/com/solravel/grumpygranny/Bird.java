/*
 * Runs a bird that reacts to hits and ends up carrying and dropping the first firework. Each hit
 * raises speed3 and retunes its path. The first hit, while speed3 is below 1, drops a BirdDropping
 * at the hit point instead. The stage field holds the bird's state: 0 at restart, 1 after
 * setPhase, 2 while chasing fireworks[0] after startPath, 3 once it arrives and picks the firework
 * up, and 4 after the final scoring hit. prepareNextPath must run before any hit, because onHitBy
 * uses the feather emitter and dropping it looks up.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Command;
import com.solravel.engine.MobileBody;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.render.GameApp;

public class Bird extends RouteRider {
	public Bird(int type) {
		super(type);
		setup();
	}

	/**
	 * Both stay null until the first prepareNextPath, which looks them up by name only once.
	 */
	ParticleEmitter feather=null;
	BirdDropping dropping=null;
	/**
	 * Stage 4 is terminal: onHitBy checks for it so the 5000 bonus is paid once.
	 */
	private int stage=0;
	private Firework target2=null;
	private TreeNode path2=null;
	private int subState;

	/**
	 * Hands the first firework to the bird: attached, disarmed, hidden and stopped, with the pick
	 * cleared. The next food comes into play (fireworksLeft drops by one) on every call.
	 */
	private void resetState(){
		  
		 // Flags are set after attach, and stopAll halts the firework's own motion so it rides
		 // with the bird.
		 attach(GameWorld.fireworks[0],0,0);
		 GameWorld.fireworks[0].carried=true;
		 GameWorld.fireworks[0].armed=false;
		 GameWorld.fireworks[0].moving=false;
		 GameWorld.fireworks[0].hidden=true;
		 GameWorld.fireworks[0].grabbed=true;
		 GameWorld.fireworks[0].stopAll();
		 World.pickedMovable=null;
		 GameWorld.rebuild();
		 GameWorld.updateHud();
		  
		 World.triggerEffect(11,1);
	}
	
	@Override
	protected void onTargetReached(){
	 // Only stage 2 reacts to arrival; reaching a target in any other stage does nothing.
	 switch(stage){
		  case 2:
			  resetState();
			  // Below 4, frame 5 starts the chain that onIndexChanged continues through frames 10
			  // and 11. At 4 or more, frame 6 is queued, which onIndexChanged never handles.
			  if(speed3<4.0f){
		 	
		 	  stage=3;
		 	  playAnimation(5,true,"birdpath3",true,false);
		 	  queueFrame(5);
		 
			  }else{
				  stage=3;
				  playAnimation(6,true,"birdpath11",false,false);
			 	  queueFrame(6);
			  }
			  break;
		  }
	 }
	
	@Override
	public void onIndexChanged(int num) {
	  // The whole frame chain runs only while speed3 is below 4, so a bird that has reached 4
	  // ignores index changes.
	  if(speed3<4.0f){
		  switch(num){
		   
		    
		    case 5:
		    	
		    	playAnimation(11,true,"birdpath3",false,false);
				queueFrame(10);	
		    	
		    	break;
		    case 10:
		    	
		    	
		    	// Frame 10 zeroes path parameters and caps speed at 4 before queueing the release
		    	// frame.
		    	setPathParams(1, 0, 0f, 0f, 0f);
		    	maxSpeed=4.0f;
				queueFrame(11);	
		    	
		    	break;
		    	
		   case 11:
			   
			   
			   // Drops the firework and restarts the chase. The last parameter grows with speed3:
			   // at speed3 2 it is 0.3+1.0=1.3.
			   setPathParams(6, 9, 3f, 10f, 0.3f+(speed3*.5f));
			   detach();
			   startPath(10,true);
			   maxSpeed=12.0f;
		    	break;
		    	
		    	
		  }
	  }
	}


	
	 public void startPath(int mediaId,boolean repeat){
	  	
		  reachedStop=false;
		 
		 subState=0;
		 
		 switch(subState){
		 
		 
		 	
		  case 0:
		  
		  // The animation is anchored at the firework's current position, and the firework is
		  // remembered as target2.
		  playAnimationAt(1,repeat,"birdpath3",true,false,GameWorld.fireworks[0].position);
		  target2=GameWorld.fireworks[0];

		  break;
		 
		  default:
		  
		  playAnimation(1,repeat,"birdpath3",true,false);
		  setPendingAnimation(0,mediaId,true,"birdpath3",false);
		  break;

		  }
		  // Stage 2 makes step() follow fireworks[0] and onTargetReached react.
		  stage=2;
		  
	  
	 }
	
	@Override
	public void onHitBy(MobileBody obj, Mesh loc, Vector32 point) {
		// parentEntity remembers the last hitter, so the same body never counts twice in a row,
		// and the bird's own dropping never counts.
		if(parentEntity==obj||obj==dropping){
			
			return;
		}
		
		parentEntity=obj;
		
		
		 switch(loc.owner.type){

		   case 4:
		
		   
		   break;
		   default:
		   
		   if(!World.isInputLocked()&&World.getTarget()!=null){
			   
		     World.distanceToTarget();
		   }
		   
		   break;
		  }  
		 
		
		// First hit while speed3 is below 1, for example 0 becomes 1 with maxSpeed 6. The dropping
		// is placed 0.3 below the hit point, linked to the player's hitInfo and made the world
		// target.
		if(speed3<1.0f){
			speed3+=1f;
			setPathParams(1, 0, 3f, 10f, 0.1f);
			maxSpeed=6.0f*speed3;
			onPathPoint(0, 0f, 0.5f);
			feather.emit(point,true);
			dropping.setPositionIfMoving(point.x,point.y-0.3f,point.z);
		    dropping.hitInfo=GameWorld.player;
		    dropping.stuck=true;
		    hitInfo=dropping;
		    GameWorld.player.hitInfo=dropping;
			World.setTarget(dropping);
			dropping.onPause();
		
			}
			else{
		
		// maxSpeed uses speed3 before the increment: at speed3 2 it becomes 8, then speed3 becomes
		// 3.
		maxSpeed=4.0f*(speed3);
		speed3+=1f;
		feather.emit(point,true);
			
		if(speed3<4.0f){
			
			
		  switch(stage){
			  // startPath switches stage to 2, so a hit in stage 1 sends the bird after the
			  // firework.
			  case 1:
				  maxSpeed=12.0f;
				  
				  startPath(10,true);
				  setPathParams(6, 9, 3f, 10f, (speed3*.5f)+0.3f);
				  setPathParams(1, 1, 3f, 10f, (speed3*.5f)+0.3f);
				  faceTarget();
				  break;
			  case 0:
				  setPathParams(1, 0, 0f, 0f, 0f);
				  faceTarget();
				  setPhase(1);
				  maxSpeed=6.0f;
				  
				  break;
			  case 2:
				  
				  setPathParams(6, 9, 3f, 10f, (speed3*.5f)+0.3f);
				  setPathParams(1, 1, 3f, 10f, (speed3*.5f)+0.3f);
				  faceTarget();
				  GameWorld.updateHud();
				  break;
			  // A hit while carrying clears the firework's hit2 flag before detaching it and
			  // restarts the chase.
			  case 3:
				  setPathParams(6, 9, 3f, 10f, (speed3*.5f)+0.3f);
				  setPathParams(1, 1, 3f, 10f, (speed3*.5f)+0.3f);
				  faceTarget();
				  if(attachedEntity!=null)
				  ((Firework)attachedEntity).hit2=false;
				  detach();
				  startPath(10,true);
				  GameWorld.updateHud();
				  break;
		  }
		}
		else if(stage!=4){
			maxSpeed=4.0f*speed3;
			stage=4;
			playAnimation(3,true,"birdpath11",false,true);
			if(GameWorld.callbacks!=null)
			GameWorld.callbacks.setScore(6001);
			GameWorld.addScore(5000);
			
		}
		
		
		}
		
		
		// Sound, registerHit and trackPosition run for every hit that passes the opening guard,
		// whatever branch was taken.
		if(GameWorld.soundEnabled){
			
			  
			  
			  GameApp.playStartEffect(this);
		  }
		registerHit(obj);
		GameWorld.trackPosition(point);
		
	}

	@Override
	public void update(World world) {
		super.update(world);
		onRelease();
		faceTarget();
	
		
	}
	
	@Override
	public void handleIndex(int what){
		 switch(what){
		 
		 case 22:
			 World.setInputLocked(false);
			  break;
		 }
	}
	 

	public void setup(){
		

		// extraParam 22 is the value handleIndex handles.
		Command action=new Command(); 
		action.category = 2; 
		action.type = 21;
		action.amount = 11;
		action.target = this;
		action.intParam= 500;
		action.extraParam = 22;
		World.effects.add(action); 
		
		onReset();
		
		
	}
	
	public void faceTarget(){
	  
		// Only when the player is within 3 units vertically. Flags turn true if the player moved
		// up since the last frame, and false if they moved down or stayed level. Otherwise the
		// flags are left as they were.
		if(speed3>=0){
		 if(GameWorld.isPlayerActive()&&(Math.abs(GameWorld.player.position.y-position.y)<3f)){
			 
			 if((GameWorld.player.position.y-GameWorld.player.lastPosition.y)>0){
				setPathFlags(true);
			 }
			 else{
			
				 setPathFlags(false);
			 }
		 }
		}
		
	}
	
	@Override
	public void prepareNextPath() {
		
		
		

		super.prepareNextPath();
		if(feather==null)
		feather=World.findTrigger("featherpart");

		if(dropping==null)
			dropping=(BirdDropping)World.findComponent("birdshitfall");

		
		path2=World.findPageByName("birdpath11");
		 

		 iconName="birdsqueak";
		
		World.insertIntoGrid(this);
	}
	
	  public void setPhase(int num){

		      playOnce("birdpath2");
		    stage=1;
	  		
	  	
	  }
	  
	  @Override
	  public void step(World wnd) {
		  
		  super.step(wnd);
		  switch(stage){
		 
		  case 1:
			  if(reachedStop){
				
				 
				  // Each time a stop is reached in stage 1, the stop index and flag are cleared.
				  stopIndex=-1;
				  reachedStop=false;
			  }
			  
			  break;
		  case 2:
					
		 		// This assigns the firework's position object itself, so the target follows the
		 		// firework every step.
		 		targetPos=GameWorld.fireworks[0].position;

		 		break;
	     }
		  
	 
	 
	  
	  }
	
	
	  

	  
	@Override
	public void restart() {
		
		// Stage and path parameters are reset before the superclass restart runs.
		stage=0;
		setPathParams(1,0,0f,0f,0f);
		super.restart();
	
	}
	
	

	

	
	
}
