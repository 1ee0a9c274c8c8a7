/*
 * A rat enemy that rides a route and moves only while the active rider is at or below height zero.
 * Each hit scores the rat's scaleX, punches it and bumps a counter shared by all rats; the fifth
 * hit overall adds a bonus. spinTowards knocks a rat out and records the hit time, which update2
 * clears 800 ms later. While moving, update turns the rat by how far it has come along its current
 * path segment.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.render.GameApp;

public class RatActor extends RouteRider {
	/**
	 * Shared by every rat, and reset by resetCounter and by any rat's restart.
	 */
	private static int counter = 0;
	Vector32 startVector = new Vector32();
	Vector32 endVector = new Vector32();
	/**
	 * -1 means no recent knock-out.
	 */
	long hitTime = -1l;

	public RatActor(int id) {
		super(id);
		initPhysics();
	}
	
	public static void resetCounter() {
		counter = 0;
	}

	@Override
	public void onSeparate(Mesh hitMesh, Vector32 a) {
	}

	@Override
	public void onHitBy(MobileBody sprite, Mesh hitMesh, Vector32 a) {
		onPathPoint(0, 0.5f, 0.0f);
		onRelease();

		// scaleX is set to 200 in prepareNextPath, so each hit scores 200.
		GameWorld.addScore((int)scaleX);
		startPunch(a);
		GameWorld.trackPosition(a);
		// Only the hit that brings the shared count to exactly 5 grants the 8000 bonus; later hits
		// count on past it.
		if (++counter == 5) {
			if (GameWorld.callbacks != null) {
				GameWorld.callbacks.setScore(6007);
			}
			GameWorld.addScore(8000);			
		}
	}

	@Override
	public void spinTowards(Vector32 a, MobileBody sprite) {
		finished = true;
		path = null;
		enabled = true;
		stuck = true;
		collidable = false;
		hitTime = World.elapsedTime;
		onPause();
		GameApp.playStartEffect(this);
	}
	 

	@Override
	public void restart() {
		counter = 0;
		initPhysics();
		super.restart();
	}

	@Override
	public void update(World env) {
		if (GameWorld.activeRider == null) {
			return;
		}

		// While the rider is above ground the rat stands still and skips the base update.
		if (GameWorld.activeRider.position.y > 0.0f) {
			autoStep = false;
		} else {
			autoStep = true;
			super.update(env);
			if (path != null) {
				TreeNode first = path.findAtDepth(1, 1);
				TreeNode last = path.findAtDepth(2, 1);

				// The ratio is the distance from the first node to the rat over the segment
				// length. For example 1.5 over 3.0 gives 0.5, which sets rotation.z to 180
				// degrees.
				first.position.subtractInto(startVector, position);
				first.position.subtractInto(endVector, last.position);

				// rotation follows the progress along the path segment
				float length = startVector.length();
				float endLength = endVector.length();
				float ratio = length / endLength;

				rotation.z = 360.0f * ratio;
			}
		}
	}

	@Override
	public void prepareNextPath() {
		// phase2 is set before the base setup runs.
		phase2 = 2;
		super.prepareNextPath();
		// Every rat except actors[0] shares that actor's model and starts finished.
		if ((GameWorld.actors[0] != null) && (GameWorld.actors[0] != this)) {
			model = GameWorld.actors[0].model;
			finished = true;
		}
		scaleX = 200.0f;
		scaleY = 200.0f;
		iconName = "rat";
		World.insertIntoGrid(this);
	}

	@Override
	public void step(World world) {
		if (GameWorld.activeRider == null) {
			return;
		}
		if (GameWorld.activeRider.position.y > 0.0f) {
			autoStep = false;
		} else {
			autoStep = true;
			super.step(world);
		}
	}

	/**
	 * Called by both the constructor and restart.
	 */
	public void initPhysics() {
		onReset();
	}

	@Override
	public boolean update2(World env) {
		// Clears the knock-out time once more than 800 ms have passed, then always defers to the
		// base update2.
		if ((hitTime > 0L) && (World.elapsedTime - hitTime > 800L)) {
			hitTime = -1L;
		}
		return super.update2(env);
	}
}
