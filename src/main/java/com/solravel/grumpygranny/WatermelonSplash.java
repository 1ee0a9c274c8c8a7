/*
 * Thrown watermelon that splits in two on its first accepted contact. prepareNextPath finds the
 * left and right half templates by name in layer A, along with the splash and particle emitters.
 * onSeparate then spawns a slice from each template, places them on either side of the contact and
 * sends them off on mirrored launch directions. It also plays both emitters and moves the camera
 * to the right slice, while the melon itself is parked, reset and removed from layer A.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.BaseTransform;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class WatermelonSplash extends Firework {
	
	static GuardedActor leftMelon = null;
	static GuardedActor rightMelon = null;
	
	static ParticleEmitter splashEffect = null;
	static ParticleEmitter melonPart = null;
	
	static float melonScale = 1.3F;
	
	public static int melonCount = 0;
	/**
	 * Guards the split so it happens once per melon.
	 */
	boolean launched = false;
	
	Vector32 forward3 = new Vector32();
	Vector32 side = new Vector32();
	
	Vector32 offset7 = new Vector32();
	
	Firework leftSlice = null;
	Firework rightSlice = null;
	private BaseTransform lastTarget = null;

	
	public WatermelonSplash(int id) {
		super(id);
		melonCount ++;
	}
	
	public WatermelonSplash(Vector32 pos, WatermelonSplash parent, int id) { 
		super(pos, parent, id);
		melonCount ++;
	}
	
	public static void resetStatics() {
		onionGroup = null;
		fireworkGroup = null;
		targetGroup = null;
		effectGroup = null;
		
		splashEffect = null;
		melonPart = null;
		
		leftMelon = null;
		rightMelon = null;
		
		melonCount = 0;
	}
	
	public WatermelonSplash spawnMelon(Vector32 pos, int id) {
		WatermelonSplash melon = new WatermelonSplash(pos, this, id);
		
		if(melon.blendEnabled == 1) {
			if(melon.blendMode == 2 || melon.blendMode == 3) 
				World.addToLayerE(melon);
			else
				World.addToLayerD(melon);
		} else
			World.addObject(melon);
		
		return melon;
	}
	
	@Override
	public void prepareNextPath() {
		super.prepareNextPath();
		
		continuous = true;
		
		// String.matches needs the whole name to match; when several actors match, the last one in
		// layer A wins.
		for(int n = 0; n < World.layerA.size(); n++) {
			Vehicle obj = (Vehicle) World.layerA.get(n);
			
			if(obj instanceof GuardedActor) {
				GuardedActor act = (GuardedActor) obj;
				if(act.name.matches("watermelonleft"))
					leftMelon = act;
				if(act.name.matches("watermelonright"))
					rightMelon = act;
			}
		}
		
		// Both triggers are used without a null check, so the level must provide them.
		splashEffect = World.findTrigger("splashwatermelon");
		melonPart = World.findTrigger("watermelonpart");
		
		splashEffect.syncTransform();
		melonPart.syncTransform();
		
		if(targetGroup == null)
			targetGroup = World.findComponent("watermelongroup");
		
		iconName = "watermelon";
		World.insertIntoGrid(this);
	}
	
	@Override
	protected void onMesh(Mesh hit) {
		super.onMesh(hit);
	}
	
	@Override
	public void onSeparate(Mesh hit, Vector32 point) {
		// The same-body filter runs before the hit checks. lastTarget therefore updates even for
		// contacts that are then rejected.
		if(this.collidedWith != lastTarget || this.collidedWith == null) {
			lastTarget = this.collidedWith;
			
			if(hit != null && hit.state != 1 && !hit2) {
				
				if(!launched) {
				
					launched = true;
					
					// Parks the whole melon far away so only the slices remain.
					lastPosition.x = 3E8F;
					position.x = 3E8F;
					
					// Launch direction: up is turned by -π/2 about a sideways axis built from the
					// normalised flight direction, then yawed by -π/10 (18°) about world up and
					// doubled; the right slice repeats this with +π/10.
					forward3.set(0,1,0);
					side.set(initialVelocity);
					side.normalize();
					side.cross(offset7, forward3);
					
					rotation2.setAxisAngle(offset7, -1.5707964F);
					rotation2.transformVector(forward3, initialVelocity);
					offset7.cross(side, initialVelocity);
					side.normalize();
					
					side.set(0,1,0);
					rotation2.setAxisAngle(side, -0.31415927F);
					rotation2.transformVector(forward3, forward3);
					forward3.scaleInto(forward3, 2.0F);
					
					// Both slices copy this melon's scale factors and sit offset7.x to the left
					// and right of the contact, the left one 0.2 higher and the right one 0.1
					// higher.
					leftSlice = leftMelon.createChild(leftMelon.position, 1);
					GameWorld.spawnList.add(leftSlice);
					// what a slice hits scores as the melon would (RouteRider.registerHit)
					leftSlice.scaleX = scaleX;
					leftSlice.scaleY = scaleY;
					
					leftSlice.type = -1;
					leftSlice.ignoreSame = true;
					leftSlice.placeAt(contactVector.x - offset7.x, contactVector.y + 0.2F, contactVector.z);
					
					// The launch keeps 30% of its rise, and the right slice also gets 1.2 times
					// the horizontal push: a vector (1.2, 1.6, 0) would become (1.2, 0.48, 0) on
					// the left and (1.44, 0.48, 0) on the right.
					forward3.y *= 0.3F;
					forward3.x *= 1.0F;
					forward3.z *= 1.0F;
					leftSlice.addVelocity(forward3);
					
					forward3.set(0,1,0);
					side.set(initialVelocity);
					side.normalize();
					side.cross(offset7, forward3);
					
					rotation2.setAxisAngle(offset7, -1.5707964F);
					rotation2.transformVector(forward3, initialVelocity);
					offset7.cross(side, initialVelocity);
					side.normalize();
					
					side.set(0,1,0);
					rotation2.setAxisAngle(side, 0.31415927F);
					rotation2.transformVector(forward3, forward3);
					forward3.scaleInto(forward3, 2.0F);
					
					rightSlice = rightMelon.createChild(rightMelon.position, 1);
					GameWorld.spawnList.add(rightSlice);
					rightSlice.scaleX = scaleX;
					rightSlice.scaleY = scaleY;
					
					rightSlice.type = 5;
					rightSlice.ignoreSame = true;
					rightSlice.stuck = false;
					
					rightSlice.placeAt(contactVector.x + offset7.x, contactVector.y + 0.1F, contactVector.z);
					
					forward3.y *= 0.3F;
					forward3.x *= 1.2F;
					forward3.z *= 1.2F;
					rightSlice.addVelocity(forward3);
					// Only the right slice also stores its launch velocity as pending.
					rightSlice.pendingVelocity.set(forward3);
					
					splashEffect.origin.set(netVelocity);
					
					// Both slices are paused after onReset, before the emitters play and the
					// camera targets the right slice.
					onReset();
					
					rightSlice.onPause();
					leftSlice.onPause();
					
					splashEffect.emit(point, true);
					melonPart.emit(point, true);
					
					// The camera follows the right slice, which is also flagged and recorded as
					// last smashed.
					World.setTarget(rightSlice);
					rightSlice.maxDist = 1.0F;
					
					this.rightSlice.flagged = true;
					GameWorld.lastSmashed = this.rightSlice;
			    	
					GameApp.playStartEffect(this);
					
					World.layerA.items.remove(this);
				}
				// Set for every contact that passes the hit checks.
				ignited = true;
			}
		}
	}
	
	@Override
	public void isNear(Mesh hit, Vector32 point) {
	}
	
	@Override
	public void onUpdate() {
		super.onUpdate();
	}
	
	@Override
	public Firework createChild(Vector32 pos, int id) {
		return spawnMelon(pos, id);
	}
	
	/**
	 * Empty override: the melon does nothing here per update.
	 */
	@Override
	public void update(World inWorld) {
	}
	
	@Override
	public void onStep() {
		super.onStep();
	}
	
}
