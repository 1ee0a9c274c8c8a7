/*
 * Turns the active rider's contact with a trigger mesh into level-script effects chosen by the
 * mesh's type. These set the world speed, height step, chunk size, camera path and aim smoothing,
 * write GameWorld phases and flags, or boost the rider's velocity. For 1449, a detonated hidden
 * rider is moved into the onion group and a cutscene starts. The static eventCode remembers the
 * last code applied, so a trigger whose code is already current is not run again, and resetStatics
 * returns every static to its empty state.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

public class EventTrigger extends Mesh { 
	/**
	 * A value of -1 means no code is set; Firework.onUpdate also sets it back to -1 when a throw
	 * starts.
	 */
	public static int eventCode = -1;
	public static TreeNode soundTrack = null;
	public static Vehicle eventGroup = null; public static TomatoThrower eventGroupB = null;
	static Vector32 tempVector = new Vector32();
 
	/**
	 * Holds the rider this trigger last boosted, so types 1465 and 1466 speed up each rider at
	 * most once until a different rider passes.
	 */
	Firework lastTarget = null;
 
public EventTrigger(int spawnType) {
		super(spawnType); 
	 
	}
	public static void resetStatics() {
		eventCode = -1;
		soundTrack = null; 
		eventGroup = null;
		eventGroupB = null;
	}
	@Override
	public void runCommands(Vector32 normalAxis, Mesh focusObj, Entity sourceObj) {
	 	// Only the active rider runs commands; contact from any other source changes nothing.
	 	if (sourceObj != GameWorld.activeRider) {
			switch(this.type) {
	 		
	 		}
	 	} else {
			 
			// The base mesh commands run only while no world animation is playing; the typed
			// effects below run either way.
			if (World.activeAnimation == null) {
				super.runCommands(normalAxis,focusObj,sourceObj);
			}
			// Skips a trigger whose code is already current, except codes 1429 to 1436, which run
			// every time. With eventCode 1437 a 1437 trigger does nothing, but with eventCode 1432
			// a 1432 trigger applies again.
			if (this.type != eventCode || (eventCode <= 1436&&eventCode >= 1429)) {
				switch(this.type) { 
					case 1221: {
					 
						// Sets the owner spinning about y at speed 3 and bouncing at its limit,
						// pauses it and enters phase 1.
						owner.rotation.x = 0f;
						owner.spinMode = 1;
						owner.spinAxes.y = 1f;
						owner.spinVelocity.x = 3f;
						owner.bounceOnLimit = true;
						
						owner.onPause();
						GameWorld.eventPhase = 1;
						eventCode = 1221;
				 		World.setBaseSpeedIfIdle(2.0f);
					}
					break; 		
					case 1228: {
						GameWorld.hiddenEntity.enabled = true;
						GameWorld.showFlag = true;
					}
					break;
					case 1229: {
						GameWorld.eventFlag = true;
					}
					break;
					case 1428: {
						World.setMovementMode(5);
						GameWorld.eventPhase = 10;
					}
					break;
					case 1429: {
 						World.setBaseSpeedIfIdle(2);
						World.setHeightStep(0.05f);
						eventCode = 1429;
						GameWorld.eventPhase = 1429;
					}
					break;
					case 1432: {
						eventCode = 1432;
						GameWorld.eventPhase = 3;
 						World.setHeightStep(0.05f);
					}
					break;
					case 1433: {
						eventCode = 1433;
						GameWorld.eventPhase = 6;
						World.setBaseSpeedIfIdle(2.0f);
 						World.setHeightStep(0.05f);
					}
					break;
					case 1434: {
						eventCode = 1434;
						GameWorld.eventPhase = 5;
 						World.setHeightStep(0.05f);
						World.setBaseSpeedIfIdle(2);
					}
					break;
					case 1435: {
						eventCode = 1435;
						GameWorld.eventPhase = 4;
 						World.setHeightStep(0.05f);
						World.setBaseSpeedIfIdle(2);
					}
					break;
					case 1436: {
						eventCode = 1436;
						GameWorld.eventPhase = 7;
 						World.setBaseSpeedIfIdle(1.5f);
						World.setHeightStep(0.05f);
					}
					break;
					case 1437: {
						eventCode = 1437;
						World.setBaseSpeedIfIdle(2);
						GameWorld.eventPhase = 8;
 						World.setHeightStep(0.05f);
						World.setMaxChunk(96);
					}
					break;
					case 1438: {
						eventCode = 1438;
						GameWorld.eventPhase = 8;
						World.setBaseSpeedIfIdle(2);
					}
					break;
					case 1439: {
						eventCode = 1439;
						GameWorld.eventPhase = 8;
						World.setHeightStep(.001f);
					}
					break;
					case 1440: {
						eventCode = 1440;
						GameWorld.eventPhase = 8;
						World.setHeightStep(0.05f);
					}
					break;
					case 1441: {
						eventCode = 1441;
						World.setBaseSpeedIfIdle(1);
						GameWorld.eventPhase = 9;
						World.followingTarget = true;
						World.setBaseSpeedIfIdle(1);
 						World.setHeightStep(0.05f);
						World.setMaxChunk(96);
						World.setCameraPath(World.findPageByName("chimneypath"), 0);
						World.setAimSmoothing(.05f);
					}
					break;
					// Types 1442 to 1444 select camera path segments 1 to 3 of "chimneypath" but
					// record eventCode 1441, so after any of them a 1441 trigger is skipped.
					case 1442: {
						eventCode = 1441;
						World.setBaseSpeedIfIdle(1);
						GameWorld.eventPhase = 9;
 						World.setHeightStep(.001f);
						World.setMaxChunk(96);
						World.setCameraPath(World.findPageByName("chimneypath"), 1);
						World.setAimSmoothing(.05f);
					}
					break;
					case 1443: {
						eventCode = 1441;
						World.setBaseSpeedIfIdle(1);
						GameWorld.eventPhase = 9;
 						World.setHeightStep(.001f);
						World.setMaxChunk(96);
						World.setCameraPath(World.findPageByName("chimneypath"), 2);
						// Unlike 1441, this segment stops following the target and sends the rider
						// off at x speed 32 with both layer flags cleared.
						World.followingTarget = false;
						World.setAimSmoothing(.05f);
						GameWorld.activeRider.setVelocity(32,0,0);
						 
						GameWorld.hasLayerA = false;
						GameWorld.hasLayerB = false;
					}
					break;
					case 1444: {
						eventCode = 1441;
						World.setBaseSpeedIfIdle(1);
						GameWorld.eventPhase = 9;
 						World.setHeightStep(.001f);
						World.setMaxChunk(96);
						World.setCameraPath(World.findPageByName("chimneypath"), 3);
						World.setAimSmoothing(.05f);
					}
					break;
					
					// This fires only for a source of type 2 whose rider has detonated and is
					// hidden. eventGroupB is the level's tomato thrower (the last GameWorld made).
					case 1449: { 
						switch(sourceObj.type) {
							
							case 2: {  
								if (GameWorld.activeRider.detonated == true && GameWorld.activeRider.visible == false) {
									GameWorld.activeRider.onReset();
									// The reset rider is parked far off, at 3E8 on each axis,
									// before it is attached to the onion group.
									GameWorld.activeRider.setPositionIfMoving(3E8f, 3E8f, 3E8f);
									
									World.attachToParent(GameWorld.activeRider,Firework.onionGroup);
									EventTrigger.eventGroupB.triggered = true;
									GameWorld.lastShotTime = World.elapsedTime;
									World.setMovementMode(4);
									GameWorld.rebuild();
									
									World.setCameraPosition(-15.8510f, -8.5060f, -17.5770f);
									World.setTargetAngles(World.targetAngles);
									World.setCutscene(true);
									GameWorld.freezeA = false;
									GameWorld.freezeB = false;
									// The order matters here: the target offset is lowered by 1 in
									// y and then its sign is flipped, so an offset of (0,2,0)
									// becomes (0,-1,0).
									World.targetOffset.y -= 1f;
									World.targetOffset.negate();
									GameWorld.tickOffset -= 1000;
									
								} 
							}
							break;
						}	
						
					}
					break;
					
					case 1451: {
						eventCode = 1451;
						GameWorld.eventPhase = 8;
						World.setBaseSpeedIfIdle(2);
					}
					break;
					case 1452: {
						// Types 1452 to 1454 act like 1451 and record 1451, so a later 1451
						// trigger is skipped.
						eventCode = 1451;
						GameWorld.eventPhase = 8;
						World.setBaseSpeedIfIdle(2);
					}
					break;
					case 1453: {
						eventCode = 1451;
						GameWorld.eventPhase = 8;
						World.setBaseSpeedIfIdle(2);
					}
					break;
					case 1454: {
						eventCode = 1451;
						GameWorld.eventPhase = 8;
						World.setBaseSpeedIfIdle(2);
					}
					break;
					case 1458:
					case 1467: {
						
						// Raises the speed to 4 only when it is below 4, then clears the event
						// phase to 0.
						if (World.getCurrentSpeed() < 4f) {
							World.setBaseSpeedIfIdle(4);
						}
						GameWorld.eventPhase = 0;
					 
					}
					break;
					case 1459: {
						eventCode = 1459;
						GameWorld.eventPhase = 1459; 
						World.setBaseSpeedIfIdle(1);
					}
					break;
					case 1460: {
						GameWorld.activeRider.layer2 = 1;
					}
					break;
					case 1461: {
						GameWorld.activeRider.layer2 = 0;
					}
					break;
					case 1462: {
						GameWorld.mode2 = 1462;
					}
					break;
					case 1463: {
						GameWorld.mode2 = 1463;
					}
					break;
					case 1464: {
						GameWorld.mode2 = 1464;
					}
					break;
					case 1465: {
						// Doubles the rider's velocity once and writes the result to both
						// pendingVelocity and velocity, so (3,0,1) becomes (6,0,2).
						if (lastTarget != GameWorld.activeRider) {
							lastTarget = GameWorld.activeRider;
							EventTrigger.tempVector.set(GameWorld.activeRider.velocity);
							EventTrigger.tempVector.scaleInto(EventTrigger.tempVector,2f); 
							
							GameWorld.activeRider.pendingVelocity.set(EventTrigger.tempVector);
							GameWorld.activeRider.velocity.set(EventTrigger.tempVector);
						}
					}
					break;
	 
					case 1466: {
						// Works the same as 1465 but with a factor of 1.1, so a speed of 10
						// becomes 11.
						if (lastTarget != GameWorld.activeRider) {
							lastTarget = GameWorld.activeRider;
							EventTrigger.tempVector.set(GameWorld.activeRider.velocity);
							EventTrigger.tempVector.scaleInto(EventTrigger.tempVector,1.1f); 
							GameWorld.activeRider.pendingVelocity.set(EventTrigger.tempVector);
							GameWorld.activeRider.velocity.set(EventTrigger.tempVector);
						}
					}
					break;
					
				}
				
		 
			}
		}
	}
	@Override
	public void init() {
		
		// Types 1428, 1458 and 1467 start marked dirty; all other types leave dirty untouched.
		switch(type) {
			case 1428: case 1458: case 1467: {
				dirty = true;
			}	 
			break;
		}
	}
	
 
 
}
