package com.solravel.grumpygranny;

import com.solravel.engine.core.Collider;
import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.core.Waypoint;
import com.solravel.engine.World;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

/**
 * Kid who hangs around the chocolaterie and throws chocolate.
 */
public class ChocolateKid extends RouteRider
{
	long stateStartTime;
	Collider doorCollider = null;
	Entity doorObject = null;
	Vehicle chocolaterieObject = null;
	ParticleEmitter waterPart = null;
	/**
	 * update handles states 1, 2, 5, 8, 9 and 10. State 6 advances only through onIndexChanged.
	 */
	public int kidState = 1;
	Ray steering = new Ray();
	Vector32 steerVector = new Vector32();
	
	/** 
	 * Create the kid in the given creation mode
	 * @param creationMode Initialization mode 
	 * */
	public ChocolateKid(int creationMode)
	{
		super(creationMode);
	}
	@Override
	protected void pickRandomPathAfter()
	{
		// State 8 waits 6000 before switching to the "kidpathfind" state 9.
		setDelay(6000L);
		
		kidState=8;
		stateStartTime = World.elapsedTime;
	}
	@Override
	public void onIndexChanged(int index)
	{
		super.onIndexChanged(index);
		// In state 6, reaching index 5 emits water 0.6 up and 0.5 along z. It then moves to state
		// 5, which times out after 6000.
		if ( kidState == 6 && index == 5 )
		{
			pointer.set(position);
			pointer.z+=0.5f;
			pointer.y+=0.6f;
			if ( !waterPart.isActive() )
				waterPart.emitAt(pointer,true);
			kidState=5;
			setPhase(1);
			stateStartTime = World.elapsedTime;
		}
	}
	@Override
	public void onHitBy(Mesh hitter, Collider collider, Vector32 point)
	{
		waterPart.stop();
		setRouteIndex(hitIndex);
		maxSpeed = 4.0f;
		// In states 5 and 6 a hit starts the next path instead of the inherited hit handling.
		if ( kidState != 6 && kidState != 5 )
		{	
			kidState=10;
			if ( airborne2 )
				clearRoute();
			super.onHitBy(hitter, collider, point);
		}
		else
		{
			prepareNextPath2();
			registerHit(hitter);
		}
	}
	@Override
	public void update(World world)
	{
		super.update(world);
		switch ( kidState )
		{
			case 1:
				if ( finished )
					followPath("kidpath");
				position.difference(pointer, chocolaterieObject.position);
				// The kid stops once he is within 28 of the chocolaterie and more than 5000 has
				// passed in this state.
				if ( pointer.length() < 28 && World.elapsedTime - stateStartTime > 5000 )
				{
					stopMoving();
					stateStartTime = World.elapsedTime;
					kidState = 2;
				}
			break;
			case 2:
				// He faces the chocolaterie every update for 6000, then walks the path again.
				playOnce(6000L);
				chocolaterieObject.position.difference(pointer, position);
				pointer.normalize();
				alignYawInstant(pointer);
				if ( World.elapsedTime - stateStartTime > 6000 )
				{
					kidState=1;
					stateStartTime = World.elapsedTime;
					followPath("kidpath");
				}
			break;
			case 5:
				if ( World.elapsedTime - stateStartTime > 6000 )
				{
					waterPart.stop();
					kidState=10;
					// With phase2 at 1 he escapes on route 9; otherwise he is released.
					if ( phase2 == 1)
					{
						escapeRoute  = 9;
						snapToAlternate();
					}
					else
						onRelease(null);
				}
			break;
			case 8:
				if ( World.elapsedTime - stateStartTime > 6000 )
				{
					kidState=9;
					startAnim("kidpathfind");
					maxSpeed = 1.0f;
					
				}
			break;
			case 9:
				if ( finished )
					followPath("kidpathfind");
				position.difference(pointer, chocolaterieObject.position);
				if ( pointer.length() < 28 && World.elapsedTime - stateStartTime > 5000 )
				{
					stopMoving();
					stateStartTime = World.elapsedTime;
					kidState = 2;
				}
			break;
			case 10:
				if ( route != null )
				{
					// The steering ray changes only when a waypoint exists; otherwise the last ray
					// is reused for the door test.
					Waypoint waypoint = route.elementAt(routeIndex-routeStep,1);
					if ( waypoint != null )
					{
						waypoint.position.difference(pointer, position);
						steering.origin.set(position);
						pointer.normalize();
						steering.direction.set(pointer);
					}
					// push the door open when the escape direction runs into it
					if ( World.intersects(doorCollider, steering, 1.0f) )
					{
						doorObject.startTimedBoost(5.0f);
					}
				}
			break;
		default:
		break;
        }
	}
	/** 
	 * Set the duration for the current target kind
	 */
	@Override
	public void configureTarget()
	{ 
		super.configureTarget();
		// Kinds not listed keep the duration set by super.configureTarget.
		if ( targetKind == 3.0f )
			duration = 4000.0f;
		if ( targetKind == 8.0f )
			duration = 2200.0f;
		if ( targetKind == 8.0f )
			duration = 2200.0f;
		if ( targetKind == 10.0f )
			duration = 8000.0f;
		if ( targetKind == 11.0f )
			duration = 38000.0f;
	}
	/** Build a random offset from the current anchor position */
	@Override
	public void randomizeOffset()
	{
		randomOffset.set(World.yAxis);
		randomOffset.negate();
		randomOffset.difference(randomOffset,anchors[effectIndex].position);
		// x is scaled by [-50,50) and y by [5,75); after the 0.04 scale that is [-2,2) and
		// [0.2,3). z gets only the 0.04 scale.
		float spreadX = ((float)Math.random()*100.0f)-50.0f;
		float spreadY = ((float)Math.random()*70.0f)+5.0f;
		randomOffset.x*=spreadX;
		randomOffset.y*=spreadY;
		randomOffset.scaleInto(randomOffset,0.04f);
	}
	/** 
	 * Look up the kid's props and set up his animations and paths */
	public void initKidAssets()
	{
		phase = 1;
		doorObject = (Entity)World.findComponent("build10door");
		doorCollider = World.findCollider("build10doorcol");
		chocolaterieObject = World.findComponent("chocolaterie");
		stateStartTime = World.elapsedTime;
		// Both markers are cloned per kid and parked far along x until used.
		pendingAction = World.findComponent("wantchoco").spawnClone(position,2);
		pendingAction.position.x = 3e8f;
		questionMark = World.findComponent("question").spawnClone(position,2);
		questionMark.position.x = 3e8f;
		hitRadius = 0.5f;
		setPhase(0);
		
		waterPart = (ParticleEmitter)World.findComponent("waterpart");
		stuck = 0.0f;
		wasInContact=0.3f;
		nearGround=0.0f;
		collidedWith = 0.15f;
		idleAnimFrom = "kidattackpath2";
		attackAnim="kidattackpath";
		attackAnim2 = "kidattackpath2";
		attackAnimIndex = 4;
		idleAnim = "kidescapepath";
		startAnimIndex = 9;
		chocoThrow = (ThrownObject)World.findComponent("chocothrow");
		axisSpeed = 5;
		axisMode = 31;
		offsetA.y = 0;
		offsetA.x = 0;
		offsetA.z = 0;
		mode3 = 1;
		
		routePrefix = "fatkidhidepath";
		phase2 = 1;
		timeScale = 1.0f;
	}
	@Override
	public void prepareNextPath()
	{
		// Runs before super.prepareNextPath, so props and animation names are already set when it
		// runs.
		initKidAssets();
		super.prepareNextPath();
		iconName = "kidgrunt";
		sceneRoot.linkChild(this);
	}
	@Override
	public void onUpdate(World world)
	{
		super.onUpdate(world);
	}
	/** 
	 * Restart character onto its start path
	 * */
	@Override
	public void restart()
	{
		super.restart();
		setPhase(0);
		maxSpeed = 1.0f;
		setRouteActive(false);
		// A restart always puts the kid back at state 1, heading for the chocolaterie.
		kidState=1;
	}
	@Override
	public boolean onEnd(World world) { return false;
			}
	@Override
	public void onPlace(Vector32 point)
	{
	}
}
