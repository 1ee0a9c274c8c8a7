/*
 * An entity whose behaviour depends on its numeric type. prepareNextPath runs the per-type setup:
 * it attaches particle emitters, looks up tent components, sets icon names and flags, and then
 * registers the part in the world grid. onHitBy reacts once for each new hitting body and runs the
 * action for the part's type. For most types it then adds score when the hitting body has not
 * landed. The hit handlers for types 78, 79, 3002, 4444 and 4445 use effectOne, so they expect
 * prepareNextPath to have filled it first.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Base;
import com.solravel.render.GameApp;

public class PartObject extends Entity {
	/**
	 * Emitters are set per type in prepareNextPath. Types 78, 4444 and 4445 build new emitters
	 * from named templates, while types 79 and 3002 use the found trigger itself.
	 */
	ParticleEmitter effectOne = null;
	ParticleEmitter effectTwo = null;
	/**
	 * Found by the part's name plus "tend" and "tendclosed". Type 2010 hits swap their positions.
	 */
	Base tentOpen = null;
	Base tentClosed = null;
	/**
	 * The last body that hit this part. Repeated hits from the same body are ignored until a
	 * different body hits.
	 */
	protected MobileBody lastSprite = null;
	private boolean closed = false;
	private int touchCount = 0;
	/**
	 * Counts hits on type 2014 parts and is cleared by restart.
	 */
	private int crackCount = 0;

	public PartObject(int id) {
		super(id);
	}

	public PartObject(Vector32 vector, PartObject entity, int id) {
		super(vector, entity, id);
	}
	
	@Override
	public Entity spawnChild(Vector32 vector, int id){
		return spawnPart(vector, id);
	}

	/**
	 * Picks the world list by blend settings. blendEnabled 1 with blendMode 2 or 3 goes to layer
	 * E, blendEnabled 1 with any other mode goes to layer D, and an unblended part becomes a plain
	 * object.
	 */
	public PartObject spawnPart(Vector32 vector, int id) {
		PartObject entity = new PartObject(vector, this, id);
		if (entity.blendEnabled == 1) {
			if ((entity.blendMode == 2) || (entity.blendMode == 3)) {
				World.addToLayerE(entity);
			} else {
				World.addToLayerD(entity);
			}
		} else {
			World.addObject(entity);
		}
		return entity;
	}

	@Override
	public void restart() {
		this.touchCount = 0;
		this.crackCount = 0;
		super.restart();
	}

	@Override
	public void update(World env) {
	}

	/**
	 * Only types 65, 2009 and 3010 run the base update2 and return true. Every other type returns
	 * false without calling it.
	 */
	@Override
	public boolean update2(World env) {
		switch (type) {
			case 65:
			case 2009:
			case 3010:
				super.update2(env);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onResume() {
		switch (type) {
			default:
		}
	}

	@Override
	public void syncTransform() {
		super.syncTransform();
	}

	@Override
	public void onHitBy(MobileBody sprite, Mesh hitMesh, Vector32 a) {
		if (this.lastSprite != sprite) {
			this.lastSprite = sprite;
			switch (type) {
				// Starts spinning around the y axis at x velocity 23 with bounce at the limit,
				// then pauses the part.
				case 65:
					rotation.x = 0.0f;
					spinMode = 1;
					spinAxes.y = 1.0f;
					spinVelocity.x = 23.0f;
					bounceOnLimit = true;
					onPause();
				break;
				case 87:
					GameApp.playStartEffect(this);
				break;
				case 78:
					GameApp.playStartEffect(this);
					this.effectOne.emit(a, true);
				break;
				// Builds a flat launch direction from the hitting body's initial velocity. For
				// example (3,-2,4) becomes (3,0,4), normalizes to (0.6,0,0.8), scales by 1
				// unchanged, and ends as (0.6,1,0.8) once y is set to 1.
				case 79:
					this.tmpA.set(sprite.initialVelocity);
					this.tmpA.y = 0.0f;
					this.tmpA.normalize();
					this.tmpA.scaleInto(this.tmpA, 1.0f);
					this.tmpA.y = 1.0f;
					GameWorld.shake(3.0f);
					World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
					World.setMovementMode(5);
					this.effectOne.emit(a, this.tmpA, this, false);
					GameApp.playStartEffect(this);
				break;
				case 102:
					GameApp.playStartEffect(this);
					setPositionIfMoving(position.x, position.y - 0.15f, position.z);
				break;
				case 207:
					// A nonzero findPartOf result returns at once, so this part gives no effect
					// and no score.
					if (findPartOf(parentIndex) != 0) {
						return;
					}
					GameApp.playStartEffect(this);
					onPathPoint(0, -0.1653f, 0.0f);
					// Schedules this part after 1000 ms, requests a level restart and stops the
					// player vehicle by marking it finished and setting its max speed to zero.
					GameWorld.schedule(this, 1000L);
					GameWorld.restartRequested = true;
					GameWorld.playerVehicle.finished = true;
					GameWorld.playerVehicle.reachedStop = true;
					GameWorld.playerVehicle.maxSpeed = 0.0f;
					GameWorld.playerVehicle.onRelease();
				break;
				case 2010:
					// tmpA holds one tent position so the two tents can swap. The part moves up 50
					// when closing and down 50 when opening, so every second hit restores its
					// height.
					if (!this.closed) {
						this.tmpA.set(this.tentClosed.position);
						setPositionIfMoving(position.x, position.y + 50.0f, position.z);
						this.tentClosed.setPosition(this.tentOpen.position);
						this.tentOpen.setPosition(this.tmpA);
					} else {
						this.tmpA.set(this.tentOpen.position);
						setPositionIfMoving(position.x, position.y - 50.0f, position.z);
						this.tentOpen.setPosition(this.tentClosed.position);
						this.tentClosed.setPosition(this.tmpA);
					}
					this.closed = !this.closed;
					GameApp.playStartEffect(this);
				break;
				case 2012:
					GameWorld.snapToAlternate();
				break;
				case 2013:
					GameWorld.snapToEnd();
				break;
				case 2014:
					// The first hit moves the part 0.3242 and the second moves it a further
					// 0.6484, for 0.9726 in total. The second hit also makes it non-collidable and
					// adds 1000 points.
					this.crackCount++;
					if (this.crackCount == 1) {
						moveBy(0.3242f, 0.0f);
					} else if (this.crackCount == 2) {
						moveBy(0.6484f, 0.0f);
						collidable = false;
						GameWorld.trackPosition(a);
						GameWorld.addScore(1000);
					}
					GameApp.playStartEffect(this);
				break;
				case 3002:
					if (GameWorld.soundEnabled) {
						GameApp.playSoundOnce("waterpump");
					}
					this.effectOne.emit(position, true);
					GameWorld.schedule(this, 2000L);
				break;
				case 3010:
					GameApp.playStartEffect(this);
					GameWorld.schedule(this, 1000L);
				break;
				case 3011:
					applySpin(0.244f);
					GameWorld.addScore(1);
					GameWorld.bonusTriggered = true;
					World.triggerEffect(GameWorld.EFFECT_NEXT_FOOD, 1);
				break;
				case 4444:
				case 4445:
					// On level 13 the active rider's velocity is multiplied by 1.2, for example
					// (5,0,2) becomes (6,0,2.4), and written to both its pending and current
					// velocity.
					if (GameWorld.levelNumber == 13) {
						this.tmpA.set(GameWorld.activeRider.velocity);
						this.tmpA.scaleInto(this.tmpA, 1.2f);
						GameWorld.activeRider.pendingVelocity.set(this.tmpA);
						GameWorld.activeRider.velocity.set(this.tmpA);
						GameWorld.addScore(1);
					}
					// Same flat direction as type 79 but scaled by 10, for example (3,-2,4) gives
					// (6,1,8). tmpB keeps the old position before x moves to 3.0E8, out of play.
					this.tmpA.set(sprite.initialVelocity);
					this.tmpA.y = 0.0f;
					this.tmpA.normalize();
					this.tmpA.scaleInto(this.tmpA, 10.0f);
					this.tmpA.y = 1.0f;
					this.tmpB.set(position);
					position.x = 3.0E8f;
					refreshTransform();
					enabled = false;
					RouteRider.placedCount += 1;
					// Bodies of type 5 emit from the saved position, and other bodies emit from
					// the contact point.
					if (sprite.type == 5) {
						this.effectOne.emit(this.tmpB, this.tmpA, this, false);
						this.effectTwo.emit(this.tmpB, this.tmpA, this, false);
					} else {
						this.effectOne.emit(a, this.tmpA, this, false);
						this.effectTwo.emit(a, this.tmpA, this, false);
					}
					GameApp.playStartEffect(this);
				// Returns here, so these bonus parts skip the landing score below.
				return;
				default:
					if(this.effectOne!=null){
					this.effectOne.emit(a, true);
					}
			}
			// Scores hits from bodies that have not landed: 100 points when weight is zero,
			// otherwise the rounded weight, so a weight of 12.6 gives 13.
			if (!sprite.landed) {
				if (weight == 0.0f) {
					GameWorld.addScore(100);
				} else {
					GameWorld.addScore(Math.round(weight));
				}
				GameWorld.trackPosition(a);
			}
		}
	}

	@Override
	public void onCollide(Vector32 a) {
		switch (type) {
			case 79:
				// Runs only for type 79, only while the rider has no pending delay, and only when
				// the contact lies within 0.5 of the rider. A matching mark starts a delay timed
				// from elapsedTime, and any other mark launches the rider now.
				if (!GameWorld.activeRider.pendingDelay2) {
					this.tmpA.set(a);
					if (this.tmpA.isWithinRadius(GameWorld.activeRider.position, 0.5f) == 1) {
						if (RouteRider.currentMark == GameWorld.activeRider.lastMarkValue) {
							GameWorld.activeRider.pendingDelay2 = true;
							GameWorld.activeRider.pendingStart = World.elapsedTime;
						} else {
							GameWorld.activeRider.launch();
						}
					}
				}
			default:
		}
	}

	@Override
	public void prepareNextPath() {
		super.prepareNextPath();
		switch (type) {
			case 78:
				// The leaf emitter is built only once. If the "leafpart" template is missing,
				// effectOne stays null.
				if (this.effectOne == null) {
					ParticleEmitter part = World.findTrigger("leafpart");
					if (part != null) {
						this.effectOne = new ParticleEmitter(position, part, 1);
						World.addTrigger(this.effectOne);
					}
				}
				iconName = "leaf";
			break;
			case 79:
				finished = true;
				if (this.effectOne == null) {
					this.effectOne = World.findTrigger("waterpart2");
					if (this.effectOne != null) {
						this.effectOne.setActive(true);
					}
				}
				iconName = "watersplash";
			break;
			case 102:
				iconName = "metal";
			break;
			case 2014:
				interactive = true;
				iconName = "woodcrack";
			break;
			case 2009:
				visibleFlag = false;
			break;
			case 87:
				iconName = "strongplastic";
			break;
			case 2010:
				this.tentOpen = World.findComponent(name + "tend");
				this.tentClosed = World.findComponent(name + "tendclosed");
				iconName = "parasol";
			break;
			case 207:
				iconName = "clock";
			break;
			case 3010:
				iconName = "metal";
			break;
			case 3002:
				if (this.effectOne == null) {
					this.effectOne = World.findTrigger("firewater");
				}
			break;
			case 4444:
				// Types 4444 and 4445 each build two new emitters on every call, star and blue for
				// 4444, yellow and red for 4445. The local part is shared between the two cases.
				ParticleEmitter part = World.findTrigger("starpart");
				this.effectOne = new ParticleEmitter(position, part, 1);
				World.addTrigger(this.effectOne);

				part = World.findTrigger("starpartblue");
				this.effectTwo = new ParticleEmitter(position, part, 1);
				World.addTrigger(this.effectTwo);

				iconName = "bonus";
			break;
			case 4445:
				part = World.findTrigger("starpartyellow");
				this.effectOne = new ParticleEmitter(position, part, 1);
				World.addTrigger(this.effectOne);

				part = World.findTrigger("starpartred");
				this.effectTwo = new ParticleEmitter(position, part, 1);
				World.addTrigger(this.effectTwo);

				iconName = "bonus";
		}

		// Runs for every type, after all the per-type setup.
		World.insertIntoGrid(this);
	}
}
