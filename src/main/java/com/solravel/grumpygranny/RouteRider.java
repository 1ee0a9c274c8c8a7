/*
 * Places bonus markers along per-level routes, joins them with stretched connector meshes, and
 * runs an integer state machine in which the actor is hit, waits on a route, launches and throws
 * objects at the player. The static fields are shared by every instance: the current route, two
 * 15-slot marker arrays, the connector list, templates and counters. prepareNextPath must run
 * before the build methods and update, because it finds the named components and route pages they
 * use. Hits enter through onHitBy and frame logic through update. launch and advanceState move the
 * actor back onto a queued route through setRouteIndex and prepareRetry.
 */
package com.solravel.grumpygranny;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.render.GameApp;
import com.solravel.engine.Actor;
import com.solravel.engine.BaseTransform;
import com.solravel.engine.IndexListener;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.SortableList;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

// actor that lays out bonus markers along level routes and throws objects at the player
public class RouteRider extends Actor implements IndexListener
{
	/**
	 * Route whose refCount sets how many markers are placed; the build methods pick it from
	 * bonusRoutes by level number, and when it is null both steer methods do nothing.
	 */
	public static TreeNode currentRoute;

	/**
	 * Slot i holds the marker for route node i; the loops index these arrays by
	 * currentRoute.refCount, so a route may have at most 15 nodes.
	 */
	static PartObject[] primaryRiders = new PartObject[15];
	static PartObject[] secondaryRiders = new PartObject[15];

	/**
	 * Filled once from the components "linecon0", "linecon1", … up to the first missing name;
	 * element i is stretched from node i toward the next node in buildPrimaryRiders.
	 */
	protected static SortableList lineConnectors = new SortableList();
	/**
	 * Found by the name "bonus" (and "bonus2" for the second template) when null in
	 * prepareNextPath; each build method spawns its markers from one of them.
	 */
	public static Vehicle bonusTemplate = null;
	public static Vehicle bonusTemplate2 = null;
	/**
	 * The build methods reset this to 0; update (state 8) and checkRouteProximity compare it with
	 * the number of markers the route needs.
	 */
	public static int placedCount = 0;
	public static boolean routeBuilt = false;
	public static float savedTimeA = -1.0f;
	public static float savedTimeB = -1.0f;
	/**
	 * Compared with each instance's lastMarkValue; both start at -1, so they are equal until
	 * something changes this value.
	 */
	public static float currentMark = -1.0f;
	public static RouteRider activeInstance = null;
	private static int bonusCount = 0;

	/**
	 * Incremented by every prepareNextPath call and cleared by both reset methods.
	 */
	public static int restartCount = 0;

	/**
	 * Drops every shared reference, including the connector list and templates, so the next
	 * prepareNextPath looks up all named components again.
	 */
	public static void resetAll()
    {
		lineConnectors.clear();
		bonusTemplate = null;
		bonusTemplate2 = null;
		placedCount = 0;
		routeBuilt = false;
		savedTimeA = -1.0f;
		savedTimeB = -1.0f;
		currentMark = -1.0f;
		activeInstance = null;
		bonusCount = 0;
		restartCount = 0;
		currentRoute = null;
		for (int i = 0; i < primaryRiders.length; i++) 
		{
			primaryRiders[i] = null;
		}
		
		for (int i = 0; i < secondaryRiders.length; i++) 
		{
			secondaryRiders[i] = null;
		}
		cloudTemplate = null;
    }
	
	/**
	 * Keeps spawned markers and connectors for reuse but parks them at x = 500, hidden and
	 * disabled; lineConnectors stays filled, so prepareNextPath will not reload it.
	 */
	public static void resetPositions()
	{
		placedCount = 0;
		routeBuilt = false;
		savedTimeA = -1.0f;
		savedTimeB = -1.0f;
		currentMark = -1.0f;
		activeInstance = null;
		bonusCount = 0;
		restartCount = 0;
		currentRoute = null;
		for (int i = 0; i < primaryRiders.length; i++) 
		{
			if (primaryRiders[i] != null)
			{
				primaryRiders[i].setRotation(0.0f, 0.0f, 0.0f);
				primaryRiders[i].setPositionIfMoving(500.0f, 0.0f, 0.0f);
				primaryRiders[i].visible = false;
				primaryRiders[i].enabled = false;
			}
		}
		
		for (int i = 0; i < secondaryRiders.length; i++) 
		{
			if (secondaryRiders[i] != null)
			{
				secondaryRiders[i].setRotation(0.0f, 0.0f, 0.0f);
				secondaryRiders[i].setPositionIfMoving(500.0f, 0.0f, 0.0f);
				secondaryRiders[i].visible = false;
				secondaryRiders[i].enabled = false;
			}
		}
		
		for (int i = 0; i < lineConnectors.size(); i++) 
		{
			Vehicle cs = (Vehicle)lineConnectors.elementAt(i);
			cs.setPositionIfMoving(500.0f, 0.0f, 0.0f);
		}
		
		cloudTemplate = null;
	}
	
	public static int getBonusCount()
    {
    	return RouteRider.bonusCount;
    }
	
	public static void incrementBonusCount()
    {
		RouteRider.bonusCount++;
    }
	
	/**
	 * Finds the marker nearest the viewpoint (activeRider in the alt view, the player otherwise)
	 * by squared distance and spins only that one. The 300000000 start is a sentinel, so markers
	 * farther than about 17320 units (its square root) are never picked.
	 */
	public static void steerPrimaryRiders() 
	{
		if (currentRoute != null)
		{
			float closestDistance = 300000000.0f;
			int closestIndex = -1;
			for (int i = 0; i < currentRoute.refCount; i++) 
			{
				if (primaryRiders[i] != null)
				{
					if (GameWorld.isAltView())
					{
						GameWorld.activeRider.position.subtractInto(scratchVector2, primaryRiders[i].position);
					}
					else
					{
						GameWorld.player.position.subtractInto(scratchVector2, primaryRiders[i].position);
					}
					float distance = scratchVector2.lengthSquared();
					if (distance < closestDistance)
					{
						closestIndex = i;
						closestDistance = distance;
					}
				}
			}
			
			if (closestIndex != -1)
			{
				for (int i = 0; i < currentRoute.refCount; i++) 
				{
					if (primaryRiders[i] != null)
					{
						
					}
				}
				
				// Rotation is in degrees (placeEffect converts it); at a current speed of 2 the
				// nearest marker turns 0.6 degrees per call.
				primaryRiders[closestIndex].rotation.z += (World.getCurrentSpeed() * 0.3f);
				primaryRiders[closestIndex].refreshTransform();
				
				// While any marker is nearest, the first placedCount connectors are parked at x =
				// 500 on every call.
				for (int i = 0; i < placedCount; i++) 
				{
					Vehicle cs = (Vehicle)lineConnectors.elementAt(i);
					cs.setPositionIfMoving(500.0f, 0.0f, 0.0f);
				}
			}
		}
	}

	/**
	 * Same nearest-marker search as steerPrimaryRiders over the second array; no connectors are
	 * moved.
	 */
	public static void steerSecondaryRiders() 
	{
		if (currentRoute != null)
		{
			float closestDistance = 300000000.0f;
			int closestIndex = -1;
			for (int i = 0; i < currentRoute.refCount; i++) 
			{
				if (secondaryRiders[i] != null)
				{
					if (GameWorld.isAltView())
					{
						GameWorld.activeRider.position.subtractInto(scratchVector2, secondaryRiders[i].position);
					}
					else
					{
						GameWorld.player.position.subtractInto(scratchVector2, secondaryRiders[i].position);
					}
					float distance = scratchVector2.lengthSquared();
					if (distance < closestDistance)
					{
						closestIndex = i;
						closestDistance = distance;
					}
				}
			}
			
			if (closestIndex != -1)
			{
				for (int i = 0; i < currentRoute.refCount; i++) 
				{
					if (secondaryRiders[i] != null)
					{
					
					}
				}
				
				secondaryRiders[closestIndex].rotation.z += (World.getCurrentSpeed() * 0.3f);
				secondaryRiders[closestIndex].refreshTransform();
			}
		}
	}
	
	public static void setBonusCount(int i)
    {
		RouteRider.bonusCount = i;        
    }
	
	/**
	 * pickPainSound copies one of these into painSound, which tryJump plays on landing instead of
	 * idleAnim.
	 */
	protected String painSoundA;
	protected String painSoundB;
	protected String idleAnim;
	boolean airborne2 = false;
	/**
	 * Spawned once from "KOMesh" in prepareNextPath; update uses it without a null check, which
	 * holds because update returns for phase2 2 before that point, the same case in which
	 * prepareNextPath skips the spawn.
	 */
	private Vehicle shadowMesh = null;
	/**
	 * Added to the rider's y to place the shadow mesh while airborne.
	 */
	float turnRate = 1.0f;
	Vector32 tmpVector = new Vector32();
	Vector32 tmpVector2 = new Vector32();
	/**
	 * tryJump and beginFlight assign slowSpeed to maxSpeed on the ground and fastSpeed in the air.
	 */
	float slowSpeed 			= 4.0f;
	float fastSpeed 			= 4.0f;
	protected String painSound = null;
	protected String spareAnim;
	protected String spareAnimB;
	protected String spareAnimC;
	protected int spareIndex;
	
	/**
	 * 1 after restart, 3 aims and fetches a thrown object, 4 holds it until the throw, 7 is set by
	 * launch, 8 by prepareRetry, 9 by the first hit in phase2 1, and 6 after later hits or onEnd.
	 */
	int state = 1;
	int previousState = 1;
	/**
	 * World.elapsedTime when the current state was entered; the timeouts in update and
	 * onIndexChanged measure from it.
	 */
	protected long stateStamp = 0L;
	
	/**
	 * Must be set before update reaches a throw in state 3, because spawnThrown is called on it.
	 */
	ThrownObject effectFactory = null;
	/**
	 * Ring of five thrown objects; effectIndex moves to the next slot after each throw, and slots
	 * are spawned on first use and reused when isActive2 reports true.
	 */
	ThrownObject[] effects = new ThrownObject[5];
	/**
	 * In mode 3 a new shot waits until this object reports released, or goes ahead if nothing has
	 * been thrown yet.
	 */
	ThrownObject lastEffect = null;
	int effectIndex = 0;
	/**
	 * In phase2 0 this index starts aiming (state 3) while grounded; tryJump also uses it as the
	 * landing animation index.
	 */
	int triggerIndex = 0;
	/**
	 * In phase2 1 this index ends the flight when state is 9; it is also the takeoff animation
	 * index.
	 */
	int startAnimIndex = 1;
	/**
	 * Throw mode: 0 turns off the whole throwing block in update, 1 to 4 select how objects are
	 * fetched and thrown; restart sets it back to 3.
	 */
	int mode3 = 3;
	/**
	 * Passed to model.getVertex in placeEffect to find the point the held object sits on.
	 */
	int attachBoneA = 5;
	int attachBoneB = 1;
	protected Vector32 attachOffset = new Vector32();
	/**
	 * When true, hits from owners of type 2, 4 or 5 apply no face offset.
	 */
	public boolean disabled = false;
	protected Vector32 randomOffset = new Vector32();
	// Face texture offsets of part 0: knockX/knockY while airborne, lift/drop on the ground.
	protected float knockX = 0.0f;
	protected float knockY = 0.0f;
	protected float lift = 0.0f;
	protected float drop = 0.0f;
	// 0 scores a hit with the hitter's hitScore, any other value with its bonusHitScore.
	protected int scoreMode = 0;
	
	/**
	 * Route pages are found as routePrefix followed by "0", "1", … and by "bonus", "bonus0",
	 * "bonus1", ….
	 */
	protected String routePrefix = "";
	/**
	 * routes is indexed 1-based through setRouteIndex. For types other than 10 and 13, bonusRoutes
	 * starts with the page routePrefix+"bonus", and the build methods read index levelNumber-1.
	 * For types 10 and 13 they read levelNumber-2, so on level 3 both pick the page
	 * routePrefix+"bonus1".
	 */
	protected SortableList routes = new SortableList();
	protected SortableList bonusRoutes = new SortableList();
	protected int routeIndex = -1;
	/**
	 * Set by setRouteIndex; prepareRetry does nothing while it is null.
	 */
	protected TreeNode queuedRoute;
	/**
	 * In state 8, launch fires once elapsed exceeds lastStableTime by more than timeLimit;
	 * configureTarget sets the limit.
	 */
	public float lastStableTime;
	public float timeLimit;
	/**
	 * 0 and 1 select the hit and index handling; 2 stops update after the camera restore, skips
	 * the setup in prepareNextPath and skips the cloud in restart.
	 */
	public int phase2 = 1;
	protected float lastMarkValue = -1.0f;
	/**
	 * Sum of frameTime over update calls; restart sets it to zero.
	 */
	public float elapsed = 0.0f;
	/**
	 * A fresh cloud is spawned from the shared template on each prepareNextPath, parked far away
	 * and hidden; launch shows it at the rider's position.
	 */
	protected Vehicle cloud = null;
	/**
	 * Set by onEnd and onFinish. advanceState then queues the route for the current level instead
	 * of the previous one, and prepareRetry leaves speed3 unchanged.
	 */
	public boolean finished2 = false;
	/**
	 * Position saved by launch and restored by advanceState when it returns to state 1.
	 */
	public Vector32 lastPosition2 = new Vector32();
	/**
	 * True on levels 11 and 12, where the state 8 timer runs even before every marker is placed.
	 */
	public boolean bonusMode = false;
	protected Matrix42 rotator = new Matrix42();
	protected static Vehicle cloudTemplate = null;
	/**
	 * Shared scratch vector; both steer methods and checkRouteProximity overwrite it.
	 */
	public static Vector32 scratchVector2 = new Vector32();

	public RouteRider(int type)
	{
		super(type);
	}
	
	public RouteRider(Vector32 position, MobileBody owner, int type)
	{
		super(position, owner, type);
	}
	
	/**
	 * Level 13 ignores index events. In phase2 1, reaching startAnimIndex in state 9 sets state 6
	 * before advanceState, which queues a route and calls prepareRetry, so the actor ends in state
	 * 8.
	 */
	@Override
	public void onIndexChanged(int index)
	{
		if (GameWorld.levelNumber == 13)
		{
			return;
		}
		
		switch (this.phase2) 
		{
			case 0:
			{
				if (!airborne2)
				{
					if (index == triggerIndex)
					{
						stateStamp = World.elapsedTime;
						state = 3;
					}
				}
				break;
			}
			
			case 1:
			{
				if (index == startAnimIndex)
				{
					if (state == 9)
					{
						if (World.isInputLocked() && !GameWorld.paused)
						{
							state = 6;
							advanceState();
							GameWorld.onRiderLaunch();
						}
					}
				}
				break;
			}
		}
	}
	
	@Override
	public void onHit(MobileBody owner)
	{
		owner.hitInfo = this;
	}
	
	/**
	 * Only owners of type 1, 2, 3, 5 or 311 count, and a second hit from the same owner in a row
	 * is ignored because parentEntity already matches. speed3 counts accepted hits: the first
	 * leaves it at 1 and uses holdFor, and from the second on holdForBlocking is used.
	 */
	@Override
	public void onHitBy(MobileBody owner, Mesh projectile, Vector32 grid)
	{
		if (owner.type == 1 ||
			owner.type == 3 || owner.type == 311 || owner.type == 5 ||
			owner.type == 2)
		{
			owner.hitInfo = this;				
		}
		else
		{
			return;
		}
		
		if (parentEntity != owner)
		{
			parentEntity = owner;
		}
		else
		{
			return;
		}
		
		speed3 ++;
		if (speed3 > 1.0f)
		{
			holdForBlocking(1000L);
		}
		else
		{
			holdFor(1000L);
		}
		
		GameWorld.resetCamera();
		
		switch (phase2) 
		{
			case 0:
			{
				// onEnd and startDelay (reached through onFinish) read GameWorld.activeRider,
				// which must be set for these paths.
				super.onHitBy(owner, projectile, grid);
				applyPathOffset(owner, projectile, grid);
				onEnd(grid);
				registerHit(owner);
				GameWorld.trackPosition(grid);
				
				break;
			}
			
			case 1:
			{
				switch (state) 
				{
					case 1:
					{
						// onFinish moves state 1 to 2, but the assignment below overrides that
						// with 9 before the flight starts.
						setStun(false, 3000L, 2000L);
						
						super.onHitBy(owner, projectile, grid);
						applyPathOffset(owner, projectile, grid);
						if (projectile.owner.type == 1 || projectile.owner.type == 3)
						{
							World.setTarget(this);
						}
						onFinish(grid);
						if (grid != null)
						{
							startPunch(grid);
						}
						state = 9;
						beginFlight();
						registerHit(owner);
						GameWorld.trackPosition(grid);
						break;
					}
					
					case 7:
					{
						// In state 7 a hit still records hitInfo, sets parentEntity and counts in
						// speed3, but scores nothing.
						GameWorld.onRiderDropped();
						break;
					}
					
					case 8:
					{
						super.onHitBy(owner, projectile, grid);
						applyPathOffset(owner, projectile, grid);
						if (projectile.owner.type == 1 || projectile.owner.type == 3)
						{
							World.setTarget(this);
						}
						onFinish(grid);
						stateStamp = World.elapsedTime;
						if (grid != null)
						{
							startPunch(grid);
						}
						state = 6;
						airborne2 = true;
						registerHit(owner);
						snapToStart2();
						GameWorld.trackPosition(grid);
						break;
					}
					
					case 9:
					{
						notifyEnd();
						state = 6;
						if (grid != null)
						{
							startPunch(grid);
						}
						registerHit(owner);
						GameWorld.trackPosition(grid);
						break;
					}
				
					default: 
					break;
				}
				
				break;
			}
		
			default: 
			break;
		}
	}
	
	@Override
	public void update(World world)
	{
		if (phase2 == 1)
		{
			if (currentMark != lastMarkValue)
			{
				// autoStep is off while the shared mark differs from this rider's value and on
				// once they match.
				autoStep = false;
			}
			else
			{
				autoStep = true;
			}
		}
		super.update(world);
		// Accumulates the clamped step from frameTime rather than the raw world speed.
		elapsed += frameTime();
		
		if (pendingDelay2 != 0.0f)
		{
			// When the delay set by startDelay or startTimedBoost runs out, the camera goes back
			// to the saved target. For example, startDelay(2000) restores it 2000 time units
			// later, unless the next food has taken the view back meanwhile (GameWorld.onKeyFrame).
			if (World.elapsedTime - pendingStart > pendingDelay2)
			{
				pendingDelay2 = 0.0f;
				if (GameWorld.focusRider == this)
				{
					GameWorld.focusRider = null;
					World.setTarget(delayedTarget);
				}
			}
		}
		
		if (phase2 == 2)
		{
			return;
		}
		
		// keep the shadow mesh above the rider while airborne, otherwise park it far away
		if (airborne2)
		{
			// The mesh turns 2 degrees per update call, so its spin rate follows the call rate.
			tmpVector.set(position);
			tmpVector.y += turnRate;
			shadowMesh.setPosition(tmpVector);
			shadowMesh.rotation.y += 2.0f;
			shadowMesh.refreshTransform();
		}
		else
		{
			shadowMesh.setPositionIfMoving(300000000.0f, 300000000.0f, 300000000.0f);
			shadowMesh.refreshTransform();
		}
		
		// No hits give 4000; any hit makes it 4000 - 10000 or less, which clamps to 0, so a hit
		// rider aims and throws with no wait.
		int timeout = 4000 - (int)speed3 * 10000;
		if (timeout < 0) timeout = 0;
		switch (state) 
		{
			case 6:
			{
				long elapsedTime = World.elapsedTime - stateStamp;
				if (elapsedTime > 2000L)
				{
					World.isInputLocked();
				}
				break;
			}
			// Outside the alt view lastStableTime is refreshed every frame, so the timer only runs
			// in the alt view. For example, on level 3 with every marker placed, launch fires
			// after 40000 units of elapsed.
			case 8:
			{
				if (currentMark == lastMarkValue)
				{
					if (!GameWorld.isAltView())
					{
						lastStableTime = elapsed;
					}
					if (currentRoute != null)
					{
						if ((placedCount != currentRoute.refCount && !bonusMode) || GameWorld.levelNumber <= 1)
						{
							lastStableTime = elapsed;
						}
						else
						{
							if ((elapsed - lastStableTime) > timeLimit)
							{
								launch();
							}
						}
					}
					else
					{
						lastStableTime = elapsed;
					}
				}
				
				break;
			}
		}
		
		if (mode3 != 0)
		{
			// labelled so that the nested mode checks can leave the state switch directly
			shooting:
			switch (state) 
			{
				case 3:
				{	
					// While grounded the rider turns toward the player each frame and fetches an
					// object only after the timeout.
					if (!airborne2)
					{
						GameWorld.player.position.subtractInto(tmpVector, position);
						tmpVector.normalize();
						turnTowards(tmpVector);
						if (World.elapsedTime - stateStamp > timeout)
						{
							switch (mode3) 
							{
								case 1:
								case 2:
								{
									// Modes 1 and 2 fetch only outside the alt view and when there
									// is no active rider or it is ignited.
									if (!GameWorld.isAltView() && (GameWorld.activeRider == null || GameWorld.activeRider.ignited))
									{
										if (effects[effectIndex] == null)
										{
											effects[effectIndex] = effectFactory.spawnThrown(position, 2);
											effects[effectIndex].prepareNextPath();
											effects[effectIndex].listeners.add(effects[effectIndex]);
											placeEffect();
											state = 4;
											setHighlighted(true);
											stateStamp = World.elapsedTime;
											// This break leaves only the mode switch, so the
											// shared block for modes 1, 2 and 4 below still runs
											// with the slot just filled.
											break;
										}
										
										// A slot is reused only when isActive2 is true; an object
										// whose joint is still active skips the shared block
										// through break shooting.
										if (effects[effectIndex].isActive2())
										{
											if (effects[effectIndex].joint != null && effects[effectIndex].joint.isActive())
											{
												break shooting;
											}
											effects[effectIndex].rotation.setZero();
											effects[effectIndex].listeners.add(effects[effectIndex]);
											effects[effectIndex].enabled = true;
											placeEffect();
											state = 4;
											setHighlighted(true);
											stateStamp = World.elapsedTime;
										}
									}
									break;
								}
								
								case 3:
								{
									// Mode 3 fires only in the alt view while bonusTicks is below
									// 1. It marks the rider with setSelected rather than
									// setHighlighted and always skips the shared block.
									boolean allowShot = false;
									if (GameWorld.isAltView() && GameWorld.bonusTicks < 1)
									{
										if (lastEffect != null)
										{
											if (lastEffect.released)
											{
												allowShot = true;
											}
										}
										else
										{
											allowShot = true;
										}
									}
									
									if (allowShot)
									{
										if (effects[effectIndex] == null)
										{
											effects[effectIndex] = effectFactory.spawnThrown(position, 2);
											effects[effectIndex].prepareNextPath();

											effects[effectIndex].owner.children.add(effects[effectIndex]);
											effects[effectIndex].listeners.add(effects[effectIndex]);
											effects[effectIndex].listeners.add(effects[effectIndex].owner);
											placeEffect();
											state = 4;
											setSelected(true);
											stateStamp = World.elapsedTime;
										}
										else
										{
											if (effects[effectIndex].isActive2())
											{
												effects[effectIndex].rotation.setZero();
												placeEffect();
												state = 4;
												setSelected(true);
												stateStamp = World.elapsedTime;
											}
										}
									}
									
									break shooting;
								}
								
								// Mode 4 goes straight to the shared block; any other value skips
								// it.
								case 4:
									break;
								
								default:
									break shooting;
							}
							
							// modes 1, 2 and 4 continue here
							if (!GameWorld.isAltView())
							{
								// Like mode 3, objects spawned here are added to their owner's
								// children and the owner is made a listener.
								if (effects[effectIndex] == null)
								{
									effects[effectIndex] = effectFactory.spawnThrown(position, 2);
									effects[effectIndex].prepareNextPath();

									effects[effectIndex].owner.children.add(effects[effectIndex]);
									effects[effectIndex].listeners.add(effects[effectIndex]);
									effects[effectIndex].listeners.add(effects[effectIndex].owner);
									placeEffect();
									state = 4;
									setHighlighted(true);
									stateStamp = World.elapsedTime;
									break;
								}
								
								if (effects[effectIndex].isActive2())
								{
									effects[effectIndex].rotation.setZero();
									placeEffect();
									state = 4;
									setHighlighted(true);
									stateStamp = World.elapsedTime;
								}
							}
						}
					}
					
					break;
				}
				
				// State 4 is only entered after the current slot is filled, so
				// effects[effectIndex] is non-null here; placeEffect keeps it at the attach point
				// every frame until the throw.
				case 4:
				{
					placeEffect();

					if (World.elapsedTime - stateStamp > timeout)
					{
						switch (mode3) 
						{
							case 1:
							{
								// With an active joint the object gets no velocity, yet the code
								// after this switch still advances the slot and returns to state
								// 3.
								if (effects[effectIndex].joint != null && effects[effectIndex].isActive2())
								{
									if (!effects[effectIndex].joint.isActive())
									{
										effects[effectIndex].listeners.remove(effects[effectIndex]);
										setHighlighted(false);
										randomizeOffset();
										effects[effectIndex].setPositionFrom(effects[effectIndex].position);
										effects[effectIndex].addVelocity(randomOffset);
										effects[effectIndex].active3 = true;
									}
									break;
								}
								
								setHighlighted(false);
								randomizeOffset();
								effects[effectIndex].setPositionFrom(effects[effectIndex].position);
								effects[effectIndex].addVelocity(randomOffset);
								effects[effectIndex].active3 = true;
								break;
							}
							
							case 2:
							{
								// Velocity is the vector from the object to the negated camera
								// offset. x is scaled by a factor in [-80, 80), y by one in [-70,
								// 70), and then all three by 0.04, so an x component of 1 with
								// factor 50 becomes 2.
								tmpA.set(World.cameraOffset);
								tmpA.negate();
								tmpA.subtractInto(tmpA, effects[effectIndex].position);
								float randomPath = (float)Math.random() * 160.0f - 80.0f;
								float randomPath2 = (float)Math.random() * 140.0f - 70.0f;
								
								tmpA.x *= randomPath;
								tmpA.y *= randomPath2;
								tmpA.scaleInto(tmpA, 0.04f);
								effects[effectIndex].addVelocity(tmpA);
								effects[effectIndex].active3 = true;
								setHighlighted(false);
								break;
							}
							
							case 3:
							{
								// Clearing released makes the next mode-3 shot wait until this
								// object reports released again.
								setSelected(false);
								tmpA.setZero();
								// random values are drawn but not applied in this mode
								float randomPath = (float)Math.random() * 160.0f - 80.0f;
								float randomPath2 = (float)Math.random() * 70.0f - 15.0f;
								
								effects[effectIndex].launchProgress = 0.0f;
								effects[effectIndex].released = false;
								effects[effectIndex].addVelocity(tmpA);
								effects[effectIndex].active3 = true;
								break;
							}
							
							case 4:
							{
								setHighlighted(false);
								randomizeOffset();
								effects[effectIndex].addVelocity(randomOffset);
								effects[effectIndex].active3 = true;
								break;
							}
						}
						// Slot 4 wraps to 0, so with five slots the sixth throw reuses the first
						// object.
						lastEffect = effects[effectIndex];
						if (effectIndex < (effects.length - 1))
						{
							effectIndex = effectIndex + 1;
						}
						else
						{
							effectIndex = 0;
						}
						state = 3;
						stateStamp = World.elapsedTime;
					}
				
					break;
				}
				
				default:{}
			}
		}
	}
	
	/**
	 * Puts the rider back at the queued route's position, facing the node found by findAtDepth(1,
	 * 0), with the ground face offset, and waits in state 8.
	 */
	public void prepareRetry()
	{
		if (queuedRoute != null)
		{
			if (!finished2)
			{
				// Unless finished2 is set, speed3 becomes levelNumber - 1; on level 3 that is 2,
				// which makes the throw timeout in update 0.
				speed3 = GameWorld.levelNumber - 1;
			}
			
			stopAll();
			path = null;
			
			setPosition(queuedRoute.position);
			
			queuedRoute.findAtDepth(1, 0).position.subtractInto(tmpVector, position);
			tmpVector.normalize();
			snapTowards(tmpVector);
			
			snapToEnd();
			airborne2 = false;
			state = 8;
			configureTarget();
		}
	}

	public void onDirection(Vector32 grid)
	{
	}
	
	/**
	 * Math.random is in [0, 1), so each sound is chosen half the time.
	 */
	public void pickPainSound()
	{
		float value = (float)Math.random();
		if (value < 0.5f)
		{
			painSound = painSoundA;
		}
		else
		{
			painSound = painSoundB;
		}
	}
	
	/**
	 * With sound on, more than three hits (speed3 above 3) play the hit effect and fewer play the
	 * start effect.
	 */
	public void notifyEnd()
	{
		if (GameWorld.soundEnabled)
		{
			if (speed3 > 3.0f)
			{
				GameApp.playHitEffect(this);
			}
			else
			{
				GameApp.playStartEffect(this);
			}
		}
	}
	
	// moves the current thrown object to the attach point, rotated with the rider
	public void placeEffect()
	{
		// Reset on every call, so the held object stays at progress 0 until it is thrown.
		effects[effectIndex].launchProgress = 0.0f;
		tmpA.set(model.getVertex(attachBoneA, attachBoneB, this));
		tmpA.add(tmpA, attachOffset);
		// The attach offset is rotated into the rider's orientation and then moved to its world position.
		rotator.setRotationZXY(rotation.x * MathUtils.degreesToRadians, rotation.z * MathUtils.degreesToRadians, -rotation.y * MathUtils.degreesToRadians);
		rotator.transformVector(tmpA, tmpA);
		tmpA.add(tmpA, position);
		effects[effectIndex].position.set(tmpA);

		effects[effectIndex].refreshTransform();
	}
	
	/**
	 * Ignored while moving. Otherwise it toggles airborne2: a grounded rider takes off in state 2
	 * at fastSpeed with the startAnimIndex animation, and an airborne one lands at slowSpeed with
	 * the triggerIndex animation.
	 */
	public void tryJump(Vector32 grid)
	{
		if (!this.isMoving())
		{
			if (grid != null)
			{
				startPunch(grid);
			}
			
			if (!airborne2)
			{
				state = 2;
				setSegmentType(0);
				airborne2 = true;
				maxSpeed = fastSpeed;
				playAnimation(startAnimIndex, true, idleAnim, false, true);
				queueFrame(startAnimIndex);	
			}
			else
			{
				airborne2 = false;
				setSegmentType(0);
				maxSpeed = slowSpeed;
				if (painSound != null)
				{
					playAnimation(this.triggerIndex, true, painSound, false, true);
				}
				else
				{
					playAnimation(this.triggerIndex, true, idleAnim, false, true);
				}
				queueFrame(this.triggerIndex);	
			}
		}
	}

	/**
	 * The takeoff half of tryJump without its state change or punch, plus the airborne face
	 * offset.
	 */
	public void beginFlight()
	{
		setSegmentType(0);
		airborne2 = true;
		maxSpeed = fastSpeed;
		playAnimation(startAnimIndex, true, idleAnim, false, true);
		queueFrame(startAnimIndex);
		snapToStart2();
	}

	/**
	 * Gives a real distance from activeRider only in the alt view; otherwise it returns the
	 * 300000000 sentinel that the steer methods also use.
	 */
	public float distanceTo(Vector32 grid)
	{
		float distance = 300000000.0f;
		if (GameWorld.isAltView())
		{
			GameWorld.activeRider.position.subtractInto(distVector, grid);
			distance = distVector.length();
		}
		
		return distance;
	}

	/**
	 * Does nothing without an active rider; otherwise it scores against GameWorld.activeRider
	 * rather than the hitter and ends in state 6.
	 */
	public void onEnd(Vector32 grid)
	{
		if (GameWorld.activeRider != null)
		{
			finished2 = true;
			notifyEnd();
			snapToStart2();
			if (grid != null)
			{
				startPunch(grid);
			}
			registerHit(GameWorld.activeRider);
			GameWorld.trackPosition(grid);
			state = 6;
		}
	}
	
	private Vector32 distVector = new Vector32();
	
	/**
	 * With the mark unchanged, a grid point closer than 2 units (a plain length, not squared)
	 * applies the airborne face offset.
	 */
	public void checkNear(Vector32 grid)
	{
		if (currentMark == lastMarkValue)
		{
			grid.subtractInto(tmpA, position);
			float distance = tmpA.length();
			
			if (distance < 2.0f && !GameWorld.paused)
			{
				snapToAlternate();	
			}
		}
	}
	
	/**
	 * snapToStart2 and snapToAlternate apply the same knockX/knockY offset, and snapToEnd applies
	 * lift/drop; applyPathOffset sets the wander values added to each.
	 */
	public void snapToStart2()
	{
		onPathPoint(0, knockX + wanderDX, knockY + wanderDY);
	}
	
	public void snapToEnd()
	{
		onPathPoint(0, lift + wanderDX, drop + wanderDY);
	}
	
	public void snapToAlternate()
	{
		onPathPoint(0, knockX + wanderDX, knockY + wanderDY);
	}
	
	/**
	 * Starts a 2000-unit camera delay and picks the airborne or ground face offset from airborne2.
	 */
	public void onFinish(Vector32 grid)
	{
		finished2 = true;
		notifyEnd();
		if (state == 1)
		{
			state = 2;
		}
		startDelay(2000.0f);
		
		if (airborne2)
		{
			onPathPoint(0, knockX + wanderDX, knockY + wanderDY);
		}
		else
		{
			onPathPoint(0, lift + wanderDX, drop + wanderDY);
		}
	}
	
	/**
	 * Every hit raises the shared bonus count. The score added is the other body's scaleX or
	 * scaleY truncated to int, so 2.9 adds 2.
	 */
	public void registerHit(MobileBody other)
	{
		incrementBonusCount();
		
		if (scoreMode == 0)
		{
			GameWorld.addScore((int)other.scaleX);
		}
		else
		{
			GameWorld.addScore((int)other.scaleY);
		}
	}
	
	/**
	 * Nothing happens when findPartOf returns -1. Owner type 1 applies (0.5, 0), types 2, 4 and 5
	 * apply (0.5, 0.5) unless disabled, and type 3 applies (0, 0.5). Only part 0 stores the offset
	 * in wanderDX/wanderDY, so a type 3 hit on part 0 makes later snaps use knockY + 0.5.
	 */
	public void applyPathOffset(MobileBody owner, Mesh projectile, Vector32 grid)
	{
		int frameIndex = findPartOf(parentIndex);
		if (frameIndex != -1)
		{
			switch (owner.type) 
			{
				case 1:
				{
					frameIndex = findPartOf(parentIndex);
					onPathPoint(frameIndex, 0.5f, 0.0f);
					if (frameIndex == 0)
					{
						wanderDX = 0.5f;
						wanderDY = 0.0f;
					}
					break;
				}
				
				case 2:
				case 4:
				case 5:
				{
					if (!disabled)
					{
						frameIndex = findPartOf(parentIndex);
						onPathPoint(frameIndex, 0.5f, 0.5f);
						if (frameIndex == 0)
						{
							wanderDX = 0.5f;
							wanderDY = 0.5f;
						}
					}
					break;
				}
				
				case 3:
				{
					frameIndex = findPartOf(parentIndex);
					onPathPoint(frameIndex, 0.0f, 0.5f);
					if (frameIndex == 0)
					{
						wanderDX = 0.0f;
						wanderDY = 0.5f;
					}
					break;
				}
				
				default: 
				{
					break;
				}
			}
		}
	}
	
	public void configureTarget()
	{
		if (GameWorld.activeRider != null)
		{
			if (World.isInputLocked() || GameWorld.activeRider.type == 1 || GameWorld.activeRider.type == 3)
			{
				GameWorld.player.position.subtractInto(tmpVector, position);
			}
			else
			{
				GameWorld.activeRider.position.subtractInto(tmpVector, position);
			}
		}
		else
		{
			tmpVector.x = 50.0f;
		}
		
		// Level 1 gets a limit of 0, but update never times out there because levels up to 1 keep
		// refreshing lastStableTime.
		if (GameWorld.levelNumber == 1)
		{
			timeLimit = 0.0f;	
		}
		else
		{
			timeLimit = 40000.0f;
		}
		
		if (GameWorld.levelNumber == 11 || GameWorld.levelNumber == 12)
		{
			bonusMode = true;	
		}
		else
		{	
			bonusMode = false;
		}
		
		// Restarts the state 8 timer from the current elapsed.
		lastStableTime = elapsed;
	}
	
	/**
	 * Takes the camera for value time units and sets time scale 3.8 for the same span; update
	 * returns the camera to delayedTarget when it runs out. startDelay(2000) calls
	 * setTimeScale(3.8, 2000).
	 */
	public void startDelay(float value)
	{
		pendingStart = World.elapsedTime;
		pendingDelay2 = value;
		GameWorld.focusRider = this;
		delayedTarget = GameWorld.activeRider;
		// GameWorld.activeRider must not be null here. For bodies of type 1 or 3, the camera later
		// returns to this rider instead of that body.
		if (delayedTarget.type == 3 || delayedTarget.type == 1)
		{
			delayedTarget = this;
		}
		
		World.setTarget(this);
		World.setTimeScale(3.8f, (long) value);
		World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
		World.setMovementMode(5);
	}
	
	/**
	 * A pendingDelay2 of zero means no camera restore is pending in update.
	 */
	private float pendingDelay2 = 0.0f;
	private float pendingStart = 0.0f;
	private BaseTransform delayedTarget = null;
	
	/**
	 * Same as startDelay with a caller-chosen time scale; it also requires GameWorld.activeRider
	 * to be non-null.
	 */
	public void startTimedBoost(float value, float value3)
	{
		pendingStart = World.elapsedTime;
		pendingDelay2 = value;
		GameWorld.focusRider = this;
		delayedTarget = GameWorld.activeRider;
		if (delayedTarget.type == 3 || delayedTarget.type == 1)
		{
			delayedTarget = this;
		}
		
		World.setTarget(this);
		World.setTimeScale(value3, (long) value);
		World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
		World.setMovementMode(5);
	}
	
	@Override
	public void prepareNextPath()
    {
		super.prepareNextPath();
		// Phase 2 gets no shadow mesh, cloud or routes; update and restart skip those parts for
		// phase 2 as well.
		if (phase2 == 2)
		{
			return;
		}
		
		if (shadowMesh == null)
		{
			shadowMesh = World.findComponent("KOMesh").spawn(position, 2);
			shadowMesh.owner.children.add(shadowMesh);
			shadowMesh.listeners.add(shadowMesh);
			shadowMesh.listeners.add(shadowMesh.owner);
		}
		
		if (RouteRider.cloudTemplate == null)
		{
			RouteRider.cloudTemplate = World.findComponent("clouddisa");
		}
		
		// A new cloud is spawned on each call, while the shadow mesh is spawned once per instance.
		cloud = RouteRider.cloudTemplate.spawn(position, 2);
		cloud.listeners.add(cloud);	
		cloud.setPositionIfMoving(300000000.0f, 300000000.0f, 300000000.0f);
		cloud.visible = false;

		for (int i = 0; i < effects.length; i++) 
		{
			effects[i] = null;
		}
		
		// The marker arrays are static, so this drops every instance's markers without parking
		// them; the build methods then spawn new ones.
		for (int i = 0; i < primaryRiders.length; i++) 
		{
			primaryRiders[i] = null;
			secondaryRiders[i] = null;
		}
		
		// Collects pages with consecutive numbers up to the first missing one: with pages prefix0,
		// prefix1 and prefix2 only, three routes are added with depths 0, 1 and 2.
		TreeNode currentPage = World.findPageByName(this.routePrefix + 0);
		int i = 0;
		while (currentPage != null)
		{
			currentPage.depth = i;
			routes.add(currentPage);
			i++;
			currentPage = World.findPageByName(this.routePrefix + i);
		}
		
		// Connectors are collected only while the shared list is empty, so resetPositions keeps
		// the existing ones.
		if (lineConnectors.size() == 0)
		{
			Vehicle cs = World.findComponent("linecon" + 0);
			i = 0;
			while (cs != null)
			{
				lineConnectors.add(cs);
				i++;
				cs = World.findComponent("linecon" + i);
			}
		}
		
		if (bonusTemplate == null)
		{
			bonusTemplate = World.findComponent("bonus");
		}
		
		if (bonusTemplate2 == null)
		{
			bonusTemplate2 = World.findComponent("bonus2");
		}
		
		// Types 10 and 13 skip the unnumbered bonus page, which shifts their level index by one in
		// the build methods.
		if (!(this.type == 10 || this.type == 13))
		{
			currentPage = World.findPageByName(this.routePrefix + "bonus");
			bonusRoutes.add(currentPage);
		}
		
		currentPage = World.findPageByName(this.routePrefix + "bonus" + 0);
		i = 0;
		while (currentPage != null)
		{
			currentPage.depth = i;
			bonusRoutes.add(currentPage);
			i++;
			currentPage = World.findPageByName(this.routePrefix + "bonus" + i);
		}
		
		restartCount++;
		
		iconName = "pain";
		skinName = "disasound";
    }
	
	/**
	 * Spawns or reuses one marker per route node. It places connector i at node i for all but the
	 * last node, then turns each marker along its segment and gives the connector that segment's
	 * length and the marker's rotation.
	 */
	public void buildPrimaryRiders()
	{
		if (this.type != 10 && this.type != 13)
		{
			currentRoute = (TreeNode)bonusRoutes.elementAt(GameWorld.levelNumber - 1);
		}
		else
		{
			currentRoute = (TreeNode)bonusRoutes.elementAt(GameWorld.levelNumber - 2);
		}
		
		if (currentRoute != null)
		{
    		int routeNodes = currentRoute.refCount;
    		int i = 0;
    		// only one marker on the first level
    		if (GameWorld.levelNumber == 1)
		    {
		    	routeNodes = 1;
		    }
    		
			for (i = 0; i < routeNodes; i++) 
			{
				if (primaryRiders[i] == null)
				{
					Vector32 pos = currentRoute.findAtDepth(i, 0).position;
					// lineConnectors must hold at least as many elements as there are markers,
					// since the second loop uses each one without a null check.
					Vehicle cs = (Vehicle)lineConnectors.elementAt(i);
					if (cs != null)
					{
						if (i < routeNodes - 1)
						{
							cs.setPosition(pos);
						}
					}	
					primaryRiders[i] = (PartObject)bonusTemplate.spawn(pos, 2);
					primaryRiders[i].prepareNextPath();

					primaryRiders[i].owner.children.add(primaryRiders[i]);
					primaryRiders[i].listeners.add(primaryRiders[i]);
					primaryRiders[i].listeners.add(primaryRiders[i].owner);
					primaryRiders[i].visible = true;
					primaryRiders[i].enabled = true;
					primaryRiders[i].interactive = false;
					primaryRiders[i].epsilon = 0.1f;
					primaryRiders[i].onRelease();
				}
				else
				{
					Vector32 pos = currentRoute.findAtDepth(i, 0).position;
					Vehicle cs = (Vehicle)lineConnectors.elementAt(i);
					if (cs != null)
					{
						if (i < routeNodes - 1)
						{
							cs.setPosition(pos);
						}
					}
					
					primaryRiders[i].setPosition(pos);
					primaryRiders[i].visible = true;
					primaryRiders[i].enabled = true;
					primaryRiders[i].onRelease();
				}
			}
			
			for (i = 0; i < routeNodes; i++) 
			{
				if (primaryRiders[i] != null)
				{
		    		primaryRiders[i].setRotation(0.0f, 0.0f, 0.0f);
					
					Vehicle cs = (Vehicle)lineConnectors.elementAt(i);
					// The segment runs to the next node, or from the previous node for the last
					// one; its length scales the connector. Nodes (0,0,0) and (3,0,4) give a
					// magnitude of 5 for connector 0.
					if (i < currentRoute.refCount - 1)
					{
						tmpVector.set(currentRoute.findAtDepth(i + 1, 0).position);
						tmpVector.subtractInto(tmpVector, currentRoute.findAtDepth(i, 0).position);
						tmpVector.negate();
					}
					else
					{
						tmpVector.set(currentRoute.findAtDepth(i - 1, 0).position);
						tmpVector.subtractInto(tmpVector, currentRoute.findAtDepth(i, 0).position);
					}
					float magnitude = tmpVector.length();
					tmpVector2.set(tmpVector);
					tmpVector.x = 0.0f;
					tmpVector.normalize();
					// The heading uses the same segment with y zeroed, so (3,0,4) turns the marker
					// toward (0.6, 0, 0.8).
					if (i < currentRoute.refCount - 1)
					{
						tmpVector.set(currentRoute.findAtDepth(i + 1, 0).position);
						tmpVector.subtractInto(tmpVector, currentRoute.findAtDepth(i, 0).position);
					}
					else
					{	
						tmpVector.set(currentRoute.findAtDepth(i - 1, 0).position);
						tmpVector.subtractInto(tmpVector, currentRoute.findAtDepth(i, 0).position);
						tmpVector.negate();
					}	
					tmpVector2.set(tmpVector);
					tmpVector.y = 0.0f;
					tmpVector.normalize();
					primaryRiders[i].snapTowards(tmpVector);
		    
					// The un-flattened segment is rotated into the marker's frame by its negated
					// rotation, so pitchTowards tilts it only up or down after the heading is set.
					float xRadians = -primaryRiders[i].rotation.z * MathUtils.degreesToRadians;
					float yRadians = -primaryRiders[i].rotation.x * MathUtils.degreesToRadians;
					float zRadians = primaryRiders[i].rotation.y * MathUtils.degreesToRadians;
					rotator.setRotationZXY(xRadians, yRadians, zRadians);
					rotator.transformPoint(tmpVector, tmpVector2);
					primaryRiders[i].copyRotation(primaryRiders[i].rotation);
					
					primaryRiders[i].pitchTowards(tmpVector);
					primaryRiders[i].copyRotation(primaryRiders[i].rotation);
					
					if (i < currentRoute.refCount)
					{
						cs.scale.z = magnitude;
						cs.listeners.add(cs);
						
						cs.setRotation(0.0f, 0.0f, 0.0f);
						cs.setRotation(primaryRiders[i].rotation.x, primaryRiders[i].rotation.y, 0.0f);
					}
					
					if (i < currentRoute.refCount)
					{
						cs.setRotation(primaryRiders[i].rotation.x, primaryRiders[i].rotation.y, 0.0f);
					}
				}
			}
			
			// Hides markers left over from an earlier, longer route.
			for (i = routeNodes; i < primaryRiders.length; i++) 
			{
				if (primaryRiders[i] != null)
				{
					primaryRiders[i].visible = false;	
					primaryRiders[i].enabled = false;	
				}
			}
			// Markers start as not placed, so update and checkRouteProximity wait until
			// placedCount reaches the required count.
			placedCount = 0;
			routeBuilt = false;
		}
	}
	
	/**
	 * Works like buildPrimaryRiders with the second template and epsilon 0.05, without connectors
	 * and with all nodes used on level 1.
	 */
	public void buildSecondaryRiders()
	{
		if (this.type != 10 && this.type != 13)
		{
			currentRoute = (TreeNode)bonusRoutes.elementAt(GameWorld.levelNumber - 1);
		}
		else
		{
			currentRoute = (TreeNode)bonusRoutes.elementAt(GameWorld.levelNumber - 2);
		}
		
		if (currentRoute != null)
		{
    		int routeNodes = currentRoute.refCount;
    		int i = 0;
    		
			for (i = 0; i < routeNodes; i++) 
			{
				if (secondaryRiders[i] == null)
				{
					Vector32 pos = currentRoute.findAtDepth(i, 0).position;
					
					secondaryRiders[i] = (PartObject)bonusTemplate2.spawn(pos, 2);
					secondaryRiders[i].prepareNextPath();

					secondaryRiders[i].owner.children.add(secondaryRiders[i]);
					secondaryRiders[i].listeners.add(secondaryRiders[i]);
					secondaryRiders[i].listeners.add(secondaryRiders[i].owner);
					secondaryRiders[i].visible = true;
					secondaryRiders[i].enabled = true;
					secondaryRiders[i].interactive = false;
					secondaryRiders[i].epsilon = 0.05f;
					secondaryRiders[i].onRelease();
				}
				else
				{
					Vector32 pos = currentRoute.findAtDepth(i, 0).position;
					
					secondaryRiders[i].setPosition(pos);
					secondaryRiders[i].visible = true;
					secondaryRiders[i].enabled = true;
					secondaryRiders[i].onRelease();
				}
			}
			
			for (i = 0; i < routeNodes; i++) 
			{
				if (secondaryRiders[i] != null)
				{
		    		secondaryRiders[i].setRotation(0.0f, 0.0f, 0.0f);
					
					if (i < currentRoute.refCount - 1)
					{
						tmpVector.set(currentRoute.findAtDepth(i + 1, 0).position);
						tmpVector.subtractInto(tmpVector, currentRoute.findAtDepth(i, 0).position);
						tmpVector.negate();
					}
					else
					{
						tmpVector.set(currentRoute.findAtDepth(i - 1, 0).position);
						tmpVector.subtractInto(tmpVector, currentRoute.findAtDepth(i, 0).position);
					}
					tmpVector.normalize();

					// Pitch is the y of the reversed unit segment times 90; a segment rising 1 per
					// 1 horizontal unit gives y ≈ -0.707 and rotation.x ≈ -63.6.
					secondaryRiders[i].rotation.x = tmpVector.y * 90.0f;
					secondaryRiders[i].copyRotation(secondaryRiders[i].rotation);
					
					if (i < currentRoute.refCount - 1)
					{
						tmpVector.set(currentRoute.findAtDepth(i + 1, 0).position);
						tmpVector.subtractInto(tmpVector, currentRoute.findAtDepth(i, 0).position);
					}
					else
					{	
						tmpVector.set(currentRoute.findAtDepth(i - 1, 0).position);
						tmpVector.subtractInto(tmpVector, currentRoute.findAtDepth(i, 0).position);
						tmpVector.negate();
					}
					// The heading then comes from the horizontal part of the forward segment, as
					// in buildPrimaryRiders.
					tmpVector.y = 0.0f;
					tmpVector.normalize();
					
					secondaryRiders[i].snapTowards(tmpVector);
					
					secondaryRiders[i].copyRotation(secondaryRiders[i].rotation);
				}
			}
			
			for (i = routeNodes; i < secondaryRiders.length; i++) 
			{
				if (secondaryRiders[i] != null)
				{
					secondaryRiders[i].visible = false;	
					secondaryRiders[i].enabled = false;	
				}
			}
			placedCount = 0;
			routeBuilt = false;
		}
	}
	
	public void onRouteChanged()
	{
		
	}
	
	public void checkRouteProximity()
	{
		boolean triggerReset = false;
		// A reset is needed when the mark has moved, or when not every marker has been placed yet
		// (one on level 1, currentRoute.refCount otherwise).
		if (currentMark != lastMarkValue)
		{
			triggerReset = true;
		}
		else
		{
			if (currentRoute != null)
			{
				if (GameWorld.levelNumber == 1)
				{
					if (placedCount != 1)
					{
						triggerReset = true;
					}
				}
				else
				{
					if (placedCount != currentRoute.refCount)
					{
						triggerReset = true;
					}
				}
			}
		}
		
		if (!triggerReset)
		{
			return;
		}
		
		Vector32 distance = scratchVector2;

		// Reads GameWorld.activeRider without a null check, so it must be set whenever a reset is
		// due.
		GameWorld.activeRider.position.subtractInto(distance, position);
		// A squared distance below 2 means the active rider is within about 1.41 units.
		if (distance.lengthSquared() < 2.0f)
		{
			launch();
			onRouteChanged();
		}
	}
	
	/**
	 * Route numbers are 1-based and values below 1 are ignored; 3 picks the page routePrefix+"2",
	 * and 2.7 truncates to 2 and picks routePrefix+"1".
	 */
	public void setRouteIndex(float value)
	{
		if (value < 1.0f)
		{
			return;
		}
		
		this.queuedRoute = (TreeNode)this.routes.elementAt((int)value - 1);
		routeIndex = (int)value - 1;
	}
	
	/**
	 * Shows the cloud where the rider stood and saves that point for advanceState before moving
	 * the rider to (0, -50, 0).
	 */
	public void launch()
	{
		cloud.visible = true;
		cloud.setPosition(this.position);
		lastPosition2.set(position);
		setPositionIfMoving(0.0f, -50.0f, 0.0f);
		previousState = state;
		state = 7;
		
		if (GameWorld.soundEnabled)
		{
			GameApp.playBuildEffect(this);
		}
	}
	
	/**
	 * With no hits, state 7 returns to state 1 at the saved position. Otherwise state 9 with hits
	 * becomes 6, and any state except 1 queues a route and calls prepareRetry, ending in state 8.
	 * On level 4 an unfinished rider in state 6 queues route 3. On level 1 the index 0 is ignored,
	 * and with no queued route nothing moves.
	 */
	public void advanceState()
	{
		if (speed3 == 0.0f && state == 7)
		{
			cloud.visible = false;
			cloud.setPositionIfMoving(300000000.0f, 300000000.0f, 300000000.0f);
			this.setPosition(lastPosition2);
			
			state = 1;
		}
		else
		{	
			if (state == 9 && speed3 > 0.0f)
			{
				state = 6;
				reachedStop = true;
				finished = true;
			}
			
			if (state != 1)
			{
				if (state == 6)
				{
					if (finished2)
					{
						setRouteIndex((float)GameWorld.levelNumber);
					}
					else
					{
						setRouteIndex((float)(GameWorld.levelNumber - 1));
					}
					prepareRetry();
					
					cloud.setPositionIfMoving(300000000.0f, 300000000.0f, 300000000.0f);
				}
				else
				{
					if (queuedRoute == null)
					{
						setRouteIndex((float)GameWorld.levelNumber);
					}
					prepareRetry();
					
					cloud.setPositionIfMoving(300000000.0f, 300000000.0f, 300000000.0f);
				}
			}
		}
	}
	
	/**
	 * x ends in [-48, 48) and y in [-9, 33), while z is always 297.7 × 0.04 = 11.908.
	 */
	public void randomizeOffset()
	{
		this.randomOffset.set(15.0f, 15.0f, 297.7f);
		float randomPath = (float)Math.random() * 160.0f - 80.0f;
		float randomPath2 = (float)Math.random() * 70.0f - 15.0f;
		this.randomOffset.x = randomPath * this.randomOffset.x;
		this.randomOffset.y = randomPath2 * this.randomOffset.y;
		this.randomOffset.scaleInto(this.randomOffset, 0.04f);
	}
	
	@Override
	public void restart()
	{
		super.restart();
		elapsed = 0.0f;
		lastStableTime = 0.0f;
		timeLimit = 0.0f;
		bonusMode = false;
		finished2 = false;
		// speed3 back at 0 restores the 4000-unit throw timeout in update.
		speed3 = 0.0f;
		forceHighlighted(false);
		setHighlighted(false);
		mode3 = 3;
		state = 1;
		currentRoute = null;
		queuedRoute = null;
		
		// In phase 2, prepareNextPath spawns no cloud, so it is skipped here.
		if (phase2 != 2)
		{
			cloud.setPositionIfMoving(300000000.0f, 300000000.0f, 300000000.0f);
		}
		
		moveBy(0.0f, 0.0f);
		reset();
	}
	
	// frame step clamped to the 20 fps rate when the base speed is outside (4, 20]
	@Override
    public float frameTime()
    {
    	float value = World.getCurrentSpeed();
    	
    	// A base speed of 2 or 30 gives computeSpeed(20), while 10 keeps the current world speed.
    	if (World.getBaseSpeed() <= 4.0f)
		{
    		value = World.computeSpeed(20.0f);
		}
		else if (World.getBaseSpeed() > 20.0f)
		{
    		value = World.computeSpeed(20.0f);
		}
    	return value;
    }
}
