/*
 * Breakable window entity: a hit either stores an egg as a stuck shard or, for any other hitter,
 * scores, breaks the window and plays its shatter. prepareNextPath must run before a breaking hit,
 * since it looks up the explode emitter and the shared template the shatter is emitted from. The
 * static counters are shared by every window and cleared by resetStatics, and restart re-enables a
 * broken window.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.SortableList;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class GlassWindow extends Entity {
	
	public static int windowCount = 0;
	static Vehicle windowTemplate = null;
	public static int hitCount = 0;
	
	ParticleEmitter explodeEffect = null;
	Vector32 shardDir = new Vector32();
	
	SortableList shards = new SortableList();
	
	public GlassWindow(int id) {
		super(id);
		windowCount ++;
	}
	
	public GlassWindow(Vector32 pos, GlassWindow parent, int id) { 
		super(pos, parent, id);
		speed = parent.speed;
		mesh = parent.mesh;
		windowCount ++;
	}
	
	public static void resetStatics() {
		windowCount = 0;
		hitCount = 0;
		windowTemplate = null;
	}
	
	@Override
	public void onHitBy(MobileBody body, Mesh hit, Vector32 point) {
		
		hitCount ++;
		
		// hitCount is shared by all windows. Because it uses ==, the bonus is given once until
		// resetStatics clears the count.
		if(hitCount == 80) {
			if(GameWorld.callbacks != null) {
				GameWorld.callbacks.setScore(6005);
			}
			GameWorld.addScore(10000);
		}
		
		// An egg (owner type 3) does not break the glass; its egg is kept in shards so it can be
		// moved away when the window later breaks.
		switch(hit.owner.type) {
		case 3:
			EggThrow egg = (EggThrow) hit.owner;
			shards.add(egg.egg);
			break;
		default:
			/* Glass break */
			if(weight == 0) {
				GameWorld.addScore((int) body.scaleX);
			} else {
				// The cast binds before the multiply: scaleX 12.7 and weight 150 give 12 *
				// round(1.5) = 24.
				GameWorld.addScore((int) body.scaleX * Math.round(weight * 0.01F));
			}
			
			GameWorld.showSplash(point);
			
		  	/* Remove shards */
			for(int n = 0; n < shards.size(); n++) {
				((Vehicle) shards.elementAt(n)).position.x = 300000000.0F;
			}
			
			enabled = false;
			// The shared template takes the window's position and scale before the window is
			// parked far away, so the shatter below is emitted from there.
			windowTemplate.position.set(position);
			GameWorld.trackPosition(position);
			windowTemplate.scale.set(scale);
			setPositionIfMoving(300000000.0F, 300000000.0F, 300000000.0F);
			
			explodeEffect.emit(point, null, (Entity) windowTemplate, false);
			
			if(GameWorld.soundEnabled) {
				GameApp.playStartEffect(this);
				GameWorld.updateHud();
			}
			
			GameWorld.hudTimer.startTimer(2000L);
			GameWorld.hudFlash.startTimer(2000L);
			
			break;
		}		
	}
	
	@Override
	public void prepareNextPath() {
		super.prepareNextPath();
		ParticleEmitter temp = World.findTrigger("explodewindow");
		
		if(temp != null)
			explodeEffect = temp;
		
		if(windowTemplate == null)
			windowTemplate = World.findComponent("windowdefined");
		
		iconName = "glassbreakcortile";
		World.insertIntoGrid(this);
	}
	
	@Override
	public Entity spawnChild(Vector32 pos, int id) {
		GlassWindow window = new GlassWindow(pos, this, id);
		
		// Blend mode 2 or 3 goes to layer E, other blended modes to layer D, and unblended windows
		// to the plain object list.
		if(window.blendEnabled == 1) {
			if(window.blendMode == 2 || window.blendMode == 3) 
				World.addToLayerE(window);
			else
				World.addToLayerD(window);
		} else
			World.addObject(window);
		
		return window;
	}
	
	@Override
	public void restart() {
		super.restart();
		
		enabled = true;
	}
	
	@Override
	public void onEnter() {
		onPause();
	}
}
