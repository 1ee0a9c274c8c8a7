/*
 * Drives one shop granny with a state machine in state2 on top of the route rider. When idle it
 * measures time from stateTime. Between 4 and 8 seconds it moves itself and GameWorld.shopBlond
 * into state 1 together, taking segment type 2 and 1 in turn. After 8 seconds idle it goes to
 * state 10, which waits for segment index 3 to begin idling again. A Firework hit or startLeave
 * sends it into flight state 9. In states 2, 5 and 9 it casts a ray toward the next path node and
 * spins the shop door when the ray meets it.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

public class ShopBlondGranny extends RouteRider {

    /**
     * In update, 11 and 0 time out to 10 after 8 seconds, 1 goes back to 0 after 3 seconds, 3
     * leads to 9 after 4.1 seconds, 6 waits for the chase to end, and only 5 and 7 reach the chase
     * check.
     */
    public int state2;
    Entity door = null;
    public Entity armoire = null;
    Mesh doorCollider = null;
    Vector32 movement;
    /**
     * World.elapsedTime when the current timed state began; each timeout in update subtracts it,
     * so it has to be set whenever a timed state is entered.
     */
    long stateTime;
    /**
     * Segment index from the previous update in state 10, so the check for index 3 fires only on
     * the update where the index changes to 3.
     */
    int lastState = -1;
    /**
     * Keeps startLeave to one run until restart clears it.
     */
    private boolean finished3;
    /**
     * Speed given to walkToDoor and walkToArmoire; update raises it to 6 or 8 as speed3 grows, and
     * nothing here sets it back to 4.
     */
    private float speed4 = 4;
    /**
     * Flipped on every paired walk: true selects segment type 2 and false selects 1, so successive
     * walks alternate.
     */
    boolean waiting2;

    /**
     * Static and reused by every instance of this class; origin and direction are refilled before
     * each door test, but if the next node is missing the ray keeps its previous values.
     */
    static Ray sharedPather = new Ray();

    public ShopBlondGranny(int placement) {
        super(placement);

        movement = new Vector32();

        waiting2 = true;

        state2 = 0;

        finished3 = false;

        initState();
    }

    @Override
    public void onHitBy(MobileBody hit, Mesh mesh, Vector32 p) {
        // Only Firework hits count, and each applies the path offset. From states 0, 1 and 10 the
        // hit sends this rider to flight state 9 at speed 6 with base state 1. In state 9 the base
        // hit runs again without touching the partner. Other states ignore the hit after the
        // offset.
        if (hit instanceof Firework) {
            applyPathOffset(hit, mesh, p);

            switch (state2) {
                case 0:
                case 1:
                case 10:
                    // GameWorld.shopBlond waits (11) before this rider becomes 9; if it is this
                    // instance, 9 is what remains.
                    GameWorld.shopBlond.reset();
                    GameWorld.shopBlond.state2 = 11;
                    maxSpeed = 6;
                    state2 = 9;
                    state = 1;
                    super.onHitBy(hit, mesh, p);
                    break;
                case 9:
                    super.onHitBy(hit, mesh, p);
                    break;
            }
        }
    }

    @Override
    public void update(final World world) {
        super.update(world);

        // For example, speed3 1.5 gives 6 and speed3 3 gives 8; at 1 or below speed4 keeps its
        // last value.
        if (speed3 > 1 && speed3 < 2) {
            speed4 = 6;
        } else if (speed3 >= 2) {
            speed4 = 8;
        }

        switch (state2) {
            case 11:
                // State 11 does nothing else until 8 seconds have passed since stateTime; entering
                // 11 from onHitBy doesn't refresh stateTime, so the wait counts from the last time
                // it was set.
                if (World.elapsedTime - stateTime > 8000) {
                    state2 = 10;
                    reset();
                }
                return;
            case 0:
                if (World.elapsedTime - stateTime > 8000) {
                    state2 = 10;
                    reset();
                }

                // Inside the 4 to 8 second window both grannies enter state 1 with matching
                // segment types and fresh timers and snap to the end of their segments, while this
                // rider flips waiting2.
                if (World.elapsedTime - stateTime > 4000 && World.elapsedTime - stateTime < 8000)
                    if (waiting2) {
                        waiting2 = false;
                        state2 = 1;
                        setSegmentType(2);
                        GameWorld.shopBlond.setSegmentType(2);
                        GameWorld.shopBlond.state2 = 1;
                        GameWorld.shopBlond.stateTime = World.elapsedTime;
                        stateTime = World.elapsedTime;
                        snapToEnd();
                        GameWorld.shopBlond.snapToEnd();
                    } else {
                        waiting2 = true;
                        state2 = 1;
                        setSegmentType(1);
                        GameWorld.shopBlond.setSegmentType(1);
                        GameWorld.shopBlond.state2 = 1;
                        GameWorld.shopBlond.stateTime = World.elapsedTime;
                        stateTime = World.elapsedTime;
                        snapToEnd();
                        GameWorld.shopBlond.snapToEnd();
                    }
                return;
            case 1:
                // The timer restarts here, so the next 4 second window is measured from the return
                // to idle.
                if (World.elapsedTime - stateTime > 3000) {
                    state2 = 0;
                    reset();
                    stateTime = World.elapsedTime;
                }
                return;

            case 10:
                if (segIndex != lastState) {
                    // Reaching segment 3 on the way back starts a new idle period with a cleared
                    // route.
                    if (segIndex == 3) {
                        stateTime = World.elapsedTime;
                        clearRoute();
                        state2 = 0;
                    }
                }
                lastState = segIndex;
                return;

            case 7:
                break;
            case 6:
                if (!GameWorld.isChasing()) {
                    // Sets the armoire rotation to 90 degrees about Y only after the chase has
                    // ended, then walks toward it.
                    armoire.setRotation(0, 90, 0);
                    state2 = 5;
                    walkToArmoire();
                }
                return;
            case 5:
                if (path != null) {
                    // Points the ray from the current position toward the node one step ahead on
                    // the path; if it meets the door collider within 1 unit, the door is spun by
                    // -2.5.
                    TreeNode node = path.findAtDepth(pathPos + pathStep, 1);
                    if (node != null) {
                        node.position.subtractInto(movement, position);
                        sharedPather.origin.set(position);
                        movement.normalize();
                        sharedPather.direction.set(movement);
                    }
                    if (World.intersectsEntityWithin(doorCollider, sharedPather, 1.0f)) {
                        door.applySpin(-2.5f);
                    }
                }
                break;
            case 2:
                if (path != null) {
                    // Same door test as state 5, but state 2 returns here and so skips the chase
                    // check.
                    TreeNode node = path.findAtDepth(pathPos + pathStep, 1);
                    if (node != null) {
                        node.position.subtractInto(movement, position);

                        sharedPather.origin.set(position);
                        movement.normalize();
                        sharedPather.direction.set(movement);
                    }
                    if (World.intersectsEntityWithin(doorCollider, sharedPather, 1.0f)) {
                        door.applySpin(-2.5f);
                    }
                }
                return;
            case 9:
                // In flight the door is tested only while the base state is also 9, and spun only
                // if it is active.
                if (state == 9) {
                    if (path != null) {
                        TreeNode node = path.findAtDepth(pathPos + pathStep, 1);
                        if (node != null) {
                            node.position.subtractInto(movement, position);

                            sharedPather.origin.set(position);
                            movement.normalize();
                            sharedPather.direction.set(movement);
                        }
                        if (World.intersectsEntityWithin(doorCollider, sharedPather, 1.0f)) {
                            if (door.isActive2()) {
                                door.applySpin(-2.5f);
                            }
                        }
                    }
                }
                return;
            case 3:
                // After 4.1 seconds in state 3 the rider drops its route, sets both state fields
                // to 9 and begins flight.
                if (World.elapsedTime - stateTime > 4100) {
                    clearRoute();
                    reset();
                    state2 = 9;
                    state = 9;
                    beginFlight();
                }
                return;
            default:
                return;
        }

        // Only states 5 and 7 get here: head for the door when chased
        if (speed3 > 1) {
            boolean chasing = GameWorld.isChasing();

            // When speed3 is above 1, a picked object that is flying also counts as a chase.
            if (World.pickedMovable != null) {
                if (World.pickedMovable.flying) {
                    chasing = true;
                }
            }

            if (chasing) {
                // walkToDoor overwrites this 5 with 2, so the rider ends in state 2.
                state2 = 5;
                walkToDoor();
            }
        } else {
            if (GameWorld.isChasing() && distanceTo(position) < 3 * speed3) {
                state2 = 5;
                walkToDoor();
            }
        }
    }

    @Override
    public void configureTarget() {
        super.configureTarget();

        // speed3 8 and 10 get fixed limits of 2800 and 4000 after the base call; other values keep
        // whatever the base set.
        if (speed3 == 8) {
            timeLimit = 2800;
        }

        if (speed3 == 10) {
            timeLimit = 4000;
        }
    }

    @Override
    public void prepareNextPath() {
        // Route prefix, phase and animation are set before the base preparation. The door, armoire
        // and collider lookups after it supply the door tests in update.
        routePrefix = "shopblondhidepath";
        phase2 = 1;
        idleAnim = "shopblondgirlpath";
        startAnimIndex = 18;

        super.prepareNextPath();

        door = (Entity) World.findComponent("shopdoor");
        armoire = (Entity) World.findComponent("armoirevolet");
        doorCollider = World.findEntity("shopdoorcol");

        Vehicle talk = World.findComponent("shoestalk");

        // The talk sprite is spawned only if that component exists; otherwise stunSprite keeps its
        // previous value.
        if (talk != null) {
            stunSprite = talk.spawn(position, 2);
        }

        setStun(true, 2000, 11000);

        stunOffset.x = 0.2f;
        stunOffset.y = 0.9f;
        stunOffset.z = 0.2f;

        knockX = 0;
        knockY = 0.25f;
        lift = 0.25f;
        drop = 0;

        iconName = "femalescream";

        World.insertIntoGrid(this);
    }

    /**
     * clearRoute runs last, after the timer and route fields are set.
     */
    public void initState() {
        // lastMarkValue is assigned after onReset, so it ends as 8 whatever onReset leaves.
        mode = 1;
        onReset();
        lastMarkValue = 8;
        // Starting the timer here puts the first paired walk 4 to 8 seconds after construction or
        // restart.
        stateTime = World.elapsedTime;
        routePrefix = "shopblondhidepath";
        phase2 = 1;
        lastMarkValue = 8;
        clearRoute();
    }

    @Override
    public void step(final World world) {
        super.step(world);
    }

    @Override
    public boolean update2(World world) {
        return false;
    }

    public void startLeave() {
        // Works once until restart. It resets GameWorld.shopBlond and enters flight state 9 at
        // speed 6, then replays the base hit as if the player struck at this rider's position.
        if (!finished3) {
            finished3 = true;
            maxSpeed = 6;
            state2 = 9;
            GameWorld.shopBlond.reset();
            state = 1;
            super.onHitBy(GameWorld.player, GameWorld.player.mesh, position);
        }
    }

    /**
     * Differs from walkToArmoire only in the state2 it leaves. Both use segment type 3 and
     * animation 22, and take speed4 as it stands at call time.
     */
    public void walkToDoor() {
        setSegmentType(3);
        playAnimation(22, true, "shopblondgirlpath", false, true);
        state2 = 2;
        maxSpeed = speed4;
        queueFrame(22);
    }

    public void walkToArmoire() {
        setSegmentType(3);
        playAnimation(22, true, "shopblondgirlpath", false, true);
        state2 = 5;
        maxSpeed = speed4;
        queueFrame(22);
    }

    @Override
    public void restart() {

        super.restart();

        // state2 and finished3 are cleared before initState, so the new idle cycle starts at 0 and
        // startLeave works again.
        state2 = 0;

        finished3 = false;

        initState();
    }
}
