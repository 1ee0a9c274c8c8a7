/*
 * Sets up a route rider that breaks into an escape run when hit: it switches to segment type 0,
 * goes airborne at fast speed, plays its start animation and awards a bonus plus 200 score. While
 * escaping, advanceState does nothing. onIndexChanged or restart clear that flag and let the
 * normal route resume.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.render.GameApp;

public class RunnerGranny extends RouteRider {

    /**
     * Set by onHitBy and cleared by onIndexChanged and restart; while true, advanceState leaves
     * the rider on its escape segment.
     */
    private boolean escaping = false;

    Vector32 movement;

    public RunnerGranny(int placement) {
        super(placement);

        movement = new Vector32();
        initState();
    }

    @Override
    public void onIndexChanged(int index) {
        // Any index change ends the escape, so the next advanceState runs normally.
        escaping = false;
        finished = true;
    }

    @Override
    public void onHitBy(MobileBody hit, Mesh mesh, Vector32 p) {

        escaping = true;
        setSegmentType(0);
        airborne2 = true;
        maxSpeed = fastSpeed;

        playAnimation(startAnimIndex, true, idleAnim, false, true);

        queueFrame(startAnimIndex);

        incrementBonusCount();
        GameWorld.addScore(200);
        startPunch(p);
        GameWorld.trackPosition(p);
        GameApp.playStartEffect(this);
    }

    @Override
    public void update(final World world) {
        super.update(world);
    }

    @Override
    public void advanceState() {
        if (!escaping) {
            // Each normal advance puts back the grounded, unfinished, speed 1 values that a hit
            // replaced.
            finished = false;
            airborne2 = false;
            maxSpeed = 1;
            super.advanceState();
        }
    }

    @Override
    public void prepareNextPath() {
        super.prepareNextPath();

        triggerIndex = 6;
        idleAnim = "runnermodelescapepath";
        startAnimIndex = 4;
        knockX = 0;
        knockY = 0.25f;
        spareIndex = -1;
        effectFactory = (ThrownObject) World.findComponent("cookerknife");
        attachBoneA = 4;

        // The offsets are added rather than assigned, so every call of prepareNextPath moves
        // attachOffset a little further.
        attachOffset.y += 0.2f;
        attachOffset.x += 0.02f;
        attachOffset.z -= 0.01f;

        turnRate = 0.9f;
        disabled = true;

        mode3 = 0;
        setSegmentType(0);

        iconName = "femalescream";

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
        // Returns false without calling the base update2.
        return false;
    }

    @Override
    public void restart() {

        super.restart();

        setSegmentType(0);
        finished = false;
        airborne2 = false;
        maxSpeed = 1;
        escaping = false;
    }
}
