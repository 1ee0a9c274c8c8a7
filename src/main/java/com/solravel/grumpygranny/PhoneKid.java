/*
 * Kid carrying a phone prop that all PhoneKid instances share through a static field.
 * prepareNextPath finds the prop and records its position. A route change or a hit pushes the prop
 * away through setPositionIfMoving, and advanceState puts it back at the recorded position. While
 * airborne2 is unset, update sets segment type 1 again after a random delay. A hit sets airborne2,
 * which stops that timer.
 */
package com.solravel.grumpygranny;

import com.solravel.render.GameApp;
import com.solravel.engine.MobileBody;
import com.solravel.engine.MathUtil;
import com.solravel.engine.Mesh;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

/**
 * Kid carrying a phone prop that is moved out of sight when he is hit.
 * */
public class PhoneKid extends RouteRider
{
	/** The phone prop carried by the kid */
	public static Vehicle phoneObject = null;
	/**
	 * Time of the last segment switch and the delay until the next one, both measured against
	 * World.elapsedTime.
	 */
	private long lastActionTime,actionDelay;
	public Vector32 phonePosition = new Vector32();
	/**
	 * Create the kid in the given creation mode
	 * */
	public PhoneKid(int creationMode)
	{
		super(creationMode);
		initPhoneState();
	}
	public static void resetStatics()
	{
		phoneObject = null;
	}
	@Override
	public void onRouteChanged()
	{
		// Records the prop's position before moving it, so advanceState can restore it.
		phonePosition.set(phoneObject.position);
		phoneObject.setPositionIfMoving(1000.0f, 0.0f, 0.0f);
	}

	@Override
	public void onHitBy(MobileBody hitter, Mesh collider, Vector32 point) {
		setSegmentType(0);
		airborne2 = true;
		// A hit gives fast speed, the escape animation from startAnimIndex, 200 points and a punch
		// at the impact point.
		maxSpeed = fastSpeed;
		playAnimation(startAnimIndex,true,idleAnim,false,true);
		queueFrame(startAnimIndex);
		phoneObject.setPositionIfMoving(1000.0f, 0.0f, 0.0f);
		incrementBonusCount();
		GameWorld.addScore(200);
		startPunch(point);
		GameWorld.trackPosition(point);
		GameApp.playStartEffect(this);
	}
	
	/** 
	 * Every 10 to 20 seconds on the ground, switch back to phase 1
	 * @param world Scene used for intersecting movement/collision
	 */
	@Override
	public void update(World world)
	{
		super.update(world);
		if ( !airborne2 )
		{
			if ( World.elapsedTime - lastActionTime > actionDelay )
			{
				lastActionTime = World.elapsedTime;
				// The next delay is 10000 plus MathUtil.randomBelow(10000).
				actionDelay = MathUtil.randomBelow(10000)+10000;
				setSegmentType(1);
			}
		}
	}
	@Override
	public void advanceState()
	{
		super.advanceState();
		phoneObject.setPosition(phonePosition);
	}
	public void initPhoneState()
	{
		onReset();
	}
	@Override
	public void prepareNextPath()
	{
		phase2 = 1;
		// Every prepareNextPath reassigns the shared prop; phase2 is set before the base call.
		phoneObject = World.findComponent("ericphone");
		phonePosition.set(phoneObject.position);
		super.prepareNextPath();
		idleAnim = "ericescapepath";
		startAnimIndex = 4;
		finished = true;
		scaleX = 200.0f;
		scaleY = 200.0f;
		iconName = "kidgrunt";
		World.insertIntoGrid(this);
		maxSpeed = 1.0f;
		// Starts the segment timer from now.
		lastActionTime = World.elapsedTime;
		actionDelay = MathUtil.randomBelow(10000)+10000;
		setSegmentType(1);
	}
	@Override
	public void onSeparate(Mesh collider, Vector32 point){}
	
	@Override
	public void onUpdate()
	{
		super.onUpdate();
	}
	
	@Override
	public void restart()
	{
		super.restart();
	}
	@Override
	public boolean update2(World world) { return false;
			}
}
