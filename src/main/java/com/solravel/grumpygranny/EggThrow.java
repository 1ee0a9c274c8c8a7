/*
 * Thrown egg that hides itself and splashes on its first landing. All eggs share one splash
 * emitter cloned from "splasheggpart", plus one splash group and one spawner; prepareNextPath
 * creates these lazily and resetStatics clears them. Each egg also spawns its own hidden splash
 * decal there. onSeparate picks the outcome from the hit target. No target gives a plain burst
 * plus the tomato trigger, and types 6 and 7 burst at the nearest mesh vertex and focus the decal.
 * The 2000-range types orient the decal to the surface, shrink it near triangle edges, then also
 * take the plain burst. onPlace is the plain burst without collision checks.
 */
package com.solravel.grumpygranny;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.render.GameApp;
import com.solravel.engine.BaseTransform;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.World;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;

/**
 * Thrown egg that leaves a splash where it lands.
 * */
public class EggThrow extends Firework {
	/** Particle effect shared by all eggs */
	static ParticleEmitter eggPart=null;
	/** number of eggs created */
	static public int eggCount = 0;
	/** template the splashes are spawned from */
	static ChildNode eggSpawner=null;
	/**
	 * Random decal color index from 0 to 3.
	 */
	int throwSide;
	/**
	 * Set once the egg has splashed, so later separations cannot splash it again.
	 */
	boolean thrown = false;
	/**
	 * Splash decal owned by this egg, parked at x = 3e8 until a landing moves it to the impact
	 * point.
	 */
	ChildNode egg = null;
	/**
	 * Scratch vectors for deriving the decal's yaw and pitch from the surface normal.
	 */
	public Vector32 forward4 = new Vector32();
	public Vector32 up = new Vector32();
	public Vector32 side = new Vector32();
	/**
	 * Corners of the hit triangle, relative to the position of the hit mesh's owner.
	 */
	public Vector32 cornerA = new Vector32();
	public Vector32 cornerB = new Vector32();
	public Vector32 cornerC = new Vector32();
	public Matrix42 rotation5 = new Matrix42();
	/**
	 * Ray reused for the three edge-distance tests.
	 */
	public Ray bounds2 = new Ray();
	/**
	 * Target seen on the previous separation; onSeparate only acts when the target changes or is
	 * null.
	 */
	private BaseTransform lastTarget = null;

	/** 
	 * Create an egg and increment the instance count
	 * @param creationMode creation mode code
	 */
	public EggThrow (int creationMode)
	{
		super(creationMode);
		// eggCount is also passed as the creation mode for the shared emitter and for each splash
		// decal.
		eggCount += 1;
	}
	/**
	 * Create an egg from a template and register it
	 * @param start start position
	 * @param template egg to copy from
	 * @param creationMode creation mode code */
	public EggThrow (Vector32 start, EggThrow template, int creationMode)
	{
		super(start, template, creationMode);
		eggCount += 1;
		// Only template copies register themselves here.
		register();
	}
	public static void resetStatics()
	{
		// Clears the shared group fields as well as the egg's own statics, so the next
		// prepareNextPath looks everything up again.
		onionGroup = null;
		fireworkGroup = null;
		targetGroup = null;
		effectGroup = null;
		eggSpawner = null;
		eggPart=null;
		eggCount = 0;
	}
	/** Register with the scene root after creating the instance */
	public void register()
	{
		iconName = "egg";
		World.insertIntoGrid(this);
	}
	
	/** 
	 * Create an egg from this one and add it to the world
	 * @return the new egg
	 */
	public EggThrow spawnEgg(Vector32 start, int creationMode)
	{
		EggThrow copy = new EggThrow(start, this, creationMode);
		// Same layer rule as breakable items: blended copies go to layer E for modes 2 and 3 and
		// to layer D otherwise; unblended copies are plain objects.
		if ( copy.blendEnabled == 1) {
			if ( copy.blendMode == 2 || copy.blendMode == 3 ) {
				World.addToLayerE(copy);
			} else {
				World.addToLayerD(copy);
			}
		} else {
			World.addObject(copy);
		}
		return copy;
	}
	@Override
	public void isNear(Mesh collider,Vector32 point)
	{}
	@Override
	public void prepareNextPath()
	{
		super.prepareNextPath();
		continuous=true;
		
		// Only the first egg prepared clones the emitter, and it stays null if the template
		// trigger is missing.
		if ( eggPart == null )
		{
			ParticleEmitter template = World.findTrigger("splasheggpart");
			if ( template != null )
			{
				eggPart = new ParticleEmitter(position,template,eggCount);
				World.addTrigger(eggPart);
			}
		}
		if ( effectGroup == null )
		{
			effectGroup = World.findComponent("splashegggroup");
		}
		if ( eggSpawner == null )
		{
			eggSpawner = (ChildNode) World.findComponent("splashegg");
		}
		// Every call spawns a new decal, parks it at x = 3e8, points it at the splash group and
		// records it in the spawn list.
		egg = eggSpawner.spawnChild(position,eggCount);
		egg.position.x = 3e8f;
		egg.target=effectGroup;
		GameWorld.spawnList.add(egg);
	}
	@Override
	protected void onMesh(Mesh collider)
	{
		super.onMesh(collider);
	}
	/** Splash the egg on whatever it hit */
	@Override
	public void onSeparate(Mesh collider, Vector32 point)
	{
		// Runs only when the hit target changed or is null; the closing ignite and start effect
		// also sit inside this check.
		if ( collidedWith != lastTarget || collidedWith == null ) {
			lastTarget = collidedWith;
			// Mesh state 1 is ignored unless its type is 60.
			if ( collider==null||(collider.state==1&&collider.type!=60)||paused3)
				return;
			// cases 6 and 7 leave this block directly and skip the common splash below
			handled:
			if ( !thrown ) {
				thrown = true;
				// Zero step delay and life mode 1 are set before any burst from this egg.
				eggPart.stepDelay = 0;
				eggPart.lifeMode = 1;
				// With no target, the egg bursts at its own position, leaves layer A and drops the
				// tomato trigger at the impact point. Movement mode 4 and the trigger apply only
				// while input is unlocked. It returns before the start effect.
				if ( collidedWith == null ) {
					onReset();
					eggPart.emit(position,true);
					position.x = 3e8f;
					World.layerA.items.remove(this);
					if (  !World.isInputLocked() )
						World.setMovementMode(4);
					GameWorld.tomato.position.set(point);
					if ( !World.isInputLocked() )
						World.addTrigger(GameWorld.tomato);
					ignited=true;
					return;
				}
				switch ( collidedWith.type )
				{
					case 6:
						onReset();
						
						// findNearestVertex leaves its result in the owner's nearest field, which
						// places the burst.
						collider.owner.findNearestVertex(point);
						eggPart.emit(collider.owner.nearest,true);
						World.setTarget(egg);
						position.x=3e8f;
						World.layerA.items.remove(this);
					break handled;
					
					case 7:
						onReset();
						collider.owner.findNearestVertex(point);
						eggPart.emit(collider.owner.nearest,true);
						World.setTarget(egg);
						position.x=3e8f;
						World.layerA.items.remove(this);
					break handled;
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
						eggPart.emit(point,true);
						egg.position.set(point);
						// floor(random × 4) yields 0, 1, 2 or 3.
						throwSide = (int) Math.floor(Math.random()*4);
						// Yaw comes from the surface normal flattened onto the ground plane.
						forward4.set(normalVector);
						forward4.y = 0;
						forward4.normalize();
						AngleUtil.setYawFromVector(forward4,egg.rotation);
						// The normal is then turned by that yaw about the up axis and its x
						// dropped, so pitch is read in the y-z plane.
						forward4.set(normalVector);
						up.set(0,1,0);
						rotation5.setAxisAngle(up,egg.rotation.y*MathUtils.degreesToRadians);
						rotation5.transformVector(forward4,forward4);
						forward4.x = 0;
						forward4.normalize();
						AngleUtil.setPitchFromVector(forward4,egg.rotation);
						forward4.set(normalVector);
						up.set(0,-1,0);
						// facing equals minus the normal's y. A floor normal (0, 1, 0) gives -1,
						// so the decal gets a random roll. A wall normal (1, 0, 0) gives 0, which
						// is at least -0.2 and sets segment type 0.
						float facing = forward4.dot(up);
						if ( facing >= -0.2f )
							egg.setSegmentType(0);
						else
						{
							egg.rotation.z = (float)(Math.random()*360.0);
						}
						// This test uses the collider's own type, not the target's; type 2000
						// shows a canvas hit and skips edge shrinking.
						if ( collider.type == 2000 )
						{
							GameWorld.showCanvasHit(point);
						}
						else
						{
							// Nine pose translation values starting at parentIndex form three
							// corners, each then made relative to the owner's position.
							cornerA.set(collider.owner.getPoseTranslation(parentIndex),
								collider.owner.getPoseTranslation(parentIndex+1),
								collider.owner.getPoseTranslation(parentIndex+2));
							cornerB.set(collider.owner.getPoseTranslation(parentIndex+3),
								collider.owner.getPoseTranslation(parentIndex+4),
								collider.owner.getPoseTranslation(parentIndex+5));
							cornerC.set(collider.owner.getPoseTranslation(parentIndex+6),
								collider.owner.getPoseTranslation(parentIndex+7),
								collider.owner.getPoseTranslation(parentIndex+8));
							cornerA.subtractInto(cornerA,collider.owner.position);
							cornerB.subtractInto(cornerB,collider.owner.position);
							cornerC.subtractInto(cornerC,collider.owner.position);
							//Squared distance of the impact from the nearest edge of the hit triangle
							
							bounds2.origin.set(cornerA);
							bounds2.direction.set(cornerB);
							bounds2.intersectPlane(point);
							float edgeAB = Vector32.distanceSquared(point,bounds2.hitPoint);
							
							bounds2.origin.set(cornerA);
							bounds2.direction.set(cornerC);
							bounds2.intersectPlane(point);
							float closest = Vector32.distanceSquared(point,bounds2.hitPoint);
							// Keeps the smaller of the first two edge distances; the third is
							// compared below.
							if ( !(closest < edgeAB) )
								closest = edgeAB;
							
							bounds2.origin.set(cornerB);
							bounds2.direction.set(cornerC);
							bounds2.intersectPlane(point);
							float edgeBC = Vector32.distanceSquared(point,bounds2.hitPoint);
							if ( edgeBC < closest )
								closest = edgeBC;
							 
							// shrink the splash when it lands close to an edge
							if ( closest < egg.halfX*egg.halfX*0.5f )
							{
								// With halfX 2 the threshold is 2. Closest 1 gives ratio 0.25,
								// raised by 1.5 to 0.375. Closest 0.4 gives 0.1, which is clamped
								// to 0.2 and not raised.
								float ratio = closest/(egg.halfX*egg.halfX);
								if ( ratio < 0.2f )
									ratio = 0.2f;
								if ( ratio > 0.2f && ratio < .7f )
									ratio *= 1.5f;
								egg.scale.scaleInto(egg.scale,ratio);
							}
						}
						onReset();
						World.setTarget(egg);
						position.x = 3e8f;
						// Both branches set the color. Only surfaces with a normal y above 0.2
						// also parent the decal to the splash group and mark the owner dirty.
						if ( facing >= -0.2f )
						{
							egg.setColorIndex(throwSide);
						}
						else
						{
							egg.setColorIndex(throwSide);
							World.attachToParent(egg,effectGroup);
							egg.owner.dirty = true;
						}
							
						// Shakes the view, returns the camera to its home position and enters
						// movement mode 5.
						GameWorld.shake(8.8f);
						World.setCameraPosition(World.homePos.x,World.homePos.y,World.homePos.z);
						World.setMovementMode(5);
					break;
				default:
				break;
				}
				// Reached by the 2000-range types after their decal work and by any other type;
				// types 6 and 7 skip it through the labelled break.
				onReset();
				eggPart.emit(point,true);
				position.x = 3e8f;
				World.layerA.items.remove(this);
				if ( !World.isInputLocked() )
					World.setMovementMode(4);
				GameWorld.tomato.position.set(point);
				if ( !World.isInputLocked() )
					World.addTrigger(GameWorld.tomato);
				
			}
		// Marks the egg ignited and plays the start effect whenever the target changed, including
		// a repeat contact after thrown is set.
		ignited=true;
		GameApp.playStartEffect(this);
		}
	}
	@Override
	public void onUpdate()
	{
		super.onUpdate();
	}
	@Override
	public void resetPhase()
	{
		super.resetPhase();
	}
	@Override
	public Firework createChild(Vector32 start, int creationMode)
	{
		return spawnEgg(start, creationMode);
	}
	@Override
	public void onStep()
	{
		super.onStep();
	}
	@Override
	public void onPlace(Vector32 point)
	{
		// Direct landing: the same emitter settings and burst as a collision, without touching the
		// decal or the tomato trigger.
		thrown = true;
		eggPart.stepDelay = 0;
		eggPart.lifeMode = 1;
		eggPart.emit(point,true);
		position.x = 3e8f;
		World.layerA.items.remove(this);
		onReset();
	}
}
