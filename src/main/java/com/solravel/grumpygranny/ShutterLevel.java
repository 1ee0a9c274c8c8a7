/*
 * A route rider whose level carries an attached body, found as "google", fixed to a bone vertex of
 * this rider's model. In state 1 update moves that body to the anchor every frame and runs a timed
 * select and path-point cycle. The first hit in state 1 pushes or pauses the attached body and
 * switches to state 2, which stops the anchor updates. prepareNextPath must run first to set
 * attachedBody and the route settings, and restart returns to state 1.
 */
package com.solravel.grumpygranny;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class ShutterLevel extends RouteRider {
	
	Vector32 anchorPoint = new Vector32();
	/**
	 * State 1 runs the anchored cycle, and any other value leaves only the base update.
	 */
	public int state = 1;
	private MobileBody attachedBody = null;
	/**
	 * The cycle is timed from construction and reset every 9 seconds.
	 */
	private long cycleStart = World.elapsedTime;
	private Vehicle shutter1 = null;
	private Vehicle shutter2 = null;
	private Vehicle shutter3 = null;
	private Vehicle shutter4 = null;
	private Vehicle spareShutter = null;
	private ThrownObject spareThrowable = null;
	private ThrownObject extraThrowable = null;

	public ShutterLevel(int id) {
		super(id);
		applyKnockOffset();
	}
	
	public void applyKnockOffset() {
		knockX = -0.0599f;
		knockY =  0.1510f;
	}

	@Override
	public void onHitBy(MobileBody sprite, Mesh hitMesh, Vector32 a) {
		// Only the first hit, in state 1, acts on the attached body: a selected rider pushes it 12
		// along z and deselects, and an unselected one pauses it.
		if (this.state == 1) {
			if (isSelected()) {
				this.attachedBody.offsetPosition(0.0f, 0.0f, 12.0f);
				setSelected(false);
			} else {
				this.attachedBody.onPause();
			}
			this.state = 2;
		}
		// On level 5 every hit switches to the fall path animation at max speed 24.
		if (GameWorld.levelNumber == 5) {
			setSegmentType(1);
			playAnimation(4, true, "pervertfallpath", false, true);
			maxSpeed = 24.0f;
			GameApp.playUnitEffect(this);
		}

		super.onHitBy(sprite, hitMesh, a);
	}

	@Override
	public boolean update2(World env) {
		// Always returns false and never runs the base update2.
		return false;
	}

	public void updateAnchor() {
		// Takes the vertex for bone indices 4 and 101, shifts it 0.2 in x and rotates it by the
		// rider's rotation converted from degrees, with y negated. It then adds the rider's
		// position and copies the result into the attached body.
		anchorPoint.set(model.getVertex(4, 101, this));
		anchorPoint.x += 0.2f;
		rotator.setRotationZXY(rotation.x * MathUtils.degreesToRadians, rotation.z * MathUtils.degreesToRadians, (-rotation.y) * MathUtils.degreesToRadians);
		rotator.transformVector(anchorPoint, anchorPoint);
		anchorPoint.add(anchorPoint, position);
		this.attachedBody.position.set(anchorPoint);
	}

	@Override
	public void prepareNextPath() {
		// mode, routePrefix and phase2 are assigned before the base call, and the remaining
		// settings after it.
		mode = 1;
		routePrefix = "perverthidepath";
		phase2 = 1;
		super.prepareNextPath();
		this.attachedBody = ((MobileBody)World.findComponent("google"));
		this.shutter1 = World.findComponent("pervertvolet1");
		this.shutter2 = World.findComponent("pervertvolet2");
		this.shutter3 = World.findComponent("pervertvolet3");
		this.shutter4 = World.findComponent("pervertvolet4");
		onReset();
		triggerIndex = 1;
		idleAnim = "pervertpath";
		startAnimIndex = 5;
		knockX = -0.0599f;
		knockY =  0.1510f;
		spareIndex = -1;
		effectFactory = ((ThrownObject)World.findComponent("paperplane"));
		attachBoneA = 4;
		attachBoneB = 101;
		attachOffset.x = 0.2f;
		attachOffset.y = (-0.1f);
		turnRate = 0.9f;
		mode3 = 1;
		lastMarkValue = 4.0f;
		modelName = "manfall";
		World.insertIntoGrid(this);
	}
	
	@Override
	public void step(World env) {
		super.step(env);
	}

	@Override
	public void restart() {
		this.state = 1;
		super.restart();
	}

	@Override
	public void update(World env) {
		super.update(env);
		switch (this.state) {
			case 1:
				updateAnchor();
				// timed cycle that starts over every 9 seconds
				if (World.elapsedTime - this.cycleStart > 2000L) {
					setSelected(true);
				}
				if (World.elapsedTime - this.cycleStart > 6000L) {
					setSelected(false);
					onPathPoint(0, -0.1367f, 0.0394f);
				}
				if (World.elapsedTime - this.cycleStart > 9000L) {
					this.cycleStart = World.elapsedTime;
					onPathPoint(0, 0.0f, 0.0f);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void configureTarget() {
		super.configureTarget();
		if (GameWorld.levelNumber == 9.0f) {
			timeLimit = 3000.0f;
		}
		// When both conditions hold, the speed3 check runs last and its 4000 wins.
		if (speed3 == 10.0f) {
			timeLimit = 4000.0f;
		}
	}
}
