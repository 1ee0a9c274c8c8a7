/*
 * Sets up tomato riders that reward only their first hit. That hit boosts and moves the rider,
 * highlights it and adds scaleX as score, which prepareNextPath sets to 200. A counter shared by
 * all throwers counts these first hits. The sixth adds 8000 more score and reports 6002 through
 * GameWorld.callbacks when they exist. Child throwers are placed in a world layer by their blend
 * settings.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Actor;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.render.GameApp;

public class TomatoThrower extends RouteRider {

	boolean triggered = false;

	/**
	 * Static, so it counts first hits across every thrower; resetCount or the restart of any
	 * instance sets it back to 0.
	 */
	private static int hitCount = 0;

	public TomatoThrower(int placement) {
		super(placement);

		finished = true;
	}

	public TomatoThrower(final Vector32 position, TomatoThrower parent, final int targetId) {
		super(position, parent, targetId);

		finished = true;
	}

	public static void resetCount() {
		hitCount = 0;
	}

	@Override
	public Actor spawnChild3(final Vector32 position, final int targetId) {
		return spawnThrower(position, targetId);
	}

	@Override
	public void onHitBy(MobileBody hit, Mesh mesh, Vector32 p) {
		if (!triggered) {
			triggered = true;

			startTimedBoost(1000, 2);
			moveBy(0.25f, 0);
			forceHighlighted(true);

			incrementBonusCount();
			// scaleX is truncated to int; after prepareNextPath this adds 200.
			GameWorld.addScore((int) scaleX);
			startPunch(p);
			GameWorld.trackPosition(p);
			GameApp.playStartEffect(this);

			hitCount++;

			// Bonus once six tomatoes have been hit
			if (hitCount == 6) {
				if (GameWorld.callbacks != null) GameWorld.callbacks.setScore(6002);
				GameWorld.addScore(8000);
			}
		}
	}

	@Override
	public void prepareNextPath() {
		super.prepareNextPath();

		scaleX = 200;

		iconName = "tomatosound";

		World.insertIntoGrid(this);
	}

	@Override
	public void restart() {
		triggered = false;

		hitCount = 0;

		super.restart();
	}

	public TomatoThrower spawnThrower(final Vector32 position, final int targetId) {

		TomatoThrower child = new TomatoThrower(position, this, targetId);

		// Blended children with blend mode 2 or 3 go to layer E, other blended ones to layer D,
		// and unblended ones become plain objects.
		if (child.blendEnabled == 1) {
			if ((child.blendMode == 2) || (child.blendMode == 3)) {
				World.addToLayerE(child);
			} else {
				World.addToLayerD(child);
			}
		} else {
			World.addObject(child);
		}

		return child;
	}
}
