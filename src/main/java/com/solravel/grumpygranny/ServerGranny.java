/*
 * Sets up a route rider for the server character. A hit sets escaping to 2 and replays the base
 * hit as if the player had struck this rider's own mesh at the player's position. configureTarget
 * selects the rider only when speed3 is 8, and sets time limits of 34000 for speed3 11 and 4000
 * for speed3 10.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

public class ServerGranny extends RouteRider {

    Vector32 movement;

    /**
     * Starts at 1 and is set to 2 on every hit.
     */
    public int escaping = 1;

    public ServerGranny(int placement) {
        super(placement);

        movement = new Vector32();

        initState();
    }

    @Override
    public void onHitBy(MobileBody hit, Mesh mesh, Vector32 p) {
        escaping = 2;
        super.onHitBy(GameWorld.player, this.mesh, GameWorld.player.position);
    }

    @Override
    public void update(final World world) {
        super.update(world);
    }

    @Override
    public void prepareRetry() {
        // The rider is marked finished and its path dropped before the base retry runs, so the
        // retry starts without a route.
        finished = true;
        path = null;
        super.prepareRetry();
    }

    @Override
    public void configureTarget() {
        super.configureTarget();

        if (speed3 == 8) {
            setSelected(true);
        } else {
            setSelected(false);
        }

        if (speed3 == 11) {
            timeLimit = 34000;
        }

        if (speed3 == 10) {
            timeLimit = 4000;
        }
    }

    @Override
    public void prepareNextPath() {
        // These two are set before the base preparation runs; the fields below are assigned after
        // it and so replace any value it leaves.
        routePrefix = "serverhidepath";
        phase2 = 1;

        super.prepareNextPath();

        triggerIndex = 4;
        idleAnim = "serverpath";
        startAnimIndex = 4;

        knockX = 0.1389f;
        knockY = 0.0026f;

        moveTargetX = 0.1389f;
        moveTargetY = 0.0026f;

        spareIndex = -1;
        effectFactory = (ThrownObject) World.findComponent("cookerknife");
        attachBoneA = 4;

        attachOffset.y += 0.2f;
        attachOffset.x += 0.02f;
        attachOffset.z -= 0.01f;

        turnRate = 0.9f;

        mode3 = 1;

        // This second lookup replaces the knife fetched above, so effectFactory ends up holding
        // the glass component.
        effectFactory = (ThrownObject) World.findComponent("serverglass");

        lastMarkValue = 2;
        iconName = "femaleafraid";

        World.insertIntoGrid(this);
    }

    public void initState() {
        onReset();
    }

    @Override
    public void step(final World world) {
        super.step(world);
    }

    @Override
    public boolean update2(World world) {
        return false;
    }
}
