/*
 * Drives the second shop granny with a state machine in state3, laid out like the blond granny's.
 * It has no paired walk of its own: idle times out to 10 after 8 seconds, 1 goes back to 0 after 3
 * seconds, and 10 waits for segment index 3. Flight starts from a Firework hit, or from startLeave
 * through state 3 after a half-second delay. States 2, 5 and 9 cast a ray toward the next path
 * node and spin the shop door when the ray meets its collider.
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

public class ShopBrownGranny extends RouteRider {

    /**
     * Same numbering as the blond granny's state2, except that 3 is a 500 ms wait before leaving.
     */
    public int state3;
    Entity door = null;
    Mesh doorCollider = null;
    /**
     * Speed given to walkToDoor and walkToArmoire; update raises it to 6 or 8 as speed3 grows.
     */
    private float speed5 = 4;

    public Entity armoire = null;

    long stateTime;

    /**
     * Segment index from the previous update in state 10, so the index 3 check fires once per
     * arrival.
     */
    int lastState = -1;

    Vector32 movement;

    /**
     * Keeps startLeave to one run until restart clears it.
     */
    private boolean finished4;

    /**
     * A separate static ray from the blond granny's, reused by every instance of this class and
     * refilled before each door test.
     */
    static Ray sharedPather = new Ray();

    public ShopBrownGranny(int placement) {
        super(placement);

        movement = new Vector32();

        state3 = 0;

        finished4 = false;

        initState();
    }

    @Override
    public void onHitBy(MobileBody hit, Mesh mesh, Vector32 p) {
        // Firework hits from states 0, 1 and 10 reset GameWorld.shopBrown, hold it in 11 and put
        // this rider into flight state 9 at speed 6. Unlike the blond granny, the base state isn't
        // set to 1 here. In state 9 only the base hit runs again.
        if (hit instanceof Firework) {
            applyPathOffset(hit, mesh, p);

            switch (state3) {
                case 0:
                case 1:
                case 10:
                    GameWorld.shopBrown.reset();
                    GameWorld.shopBrown.state3 = 11;
                    maxSpeed = 6;
                    state3 = 9;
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

        // For example, speed3 1.5 gives 6 and speed3 3 gives 8; at 1 or below speed5 keeps its
        // last value.
        if (speed3 > 1 && speed3 < 2) {
            speed5 = 6;
        } else if (speed3 >= 2) {
            speed5 = 8;
        }

        switch (state3) {
            case 11:
                // Waits 8 seconds counted from the last stateTime, since entering 11 doesn't
                // refresh it.
                if (World.elapsedTime - stateTime > 8000) {
                    state3 = 10;
                    reset();
                }
                return;
            case 0:
                // Idle here only times out to 10 after 8 seconds.
                if (World.elapsedTime - stateTime > 8000) {
                    state3 = 10;
                    reset();
                }
                return;
            case 1:
                // The timer restarts on the return to idle, so the 8 second timeout counts from
                // here.
                if (World.elapsedTime - stateTime > 3000) {
                    state3 = 0;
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
                        state3 = 0;
                    }
                }
                lastState = segIndex;
                return;
            case 3:
                // Starting from the stateTime set by startLeave, the rider waits 500 ms and then
                // flies at speed 6 with base state 1. It resets GameWorld.shopBlond and replays
                // the base hit as if the player struck at this rider's position.
                if (World.elapsedTime - stateTime > 500) {
                    if (state3 != 9) {
                        maxSpeed = 6;
                        state3 = 9;
                        GameWorld.shopBlond.reset();
                        state = 1;
                        super.onHitBy(GameWorld.player, GameWorld.player.mesh, position);
                    }
                }
                return;
            case 7:
                break;
            case 6:
                if (!GameWorld.isChasing()) {
                    // Sets the armoire rotation to 90 degrees about Y only after the chase has
                    // ended, then walks toward it.
                    armoire.setRotation(0, 90, 0);
                    state3 = 5;
                    walkToArmoire();
                }
                return;
            case 5:
                if (path != null) {
                    // Points the ray from the current position toward the node one step ahead; a
                    // door collider within 1 unit spins the door by -2.5.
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
                // Same door test as state 5, but returning here skips the chase check.
                if (path != null) {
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
                // Tests the door only while the base state is also 9, and spins it only if it is
                // active.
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
            default:
                return;
        }

        // Only states 5 and 7 get here: head for the door when chased
        if (speed3 > 1) {
            boolean chasing = GameWorld.isChasing();

            if (World.pickedMovable != null) {
                if (World.pickedMovable.flying) {
                    chasing = true;
                }
            }

            if (chasing) {
                // walkToDoor overwrites this 5 with 2, so the rider ends in state 2.
                state3 = 5;
                walkToDoor();
            }
        } else {
            if (GameWorld.isChasing() && distanceTo(position) < 3 * speed3) {
                state3 = 5;
                walkToDoor();
            }
        }
    }

    @Override
    public void configureTarget() {
        super.configureTarget();

        // Only speed3 10 changes the limit here, to 4000.
        if (speed3 == 10) {
            timeLimit = 4000;
        }
    }

    @Override
    public void prepareNextPath() {
        // Uses its own route prefix and armoire component, but the same animation name, door and
        // collider as the blond granny.
        routePrefix = "shopbrownhidepath";
        phase2 = 1;
        idleAnim = "shopblondgirlpath";
        startAnimIndex = 18;

        super.prepareNextPath();

        door = (Entity) World.findComponent("shopdoor");
        armoire = (Entity) World.findComponent("armoirevolet.001");
        doorCollider = World.findEntity("shopdoorcol");

        Vehicle talk = World.findComponent("shoestalk");

        // The talk sprite is spawned only if that component exists.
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
        mode = 1;
        onReset();
        stateTime = World.elapsedTime;
        // lastMarkValue is 7 here, where the blond granny uses 8.
        lastMarkValue = 7;
        routePrefix = "shopbrownhidepath";
        phase2 = 1;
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
        // Only records the start time and enters state 3; update carries out the departure 500 ms
        // later.
        if (!finished4) {
            finished4 = true;
            state3 = 3;
            stateTime = World.elapsedTime;
        }
    }

    /**
     * Differs from walkToArmoire only in the state3 it leaves; the speed is speed5 as it stands at
     * call time.
     */
    public void walkToDoor() {
        setSegmentType(3);
        playAnimation(22, true, "shopblondgirlpath", false, true);
        state3 = 2;
        maxSpeed = speed5;
        queueFrame(22);
    }

    public void walkToArmoire() {
        setSegmentType(3);
        playAnimation(22, true, "shopblondgirlpath", false, true);
        state3 = 5;
        maxSpeed = speed5;
        queueFrame(22);
    }

    @Override
    public void restart() {

        super.restart();

        // Cleared before initState so the rider restarts idle with startLeave enabled again.
        state3 = 0;

        finished4 = false;

        initState();
    }
}
