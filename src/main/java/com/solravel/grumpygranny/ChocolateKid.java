/*
 * Kid character driven by a kidState state machine, which runs in update after the base route
 * logic. In state 1 he loops "kidpath" until he is within 28 units of the chocolaterie and more
 * than 5000 has elapsed since the state began. State 2 then stops him and keeps him facing it for
 * 6000 before he returns to 1. A route change sends him to a 6000 hold (8), then a slow
 * "kidpathfind" search (9) that ends the same way. States 6 and 5 spray water, and state 10 steers
 * along the escape path, spinning the door. initKidAssets, run from prepareNextPath, fills in the
 * props that update relies on.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.MobileBody;
import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

/**
 * Kid who hangs around the chocolaterie and throws chocolate.
 */
public class ChocolateKid extends RouteRider
{
	/**
	 * World.elapsedTime when the current state began; every timed transition measures from it.
	 */
	long stateStartTime;
	Mesh doorCollider = null;
	Entity doorObject = null;
	Vehicle chocolaterieObject = null;
	ParticleEmitter waterPart = null;
	/**
	 * Current behavior state: update handles 1, 2, 5, 8, 9 and 10, and onIndexChanged moves state
	 * 6 to 5.
	 */
	public int kidState = 1;
	/**
	 * Ray from the kid toward the next escape waypoint, tested against the door collider.
	 */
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
	public void onRouteChanged()
	{
		// A route change holds the kid for 6000 and starts the matching timer for state 8.
		holdFor(6000L);
		
		kidState=8;
		stateStartTime = World.elapsedTime;
	}
	@Override
	public void onIndexChanged(int index)
	{
		super.onIndexChanged(index);
		// Only in state 6, on reaching route index 5, is water emitted, 0.5 ahead in z and 0.6
		// above the kid, unless it is already running; the spraying state 5 then begins.
		if ( kidState == 6 && index == 5 )
		{
			tmpA.set(position);
			tmpA.z+=0.5f;
			tmpA.y+=0.6f;
			if ( !waterPart.isActive() )
				waterPart.emit(tmpA,true);
			kidState=5;
			setSegmentType(1);
			stateStartTime = World.elapsedTime;
		}
	}
	@Override
	public void onHitBy(MobileBody hitter, Mesh collider, Vector32 point)
	{
		waterPart.stop();
		setRouteIndex(GameWorld.levelNumber);
		maxSpeed = 4.0f;
		// While spraying (state 5 or 6), a hit only sets up a retry and registers the hitter.
		// Otherwise the kid flees in state 10, first dropping his route if airborne2 is set.
		if ( kidState != 6 && kidState != 5 )
		{	
			kidState=10;
			if ( airborne2 )
				clearRoute();
			super.onHitBy(hitter, collider, point);
		}
		else
		{
			prepareRetry();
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
					playOnce("kidpath");
				position.subtractInto(tmpA, chocolaterieObject.position);
				// Both conditions must hold: at 30 units away he keeps walking however long it has
				// been.
				if ( tmpA.length() < 28 && World.elapsedTime - stateStartTime > 5000 )
				{
					clearRoute();
					stateStartTime = World.elapsedTime;
					kidState = 2;
				}
			break;
			case 2:
				startEmote(6000L);
				// Direction from the kid to the chocolaterie, normalized so he snaps to face it.
				chocolaterieObject.position.subtractInto(tmpA, position);
				tmpA.normalize();
				snapTowards(tmpA);
				if ( World.elapsedTime - stateStartTime > 6000 )
				{
					kidState=1;
					stateStartTime = World.elapsedTime;
					playOnce("kidpath");
				}
			break;
			case 5:
				if ( World.elapsedTime - stateStartTime > 6000 )
				{
					waterPart.stop();
					kidState=10;
					// phase2 is 1 after initKidAssets, which switches to route 9 and the alternate
					// path; any other value releases the kid instead.
					if ( phase2 == 1)
					{
						setRouteIndex(9);
						snapToAlternate();
					}
					else
						onRelease();
				}
			break;
			case 8:
				if ( World.elapsedTime - stateStartTime > 6000 )
				{
					kidState=9;
					stateStartTime = World.elapsedTime;
					playNamed("kidpathfind");
					// The search walk runs at speed 1, slower than the 4 set by a hit.
					maxSpeed = 1.0f;
					
				}
			break;
			case 9:
				if ( finished )
					playOnce("kidpathfind");
				position.subtractInto(tmpA, chocolaterieObject.position);
				if ( tmpA.length() < 28 && World.elapsedTime - stateStartTime > 5000 )
				{
					clearRoute();
					stateStartTime = World.elapsedTime;
					kidState = 2;
				}
			break;
			case 10:
				if ( path != null )
				{
					// Waypoint one level deep at pathPos - pathStep. When none is found, the ray
					// keeps its last origin and direction.
					TreeNode waypoint = path.findAtDepth(pathPos-pathStep,1);
					if ( waypoint != null )
					{
						waypoint.position.subtractInto(tmpA, position);
						steering.origin.set(position);
						tmpA.normalize();
						steering.direction.set(tmpA);
					}
					// push the door open when the escape direction runs into it
					if ( World.intersectsEntityWithin(doorCollider, steering, 1.0f) )
					{
						doorObject.applySpin(5.0f);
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
		// Exact speed3 values 3, 8, 10 and 11 override the base time limit; any other value keeps
		// it.
		if ( speed3 == 3.0f )
			timeLimit = 4000.0f;
		if ( speed3 == 8.0f )
			timeLimit = 2200.0f;
		if ( speed3 == 10.0f )
			timeLimit = 8000.0f;
		if ( speed3 == 11.0f )
			timeLimit = 38000.0f;
	}
	/** Build a random offset from the current anchor position */
	@Override
	public void randomizeOffset()
	{
		randomOffset.set(World.cameraOffset);
		randomOffset.negate();
		// The base offset is the negated camera offset minus the current effect's position.
		randomOffset.subtractInto(randomOffset,effects[effectIndex].position);
		// spreadX falls in [-50, 50) and spreadY in [5, 75). After the final 0.04 scale, an x of
		// 10 with spreadX 25 becomes 10, while z is only scaled by 0.04.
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
		doorCollider = World.findEntity("build10doorcol");
		chocolaterieObject = World.findComponent("chocolaterie");
		stateStartTime = World.elapsedTime;
		emoteSprite = World.findComponent("wantchoco").spawn(position,2);
		// Emote and alert sprites are spawned once here and parked at x = 3e8 until shown.
		emoteSprite.position.x = 3e8f;
		alertSprite = World.findComponent("question").spawn(position,2);
		alertSprite.position.x = 3e8f;
		epsilon = 0.5f;
		setSegmentType(0);
		
		waterPart = (ParticleEmitter)World.findComponent("waterpart");
		lift = 0.0f;
		drop=0.3f;
		knockX=0.0f;
		knockY = 0.15f;
		spareAnim = "kidattackpath2";
		spareAnimB="kidattackpath";
		spareAnimC = "kidattackpath2";
		spareIndex = 4;
		idleAnim = "kidescapepath";
		startAnimIndex = 9;
		// Thrown chocolate comes from the "chocothrow" component.
		effectFactory = (ThrownObject)World.findComponent("chocothrow");
		attachBoneA = 5;
		attachBoneB = 31;
		attachOffset.y = 0;
		attachOffset.x = 0;
		attachOffset.z = 0;
		mode3 = 1;
		
		routePrefix = "fatkidhidepath";
		phase2 = 1;
		turnRate = 1.0f;
	}
	@Override
	public void prepareNextPath()
	{
		// Assets and tuning are set before the base prepareNextPath runs; the icon name is then
		// set over whatever the base set.
		initKidAssets();
		super.prepareNextPath();
		iconName = "kidgrunt";
		World.insertIntoGrid(this);
	}
	@Override
	public void onUpdate()
	{
		super.onUpdate();
	}
	/** 
	 * Restart character onto its start path
	 * */
	@Override
	public void restart()
	{
		// Restart returns the kid to wandering state 1 at speed 1, with highlighting off.
		super.restart();
		setSegmentType(0);
		maxSpeed = 1.0f;
		forceHighlighted(false);
		kidState=1;
	}
	@Override
	public boolean update2(World world) { return false;
			}
	@Override
	public void onDirection(Vector32 point)
	{
	}
}
