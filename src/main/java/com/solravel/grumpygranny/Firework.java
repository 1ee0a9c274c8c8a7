/*
 * Models a throwable food body. The constructors size it and set its drag by type, and onUpdate
 * starts a throw. On contact, onMesh marks detonation, while onSeparate emits hit effects and
 * counts new hits. update2 moves the idle first food between the camera and its home, respawns one
 * that has fallen, and records the active rider's path into GameWorld's trail ring. Children made
 * by createChild take their size and drag from their parent's type and go into a world layer
 * chosen by their blend settings. Statics hold the shared groups, a scratch vector and a count of
 * every body constructed.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.BaseTransform;
import com.solravel.engine.MathUtil;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

public class Firework extends MobileBody {
	public static int count = 0;
	public static Vehicle onionGroup = null, fireworkGroup = null, targetGroup = null, effectGroup = null;
	public static Vector32 trailVector = new Vector32();
	
	public boolean stopped = false, ignited = false, detonated = false; 
	/**
	 * onStep subtracts offset6 from the position each step, and onMesh clears it along with force
	 * and acceleration.
	 */
	public Vector32 velocity2 = new Vector32(), acceleration = new Vector32(), force = new Vector32(), offset6 = new Vector32();
	public Matrix42 rotation2 = new Matrix42(); 	
	public boolean visible = true; 
	public float drag2 = 1.0f;
	public boolean hit2 = false;
	public Vector32 aimVector = new Vector32();
	Vector32 buffer = new Vector32();
	public float timer2 = 0.0f;
	public boolean sleeping = false, paused3 = false;
	private BaseTransform lastCollided = null;
	public float damping2 = 0f;
	public boolean approaching = true, flagged = false;
	/** A bird that takes the food carries it, hidden, unarmed and still (Bird.resetState). */
	public boolean carried = false, armed = true, moving = false, hidden = false;
	
	
	public Firework(int spawnType) {
		super(spawnType);
		Firework.count++;
		switch(spawnType) {
			case 1: 
				scaleX = 150f; scaleY = 100f;
				drag2 = .45f;
			break;
			case 2:
				scaleX = 100f; scaleY = 50f;
				drag2 = .5f;
			break;
			case 3:
				scaleX = 200f; scaleY = 150f;
				drag2 = .3f;
				damping = 0.0002f;
			break;
			case 4: 
				scaleX = 300f; scaleY = 250f;
				drag2 = .25f;
			break;
			case 5:
				scaleX = 300f; scaleY = 300f;
				drag2 = .25f;
			break;
			default:
			
			break;
		}
		// Every new body starts stopped and stuck; reset is what unsticks it.
		stopAll();
		stuck = true;
	}
	public Firework(Vector32 position, MobileBody source, int spawnType) {
		super(position,source,spawnType);
		Firework.count++;
		// Here size, drag and damping come from the parent's type, not from spawnType.
		switch(source.type) {
			case 1: 
				scaleX = 150f; scaleY = 100f;
				drag2 = .9f;
				damping = 0.0002f;
			break;
			case 2:
				scaleX = 100f; scaleY = 50f; 
				drag2 = 1.0f;
				damping = 0.0002f;
			break;
			case 3:
				scaleX = 200f; scaleY = 150f;
				drag2 = .6f;
				damping = 0.00005f;
			break;
			case 4: 
				scaleX = 200f; scaleY = 200f;
				drag2 = .5f;
				damping = 0.0002f;
			break;
			case 5:
				scaleX = 200f; scaleY = 200f;
				drag2 = .5f;
				damping = 0.0002f;
			break;
			default:
			
			break;
		}
		stopAll();
		stuck = true;
	}
 	public static void clearGroups() {
			onionGroup = null;
			fireworkGroup = null;
			targetGroup = null;
			effectGroup = null;
	}	
	@Override
	public void isNear(Mesh m, Vector32 otherAxis) { 
	 }
	@Override
	public void update(World setup) { 
		switch(type) {
			case 5: {
				if (!landed) {
					rotation.z += 1f;
				}
			}
			break;
		}
 	}
	@Override
	public MobileBody spawnChild2(Vector32 spawnPosition, int spawnType) {
		return createChild(spawnPosition,spawnType);
	}
	@Override
	public void prepareNextPath() {
		super.prepareNextPath();
		contactCount = 0;
	}
	@Override
	protected void onMesh(Mesh contactMesh) {
		super.onMesh(contactMesh);
		// In event phase 1 the method returns here and keeps force, offset and acceleration. Phase
		// 0 or below detonates the body, and higher phases only clear the forces.
		if (GameWorld.eventPhase <= 0 || GameWorld.eventPhase == 1) {
			if (GameWorld.eventPhase == 1) {
				return;
			}
			detonated = true;
		}
		force.set(0f, 0f, 0f);
		offset6.set(0f, 0f, 0f);
		acceleration.set(0f, 0f, 0f);
		// A body that was launched and stopped detonates on its first contact and sends the camera
		// back to its home position.
		if (stopped) {
			stopped = false;
			detonated = true;
			World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
		}
	}
	@Override
	public void onSeparate(Mesh contactMesh, Vector32 contactPoint) {
		trailVector.set(contactPoint);
		GameWorld.hitEffect.emit(trailVector, true);
		// count each newly touched object once
		if (lastCollided != collidedWith) {
			GameWorld.hitCount++;
			lastCollided = collidedWith;
		}
	}
	public void onUpdate() {
		super.onUpdate();
		GameWorld.playSoundOnce("fireworks");
		GameWorld.showHud = true;
		// When paused3 is set, none of the ignition below runs, but the sound and HUD still do.
		if (paused3 == false) {
			ignited = true;
			detonated = false;
			this.stopped = false;
	 
			if (GameWorld.timeCounter >= 20) { 
	 			GameWorld.spinTimer = GameWorld.spinDefault;
			}
			switch(type) {
				case 1:
				case 2:
				case 3: 
				case 5: {   
					// The speed goes to 20 in both branches. Only an allowed throw outside a
					// cutscene also clears eventCode and triggers the next-food effect.
					if (World.isCutscene() == false && GameWorld.canFire()) {
						World.setBaseSpeedIfIdle(20);
  						detonated = false;
						EventTrigger.eventCode = -1;
						World.triggerEffect(GameWorld.EFFECT_NEXT_FOOD, 1);
					} else {
						World.setBaseSpeedIfIdle(20f);
					}  
					GameWorld.fxA.reset();
					GameWorld.fxB.reset();
				} 
				break;
				case 4: {
					World.attachToParent(this,Firework.targetGroup);
				}
				break;
			} 
		}
	}
	public void restart() {
		super.restart();
	}
	public void onMode(int tmp) 
	{
		
	}
 
	public float frameTime() {
		float baseSpeed = World.getCurrentSpeed();
		// Above base speed 10, damping2 eases toward 30 by a fraction of the current speed and the
		// speed is recomputed from it. With damping2 at 10 and speed 20, the step is 0.0004,
		// giving 10.008.
		if (World.getBaseSpeed() >= 10f && damping2 != 0f) {
			damping2 = MathUtil.lerp(damping2, 30f, baseSpeed * .00002f);
			baseSpeed = World.computeSpeed(damping2);
		}
		return baseSpeed;
	}
  	public boolean update2(World setup) { 
			boolean result = true;
			// Only the first food drifts, and only while it is untouched and not flying; in every
			// other case its y rotation is zeroed.
			if (stopped == false && ignited == false && detonated == false && flying == false && this == GameWorld.fireworks[0]) {
				rotation.y += World.getCurrentSpeed() * 0.03f;
				aimVector.set(World.cameraOffset.x, World.cameraOffset.y, World.cameraOffset.z);
				aimVector.negate();
				buffer.set(this.position);
				
				// drift towards the camera point, then back to the cached target, and so on
				if (approaching) { 
					// While isWithinRadius gives 0 the body keeps closing in, moving each axis a
					// fraction frameTime() * 0.0004 of the gap. Any other result flips its
					// direction.
					if (buffer.isWithinRadius(aimVector, 0.6f) == 0) {
						position.x = MathUtil.lerp(position.x, aimVector.x, frameTime() * 0.0004f);
						position.y = MathUtil.lerp(position.y, aimVector.y, frameTime() * 0.0004f); 
						position.z = MathUtil.lerp(position.z, aimVector.z, frameTime() * 0.0004f);	
					} else {
						approaching = false;
					}
				} else {
					if (buffer.isWithinRadius(homePosition, 0.6f) == 0) {
						position.x = MathUtil.lerp(position.x, homePosition.x, frameTime() * 0.0004f);
						position.y = MathUtil.lerp(position.y, homePosition.y, frameTime() * 0.0004f); 
						position.z = MathUtil.lerp(position.z, homePosition.z, frameTime() * 0.0004f);	
					} else {
						approaching = true;
					}
				}
			} else {
				rotation.y = 0f; 
			}
			if (super.update2(setup) == false) {
				result = false;
			} else {
				// A body below y -10 that is not active is reset and ignited again.
				if (position.y < -10f && isActive2() == false) {
					onReset();
					onUpdate();
				} 
				GameWorld.track(this);
				if (GameWorld.activeRider == this) {
					// This is the index of the last stored trail point. The ring holds slots 0 to
					// 200, so a head of 0 looks back at slot 200.
					int idx = (GameWorld.trailHead > 0) ? GameWorld.trailHead - 1 : 200;	
					if (GameWorld.trailRing[idx].equals(position) == false) {  
						// If the body is airborne and its speed2 is at least 1, the position is
						// stored; otherwise the slide vector is stored.
						if (GameWorld.activeRider.hasContact == false && !(speed2 < 1f)) {
							GameWorld.trailA.set(position);
							GameWorld.trailRing[GameWorld.trailHead].set(position);
						} else {
							GameWorld.trailA.set(slideVector);
							GameWorld.trailRing[GameWorld.trailHead].set(slideVector);
						} 
						// The head wraps after slot 200. Writing at 199 leaves head 200 and
						// trailNext 0, and writing at 200 leaves head 0 and trailNext 1.
						if (GameWorld.trailHead < 200) {
							GameWorld.trailHead += 1;
						} else {
							GameWorld.trailHead = 0;
						}
						if (GameWorld.trailHead != 200) {
							GameWorld.trailNext = GameWorld.trailHead + 1;
						} else {
							GameWorld.trailNext = 0;
						}
					} 
					if (World.getMovementMode() != 7) {
						aimVector.set(slideVector); 
						aimVector.negate();
						World.identityVec.set(aimVector);
					}
				}
			}
			return result;
	}
 
	/**
	 * Throws the food with the velocity aimed into velocity2. The water pump (PartObject 79) asks
	 * for a launch: at the food's lastMarkValue it sets pendingDelay2 and the time in pendingStart.
	 */
	public void launch() {
		// reset marks the body stopped and unstuck, so onMesh detonates it on its next contact.
		reset(velocity2);
	}
	public boolean pendingDelay2 = false;
	public long pendingStart = 0L;
	public float lastMarkValue = -1.0f;

	public Firework createChild(Vector32 spawnPosition, int spawnType) {
		Firework newObj = new Firework(spawnPosition, this, spawnType );
	  	// Blended children with mode 2 or 3 go to layer E, other blended children to layer D, and
	  	// unblended ones to the plain object list.
	  	if (newObj.blendEnabled == 1) {
			if (newObj.blendMode == 2 || newObj.blendMode == 3) {
		  		World.addToLayerE(newObj);		
			} else {
		  		World.addToLayerD(newObj);
			}
	  	} else {
			World.addObject(newObj);
	  	} 
		return newObj;
	}
	@Override
	public void reset(Vector32 position) {
		super.reset(position); 
		stopped = true;
		this.stuck = false;
	}
	@Override
	public void onStep() {
		// lastPosition is recorded only after the offset has been removed.
		position.subtractInto(position, offset6);
		lastPosition.set(position);
	}
	public void onPlace(Vector32 position) {
	}
 

}
