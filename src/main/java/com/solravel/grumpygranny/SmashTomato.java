/*
 * Thrown tomato that, on its first accepted contact, shows a squashed splat and returns the camera
 * home. prepareNextPath sets up a shared particle emitter and splat template, then spawns this
 * tomato's own splat parked at x = 3e8. onSeparate picks the reaction by the struck body's type:
 * the listed scenery types move, orient, possibly shrink and colour the splat; types 6 and 7 emit
 * at the mesh's nearest vertex; anything else drops the shared spawn target at the contact. Each
 * path parks the tomato and removes it from layer A.
 */
package com.solravel.grumpygranny;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.BaseTransform;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.World;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.render.GameApp;

public class SmashTomato extends Firework {
	
	/**
	 * Created once from the tomatopart trigger and shared by every tomato until resetStatics
	 * clears it.
	 */
	static ParticleEmitter tomatoPart = null;
	
	public static int tomatoCount = 0;
	
	/* Template the splats are spawned from */
	static ChildNode smashTomato = null;
	
	/* Squashed tomato */
	ChildNode tomato = null;
	
	int splatIndex;
	/**
	 * Set on the first accepted contact so the reaction in onSeparate runs once per tomato.
	 */
	boolean handled = false;
	
	public Vector32 forward2 = new Vector32();
	
	public Vector32 up = new Vector32();
	public Vector32 side = new Vector32();
	
	public Vector32 axisX = new Vector32();
	public Vector32 axisY = new Vector32();
	public Vector32 axisZ = new Vector32();
	
	public Matrix42 rotation3 = new Matrix42();
	public Ray transform = new Ray();
	/**
	 * Body from the last accepted contact; a repeat contact with the same non-null body is
	 * ignored.
	 */
	private BaseTransform lastHitBody = null;
	
	public SmashTomato(int id) {
		super(id);
		// tomatoCount counts every instance built and is used as the id for the shared emitter and
		// each splat. resetStatics leaves it untouched.
		tomatoCount ++;
	}
	
	public SmashTomato(Vector32 pos, SmashTomato parent, int id) { 
		super(pos, parent, id);
		tomatoCount ++;
	}
	
	public static void resetStatics() {
		onionGroup = null;
		fireworkGroup = null;
		targetGroup = null;
		effectGroup = null;
		
		smashTomato = null;
		tomatoPart = null;
	}
	
	public SmashTomato spawnTomato(Vector32 pos, int id) {
		SmashTomato tomato = new SmashTomato(pos, this, id);
		
		if(tomato.blendEnabled == 1) {
			if(tomato.blendMode == 2 || tomato.blendMode == 3) 
				World.addToLayerE(tomato);
			else
				World.addToLayerD(tomato);
		} else
			World.addObject(tomato);
		
		return tomato;
	}
	
	@Override
	public void prepareNextPath() {
		super.prepareNextPath();
		
		continuous = true;
		
		if(tomatoPart == null) {
			ParticleEmitter part = World.findTrigger("tomatopart");
			if(part != null) {
				tomatoPart = new ParticleEmitter(position, part, tomatoCount);
				World.addTrigger(tomatoPart);
			}
		}
		
		if(fireworkGroup == null)
			fireworkGroup = World.findComponent("smashtomatogroup");
		
		if(smashTomato == null) {
			smashTomato = (ChildNode) World.findComponent("smashtomato");
		}
		// Each tomato gets its own splat, parked at x = 3e8 until a hit places it.
		tomato = smashTomato.spawnChild(position, tomatoCount);
		tomato.position.x = 300000000.0F;
		tomato.target = fireworkGroup;
		GameWorld.spawnList.add(tomato);
		
		iconName = "tomatosound";
		World.insertIntoGrid(this);
	}
	
	@Override
	protected void onMesh(Mesh hit) {
		super.onMesh(hit);
	}
	
	@Override
	public void onSeparate(Mesh hit, Vector32 point) {
		// Contacts are rejected when there is no mesh, the mesh state is 1, hit2 is set, or the
		// body equals the previous non-null one.
		if(hit != null && hit.state != 1 && !hit2 && (collidedWith != lastHitBody || collidedWith == null)) {
			lastHitBody = collidedWith;
			
			if(!handled) {
				
				handled = true;
				
				// A contact with no body counts as type 0 and takes the default path.
				switch (this.collidedWith == null ? 0 : this.collidedWith.type) {
				
				case 302:
				case 303:
				case 304:
				case 301:
					// No break: types 301 to 304 play their effect, then fall through to the splat
					// handling shared with the 2000-range types.
					GameWorld.effects.playEffect(this.collidedWith.type);
				case 2000:
				case 2001:
				case 2002:
				case 2003:		
				case 2004:
				case 2005:
				case 2006:
				case 2007:
				case 2008:		
				case 2012:
				case 2013:
					
					tomatoPart.emit(point, true);
					
					tomato.position.set(point);
					
					/* Rotate tomato to look upright */
					splatIndex = (int) Math.floor(Math.random() * 4);
					
					// The yaw comes from the aim direction flattened to horizontal. The aim is
					// then turned by that yaw (in degrees), and x
					// is dropped to get the pitch.
					this.forward2.set(normalVector);
					forward2.y = 0.0F;
					forward2.normalize();
					AngleUtil.setYawFromVector(forward2, tomato.rotation);
					
					forward2.set(normalVector);
					up.set(0,1,0);
					rotation3.setAxisAngle(up, tomato.rotation.y * MathUtils.degreesToRadians);
					rotation3.transformVector(forward2, forward2);
					
					forward2.x = 0.0F; forward2.normalize();
					AngleUtil.setPitchFromVector(forward2, tomato.rotation);
					
					/* Choose object for splash */
					
					forward2.set(normalVector);
					up.set(0,-1,0);
					
					// dot is minus the y of normalVector: (0,1,0) gives -1, so the splat gets a
					// random roll and is attached to the group below, while (1,0,0) gives 0 and
					// sets segment type 0.
					float dot = forward2.dot(up);
					
					if(dot >= -0.2F) {
						tomato.setSegmentType(0);
					} else { 
						tomato.rotation.z = (float) (Math.random() * 360.0F);
					}
					
					// Mesh type 2000 only reports a canvas hit; other meshes size the splat
					// against the owner's pose.
					if(hit.type == 2000) {
						
						GameWorld.showCanvasHit(point);
						
					} else {
						
						// Nine pose values from parentIndex on form three points, each shifted by
						// the owner's position.
						axisX.set(hit.owner.getPoseTranslation(parentIndex + 0), hit.owner.getPoseTranslation(parentIndex + 1), hit.owner.getPoseTranslation(parentIndex + 2));
						axisY.set(hit.owner.getPoseTranslation(parentIndex + 3), hit.owner.getPoseTranslation(parentIndex + 4), hit.owner.getPoseTranslation(parentIndex + 5));
						axisZ.set(hit.owner.getPoseTranslation(parentIndex + 6), hit.owner.getPoseTranslation(parentIndex + 7), hit.owner.getPoseTranslation(parentIndex + 8));
						
						axisX.add(axisX, hit.owner.position);
						axisY.add(axisY, hit.owner.position);
						axisZ.add(axisZ, hit.owner.position);
						
						transform.origin.set(axisX);
						transform.direction.set(axisY);
						transform.intersectPlane(point);
		
						// Three ray-plane intersections through the contact point give squared
						// distances, and resmin keeps the smallest.
						float resmin = Vector32.distanceSquared(point, transform.hitPoint);
						
						transform.origin.set(axisX);
						transform.direction.set(axisZ);
						transform.intersectPlane(point);
						
						float res2 = Vector32.distanceSquared(point, transform.hitPoint);
						if(res2 < resmin)
							resmin = res2;
						
						transform.origin.set(axisY);
						transform.direction.set(axisZ);
						transform.intersectPlane(point);
						
						res2 = Vector32.distanceSquared(point, transform.hitPoint);
						if(res2 < resmin)
							resmin = res2;
						
						/* Scale tomato */
						if(resmin < tomato.halfX * tomato.halfX * 0.5F) {
							/* Scale tomato down */
							float factor = resmin / (tomato.halfX * tomato.halfX);
							
							// The raw factor is below 0.5 here; it is clamped to at least 0.2 and,
							// when strictly between 0.2 and 0.7, raised by half. With halfX 2,
							// resmin 1.2 gives 0.3 then 0.45, while resmin 0.4 gives 0.1, clamped
							// to 0.2 and not raised.
							if(factor < 0.2F)
								factor = 0.2F;
							
							if(factor > 0.2F && factor < 0.7F)
								factor *= 1.5F;
							
							tomato.scale.scaleInto(tomato.scale, factor);
						}
					}
					
					// The camera follows the placed splat, and the tomato itself is parked and
					// removed from layer A.
					World.setTarget(tomato);
					World.setMovementMode(5);
					
					GameWorld.lastSmashed = tomato;
					GameWorld.shake(8.8F);
			    	
					World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
					
					onReset();
					
					position.x = 300000000.0F;
					World.layerA.items.remove(this);
					
					// Both branches set the chosen colour; only a splat whose normalVector has y
					// above 0.2 is attached to the group, with its owner marked dirty.
					if(dot >= -0.2F) {
						tomato.setColorIndex(splatIndex);
					} else {
						tomato.setColorIndex(splatIndex);
						
						World.attachToParent(tomato, fireworkGroup);
						tomato.owner.dirty = true;
					}
					break;
				
				// Types 6 and 7 emit at the struck mesh's nearest vertex instead of the contact
				// point and record this tomato, not a splat, as last smashed.
				case 6:
					onReset();
					
					hit.owner.findNearestVertex(point);
					
					tomatoPart.emit(hit.owner.nearest, true);
					position.x = 300000000.0F;
					World.layerA.items.remove(this);
					
					GameWorld.spawnTarget.position.set(point);
					World.addObject(GameWorld.spawnTarget);
					GameWorld.lastSmashed = this;
					GameWorld.shake(8.8F);
					
					World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
					World.setMovementMode(5);
					break;
					
				case 7:
					onReset();
					
					hit.owner.findNearestVertex(point);
					
					tomatoPart.emit(hit.owner.nearest, true);
					position.x = 300000000.0F;
					World.layerA.items.remove(this);
					
					GameWorld.spawnTarget.position.set(point);
					World.addObject(GameWorld.spawnTarget);
					GameWorld.lastSmashed = this;
					GameWorld.shake(8.8F);
					
					World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
					World.setMovementMode(5);
					break;
					
				// Other types show the shared spawn target at the contact; onPlace then emits
				// particles there and parks and removes the tomato.
				default:
					onReset();
					
					/* Show splash */
					GameWorld.spawnTarget.position.set(point);
					World.addObject(GameWorld.spawnTarget);
					
					GameWorld.lastSmashed = this;
					GameWorld.shake(8.8F);
					
					/* Center camera */
					World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
					World.setMovementMode(5);
					
					onPlace(point);
					break;
					
				}
				
				// Plays once per tomato, whatever path handled the contact.
				GameApp.playStartEffect(this);
			}
			// Set on every accepted contact, including repeats after handled.
			ignited = true;
		}
		
	}	
	
	@Override
	public void onUpdate() {
		super.onUpdate();
	}
	
	@Override
	public void resetPhase() {
		super.resetPhase();
		
	}
	
	@Override
	public Firework createChild(Vector32 pos, int id) {
		return spawnTomato(pos, id);
	}
	
	@Override
	public void onStep() {
		super.onStep();
		
	}
	
	@Override
	public void onPlace(Vector32 point) {
		// Uses the shared emitter set up in prepareNextPath.
		tomatoPart.emit(point, true);
		
		position.x = 300000000.0F;
		World.layerA.items.remove(this);
		
		onReset();
	}
	
}
