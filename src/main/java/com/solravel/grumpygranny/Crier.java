/*
 * Runs a route rider that launches when the active rider comes near and, once hit, stops and
 * cries. A single "cry" particle emitter, shared by every crier, is placed above it at a height
 * set by its type. update2 keeps the emitter on the crier while it cries, and advanceState then
 * moves the crier away, stops the effect and resets it. The first crier built looks the emitter
 * up, and clearCryEffect drops it so the next constructor looks it up again.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.MobileBody;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

public class Crier extends RouteRider {

	private static ParticleEmitter cryEffect = null;
	private boolean crying = false;

	public Crier(int object) {
		super(object);
		onReset();

		if (cryEffect == null) {
			cryEffect = (ParticleEmitter) World.findComponent("cry");
		}
	}

	public static void clearCryEffect() {
		cryEffect = null;
	}

	@Override
	public void checkRouteProximity() {
		if (!GameWorld.paused) {
			// Launches when the active rider is within a squared distance of 200, about 14.1
			// units. Nothing is checked while paused is set.
			GameWorld.activeRider.position.subtractInto(scratchVector2, position);

			if (scratchVector2.lengthSquared() < 200.0f) {
				launch();
				onRouteChanged();
			}
		}
	}

	@Override
	public void onHitBy(MobileBody body, Mesh mesh, Vector32 position) {
		// This is set before the switch, so a type with no case still counts as crying and still
		// gets the bonus, shake and punch below.
		crying = true;

		switch (type) {
			case 5000:
				moveBy(0.158f, 0.0f);
				onPause();

				tmpA.set(this.position);
				tmpA.y += 1;

				// One emitter serves all criers, so a second hit while it is running leaves it
				// where it is.
				if (!cryEffect.isActive())
					cryEffect.emit(tmpA, true);

				break;
			case 5001:
				moveBy(0.518f, 0.0f);
				onPause();

				tmpA.set(this.position);
				tmpA.y += 0.5f;
				if (!cryEffect.isActive())
					cryEffect.emit(tmpA, true);

				break;
			case 5002:
			case 5006:
				moveBy(0.173f, 0.0f);
				onPause();

				tmpA.set(this.position);
				tmpA.y += 0.5f;
				if (!cryEffect.isActive())
					cryEffect.emit(tmpA, true);
				break;
			case 5003:
				moveBy(0.1714f, 0.0f);
				onPause();

				tmpA.set(this.position);
				tmpA.y += 0.5f;
				if (!cryEffect.isActive())
					cryEffect.emit(tmpA, true);
				break;

		}

		incrementBonusCount();

		GameWorld.shake(50);

		// Here position is the hit point passed in, not the crier's own field.
		startPunch(position);
		GameWorld.trackPosition(position);
	}

	@Override
	public void advanceState() {
		if (crying) {
			// A crying crier does not follow its route; it is moved out to x 1000 and reset.
			setPositionIfMoving(1000, 0, 0);
			cryEffect.stop();
			onReset();
		} else {
			super.advanceState();
		}
	}

	@Override
	public void prepareNextPath() {
		super.prepareNextPath();

		World.insertIntoGrid(this);
	}


	@Override
	public void restart() {
		crying = false;
		super.restart();
	}


	@Override
	public boolean update2(World setup) {
		// The emitter follows a crying crier using the same per-type height offsets as onHitBy.
		tmpA.set(this.position);

		switch (type) {
			case 5000:
				tmpA.y += 1;
				break;
			case 5001:
				tmpA.y += 0.5f;
				break;
			case 5002:
			case 5006:
			case 5003:
				tmpA.y += 0.5f;
				break;
		}

		if (crying)
			cryEffect.offsetAll(tmpA);

		return super.update2(setup);
	}
}
