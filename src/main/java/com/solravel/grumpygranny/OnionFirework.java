/*
 * Specializes the food for onions: children are spawned as onions, and each onion is attached to
 * the shared onion group on update. prepareNextPath looks that group up once, and hit effects fire
 * only once for each new object collided with. spawnCount counts the onions built, and
 * clearStatics clears it together with lastSpawn.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.BaseTransform;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.World;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;

public class OnionFirework extends Firework {
   public static int spawnCount = 0; 
   public Vector32 tail = new Vector32(),head = new Vector32(), nose = new Vector32(), wing = new Vector32(), bodyOffset = new Vector32(), tailOffset = new Vector32();
   public Matrix42 rotationCache = new Matrix42();
   public Ray motionState = new Ray();
	boolean hidden = false;
	static ParticleEmitter lastSpawn = null;
	private BaseTransform lastTarget = null; 
   public OnionFirework(int spawnType) {
		super(spawnType); 
		spawnCount++;
	}
    public OnionFirework(Vector32 position, OnionFirework source, int spawnType) {
		super(position, source, spawnType);
		// Firework.count also goes up here, through the base constructor.
		spawnCount++;
	}
	public OnionFirework spawnOnion(Vector32 spawnPosition, int spawnType) {
		OnionFirework newObj = new OnionFirework(spawnPosition, this, spawnType );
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
	
	public void isNear(Mesh m, Vector32 otherAxis) { 
 	 }
    public static void clearStatics() {
    	lastSpawn = null;
    	spawnCount = 0;
    }
    @Override
	public void prepareNextPath() {
		super.prepareNextPath();	
		continuous = true;
		if (Firework.onionGroup == null) {
			Firework.onionGroup = World.findComponent("oniongroup");
		}
	}
	protected void onMesh(Mesh t) {
	 	super.onMesh(t);
	}
	public void onSeparate(Mesh contactMesh, Vector32 contactPoint) {  
		// A null collidedWith always passes this check, while a repeat contact with the same
		// object is skipped.
		if (this.collidedWith != lastTarget || this.collidedWith == null) {
			lastTarget = this.collidedWith;
			if (contactMesh != null) {
				// Meshes in state 1 leave no hit effect and add no hit count.
				if (contactMesh.state != 1) { 
					super.onSeparate(contactMesh,contactPoint);
					if (collidedWith != contactMesh.owner) {
						switch(contactMesh.owner.type) {
							default:
							break;
						}
					}
				} 
		   }
		}
	}
	public void onUpdate() { 
		super.onUpdate();
 		World.attachToParent(this,Firework.onionGroup);
	}
	@Override
	public Firework createChild(Vector32 spawnPosition, int spawnType) {
		// Overrides the base so that children of an onion are onions, attached and layered the
		// same way.
		return spawnOnion(spawnPosition, spawnType);
	}
	public void onStep() {
	 	super.onStep();
	 	
	}


}
