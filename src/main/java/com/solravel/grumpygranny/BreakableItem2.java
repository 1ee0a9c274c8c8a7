/*
 * Breakable prop entity that, once set up, bursts into particles and awards score when hit.
 * prepareNextPath picks the burst emitter by name and an icon name from the item's type, then
 * inserts the item into the world grid. onHitBy and restart both use that emitter, so setup must
 * run first. A hit deactivates the item, parks its child vehicles far away, aims the burst from
 * the hitter's horizontal velocity turned by the item's rotation, and adds score scaled by weight.
 * spawnPiece copies a new item from this one as a template and files it into a world layer by its
 * blend settings.
 */
package com.solravel.grumpygranny;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.render.GameApp;
import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.SortableList;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

/**
 * Breakable prop that bursts into particles and scores points when hit.
 */
public class BreakableItem2 extends Entity {
	/** Number of items created */
	public static int instanceCount = 0;
	/** Particles emitted when the item breaks */
	ParticleEmitter breakPart = null;
	/**
	 * Burst direction in the item's local frame, rebuilt on each hit.
	 */
	Vector32 offsetA = new Vector32();
	/**
	 * Burst direction after rotation by the item's orientation; this is what the emitter receives.
	 */
	Vector32 offsetB = new Vector32();
	/**
	 * Vehicles hidden when the item breaks, by moving them to x = 3e8.
	 */
	SortableList children3 = new SortableList();
	
	/**
	 * Create an item and increment the instance count
	 * @param creationMode Allocation mode
	 */
	public BreakableItem2(int creationMode)
	{
		super(creationMode);
		// Counts every constructor call of either form; nothing shown decrements it.
		instanceCount += 1;
	}
	/** 
	 * Create an item that shares speed and mesh with the template
	 * @param template Item to copy from*/
	public BreakableItem2(Vector32 start, BreakableItem2 template, int creationMode)
	{
		super(start,template, creationMode);
		// The copy takes the template's speed and mesh reference instead of its own.
		speed = template.speed;
		mesh = template.mesh;
		instanceCount += 1;
	}
	public BreakableItem2 spawnPiece(Vector32 start, int creationMode)
	{
		BreakableItem2 copy = new BreakableItem2(start, this,creationMode);
		// Blended copies go to layer E for blend modes 2 and 3 and to layer D for any other mode;
		// unblended copies are added as plain objects.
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
	/** 
	 * Break the item when something hits it
	 * 
	 * @param hitter Object that hit the item
	 * @param collider Collider that was hit
	 * @param point Impact point*/
	@Override
	public void onHitBy(MobileBody hitter, Mesh collider, Vector32 point)
	{
		// In event phase 4 a hit first ends the director's event and snaps it back to its start.
		if ( GameWorld.eventPhase == 4 )
		{
			GameWorld.director.notifyEnd();
			GameWorld.director.snapToStart2();
		}
		switch ( type )
		{
			// Type 54 also makes both couple characters react to the hitter and impact point; the
			// other listed types only play the start effect, and unlisted types play nothing.
			case 54:
				GameWorld.coupleMan.triggerReaction(hitter,point);
				GameWorld.coupleGirl.triggerReaction(hitter,point);
				GameApp.playStartEffect(this);
			break;
			case 55:
			case 77:
				GameApp.playStartEffect(this);
			break;
			case 56:
				GameApp.playStartEffect(this);
			break;
			case 61:
				GameApp.playStartEffect(this);
			break;
			case 62:
				GameApp.playStartEffect(this);
			break;
			case 66:
				GameApp.playStartEffect(this);
			break;
			case 101:
				GameApp.playStartEffect(this);
			break;
		default:
			break;
		}
		int ownerType = collider.owner.type;
		
		for ( int n = 0; n < children3.size(); n++ )
		{
			((Vehicle)children3.elementAt(n)).position.x = 3e8f;
		}
		
		setActive2(false);
		offsetA.set(hitter.initialVelocity);
		offsetA.y = 0;
		// Example: hitter velocity (3, 5, 4) loses its y to give (3, 0, 4) and normalizes to (0.6,
		// 0, 0.8); once y is set to 2, the local burst direction is (0.6, 2, 0.8).
		offsetA.normalize();
		offsetA.scaleInto(offsetA,1.0f);
		offsetA.y = 2.0f;
		// Rotation is held in degrees, so each axis is converted to radians, with x and z negated,
		// before the ZXY rotation is built.
		rotator.setRotationZXY(-rotation.x*MathUtils.degreesToRadians,-rotation.z*MathUtils.degreesToRadians,rotation.y*MathUtils.degreesToRadians);
		rotator.transformVector(offsetB,offsetA);
		// Particle count follows the mesh size: 900 position values give 100 particles.
		breakPart.particleTotal=positions.length/9;
		breakPart.emit(point,offsetB,this,false);
		// With weight 0 the score is the hitter's scaleX. Otherwise it is the truncated scaleX
		// times weight/100 rounded: scaleX 100 with weight 250 gives 100 × 3 = 300, while weight
		// 40 rounds to 0 and scores nothing.
		if ( weight == 0 )
			GameWorld.addScore((int)hitter.scaleX);
		else
			GameWorld.addScore((int)hitter.scaleX*Math.round(weight*0.01f));	
			// Not part of the else branch: the impact point is tracked on every hit.
			GameWorld.trackPosition(point);
	}
	/**
	 * Pick the break particles and sound for this kind of item
	 * */ 
	@Override
	public void prepareNextPath()
	{
		super.prepareNextPath();
		// Each type replaces and resets breakPart only when its named emitter is found, so a
		// missing trigger leaves the previous emitter in place.
		switch ( type )
		{
			case 54:
				ParticleEmitter part = World.findTrigger("explodeitem8part");
				if ( part != null )
				{
					breakPart = part;
					breakPart.reset();
				}
				iconName = "ceramic";
				break;
			case 55:
				part = World.findTrigger("explodeitem32part");
				if ( part != null )
				{
					breakPart = part;
					breakPart.reset();
				}
				iconName = "glassbroken";
			break;
			case 56:
				part = World.findTrigger("explodeitem32part");
				if ( part != null )
				{
					breakPart = part;
					breakPart.reset();
				}
				iconName = "ceramic";
			break;
			case 61:
				part = World.findTrigger("explodeitem32part");
				if ( part != null )
				{
					breakPart = part;
					breakPart.reset();
				}
				iconName = "ceramic";
			break;
			case 62:
				part = World.findTrigger("explodeitem32part");
				if ( part != null )
				{
					breakPart = part;
					breakPart.reset();
				}
				iconName = "chocobreak";
			break;
			case 66:
				part = World.findTrigger("explodeitem8part");
				if ( part != null )
				{
					breakPart = part;
					breakPart.reset();
				}
				iconName = "ceramic";
			break;
			case 77:
				part = World.findTrigger("explodeitem32part");
				if ( part != null )
				{
					breakPart = part;
					breakPart.reset();
				}
				iconName = "glassbroken";
			break;
			case 101:
				// Type 101 looks up its emitter only while none is set, and does not reset it.
				if ( breakPart == null )
					breakPart = World.findTrigger("breakchimney2");
				iconName = "ceramic";
			break;
			default:
				part = World.findTrigger("shotitempart");
				if ( part != null )
				{
					breakPart = part;
					breakPart.reset();
				}
				iconName = "glassbroken";
			break;
		}
		// Grid insertion comes last, after the emitter and icon are settled.
		World.insertIntoGrid(this);
	}
	@Override
	public Entity spawnChild(Vector32 start, int creationMode)
	{
		return spawnPiece(start, creationMode);
	}
	@Override
	public void restart()
	{
		// Stops any running burst before the base restart; this needs breakPart to be set.
		breakPart.stop();
		super.restart();
	}
	@Override
	public void onEnter()
	{
		onPathRestart();
	}
	@Override
	public void onResume()
	{
		// Resuming leaves the item inactive, the same state a hit leaves it in.
		setActive2(false);
	}
}
