/*
 * Breakable wine glass: a hit disables it and throws its own explosion emitter along the hitter's
 * horizontal heading. It also hides any matching liquid object and fires the camera rig from the
 * contact, then scores and refreshes the HUD. prepareNextPath creates the per-glass emitter and
 * finds the liquid by the glass name plus "liquid"; restart stops that emitter, so it must have
 * been created.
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

public class WineGlass extends Entity {
	
	/**
	 * Counts every glass built and gives each new emitter its id.
	 */
	public static int glassCount = 0;
	
	ParticleEmitter explodeEffect = null;
	Vector32 splashDir = new Vector32();
	
	Base liquid = null;
	
	public WineGlass(int id) {
		super(id);
		glassCount ++;
	}
	
	public WineGlass(Vector32 pos, WineGlass parent, int id) { 
		super(pos, parent, id);
		glassCount ++;
	}
	
	@Override
	public void onHitBy(MobileBody body, Mesh hit, Vector32 point) {
		enabled = false;
		
		// The hitter's velocity is flattened, normalised, then lifted: (3, 5, 4) gives (0.6, 0,
		// 0.8) and then (0.6, 2, 0.8).
		splashDir.set(body.initialVelocity);
		splashDir.y = 0.0F;
		splashDir.normalize();
		splashDir.scaleInto(splashDir, 1.0F);
		splashDir.y = 2.0F;
		
		explodeEffect.emit(point, splashDir, this, false);
		
		if(liquid != null) {
			liquid.position.x = 300000000.0F;
			
			// Configures the shared camera rig with zero random spread, this glass as owner, and a
			// unit-x origin and offset before emitting from the contact.
			GameWorld.cameraRig.velocityMin.set(1.0F, 1.0F, 1.0F);
			GameWorld.cameraRig.velocityMax.set(0.0F, 0.0F, 0.0F);
			GameWorld.cameraRig.randX = GameWorld.cameraRig.randY = GameWorld.cameraRig.randZ = 0.0F;
			
			GameWorld.cameraRig.speedScale = 1.0F;
			
			GameWorld.cameraRig.owner = this;
			GameWorld.cameraRig.origin.x = 1.0F;
			GameWorld.cameraRig.origin.y = 0.0F;
			GameWorld.cameraRig.origin.z = 0.0F;
			
			GameWorld.cameraRig.offset.x = 1.0F;
			GameWorld.cameraRig.offset.y = 0.0F;
			GameWorld.cameraRig.offset.z = 0.0F;
			
			GameWorld.cameraRig.emit(point, splashDir, null, false);
		}
		
		// Same scoring as a window: scaleX cut to an int, times weight/100 rounded, or scaleX
		// alone when weight is 0.
		if(weight == 0) {
			GameWorld.addScore((int) body.scaleX);
		} else {
			GameWorld.addScore((int) body.scaleX * Math.round(weight * 0.01F));
		}
		
		GameWorld.updateHud();
		
		GameWorld.showSplash(point);
		
		switch (type) {
		
		case 50:
			GameWorld.effects.playSplash();
			
			GameWorld.resetEffects();
			break;
			
		}
		
		GameApp.playStartEffect(this);
	}
	
	@Override
	public void prepareNextPath() {
		super.prepareNextPath();
		
		ParticleEmitter temp = World.findTrigger("explodewineglass");
		
		if(temp != null) {
			explodeEffect = new ParticleEmitter(position, temp, glassCount);
			World.addTrigger(explodeEffect);
		}
		
		liquid = World.findComponent(name + "liquid");
		
		iconName = "wineglassbreak";
		World.insertIntoGrid(this);
	}
	
	@Override
	public Entity spawnChild(Vector32 pos, int id) {
		WineGlass glass = new WineGlass(pos, this, id);
		
		if(glass.blendEnabled == 1) {
			if(glass.blendMode == 2 || glass.blendMode == 3) 
				World.addToLayerE(glass);
			else
				World.addToLayerD(glass);
		} else
			World.addObject(glass);
		
		return glass;
	}
	
	@Override
	public void restart() {
		explodeEffect.stop();
		super.restart();
	}
}
