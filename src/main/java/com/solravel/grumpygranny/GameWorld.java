package com.solravel.grumpygranny;

import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

/**
 * The game: the engine's GameApp with the people, the food and the score of the level being played.
 * Everything the game's classes read from it is static, as they reach it without an instance.
 */
public class GameWorld extends GameApp {

    /** The platform's side of the game; the program that starts the game hands it in. */
    public static GameCallbacks callbacks = null;

    /** The level being played, from 1; riders pick their routes and limits by it. */
    public static int levelNumber = 1;

    /** Set while the timed intro level is loading; DataReader.tick then holds its camera ticks. */
    public static boolean introMode = false;

    /** Read by World's frame timing. */
    public static boolean frameRateFlag = false;

    /** The player's body; riders report hits as coming from it. */
    public static MobileBody player = null;

    /** The food in play: the thrown firework the camera and the riders watch. */
    public static Firework activeRider = null;

    /** The rider that holds the camera after a hit, until its delay runs out. */
    public static RouteRider focusRider = null;

    /** The riders of the level in the order they were created. */
    public static RouteRider[] actors = new RouteRider[32];

    /** The fireworks the player has to throw; fireworks[0] is the next one. */
    public static Firework[] fireworks = new Firework[32];
    public static int fireworksLeft = 0;

    /** The characters that act on each other. */
    public static ShopBlondGranny shopBlond = null;
    public static ShopBrownGranny shopBrown = null;
    public static CoupleGirlNpc coupleGirl = null;
    public static CoupleManNpc coupleMan = null;
    public static BusinessMan businessMan = null;

    /** Bonus hits (the cat) and all counted hits; while bonusTicks runs, mode-3 riders hold fire. */
    public static int bonusHits = 0;
    public static int totalHits = 0;
    public static int bonusTicks = 0;

    /** The level's score. */
    public static int score = 0;

    /**
     * The alternate view follows the food in flight: the camera's target is the active firework.
     */
    public static boolean isAltView() {
        return activeRider != null && World.getTarget() == activeRider;
    }

    /** A body held by the player's touch threatens the people, who run for cover. */
    public static boolean isChasing() {
        return World.pickedMovable != null;
    }

    public static boolean isPlayerActive() {
        return player != null && player.enabled;
    }

    /** The points of the last addScore, shown at the next hit point. */
    private static int lastPoints = 0;

    /** The HUD: the score line, fixed on screen, and the points of the last hit at its point. */
    private static Vehicle scoreLabel = null;
    private static Vehicle pointsLabel = null;

    public static void addScore(int points) {
        score += points;
        lastPoints = points;
        updateHud();
    }

    /** Shows the points of the last score where the hit happened. */
    public static void trackPosition(Vector32 point) {
        if (point == null) {
            return;
        }
        pointsLabel = hudLabel(pointsLabel, 0);
        pointsLabel.position.set(point);
        pointsLabel.labelText = "+" + lastPoints;
        pointsLabel.labelVisible = true;
    }

    public static void updateHud() {
        scoreLabel = hudLabel(scoreLabel, 1);
        scoreLabel.position.set(-1.2f, 0.8f, -2.0f);
        scoreLabel.labelText = "SCORE " + score + "  FOOD " + fireworksLeft;
        scoreLabel.labelVisible = true;
    }

    /**
     * The label, made on first use, listed with the labels GameApp draws; a level load empties that
     * list, so it is listed again when missing.
     */
    private static Vehicle hudLabel(Vehicle label, int fixedPosition) {
        if (label == null) {
            label = new Vehicle(0);
            label.fixedPosition = fixedPosition;
            label.labelScale = 1.0f;
        }
        if (!World.bufferA.contains(label)) {
            World.bufferA.add(label);
        }
        return label;
    }

    /** A rider knocked out of the scene by a hit counts as a hit of the level. */
    public static void onRiderLaunch() {
        ++totalHits;
        updateHud();
    }

    /** A hit on a rider that has already hidden ends the shot: the camera is given back. */
    public static void onRiderDropped() {
        resetCamera();
    }

    /** Back to the default camera: mode 2, with no rider holding it. */
    public static void resetCamera() {
        focusRider = null;
        World.setMovementMode(2);
    }

    /** Knocks the camera by amount hundredths of a unit; the camera eases back by itself. */
    public static void shake(float amount) {
        World.nudgeCameraX(amount * 0.01f);
        World.addCameraY(amount * 0.01f);
    }

    /** While the application is paused the riders neither launch nor snap (GameApp.paused). */
    @Override
    public void pause() {
        super.pause();
        paused = true;
    }

    @Override
    public void resume() {
        super.resume();
        paused = false;
    }

    // ---- D2 begin ----
    /**
     * The phase the scripted triggers set as the food passes them (EventTrigger); while it is 1 a
     * contact does not detonate the thrown food.
     */
    public static int eventPhase = 0;
    /** Switches the scripted triggers set (EventTrigger 1228, 1229, 1429, 1449, 1462 to 1464). */
    public static boolean showFlag = false, eventFlag = false, hasLayerA = true, hasLayerB = true;
    public static boolean freezeA = true, freezeB = true;
    public static int mode2 = 0;
    public static long tickOffset = 0, lastShotTime = 0;
    /** The phase in which a hit on a breakable ends the director's run (BreakableItem2). */
    public static int phase = 0;
    public static RouteRider director = null;
    /** Read by the food when it touches something. */
    public static boolean locked = false;
    /** The objects the thrown food has touched, each counted once. */
    public static int hitCount = 0;
    /** Set when a firework is launched: the HUD shows from the first throw on. */
    public static boolean showHud = false;
    public static float spinTimer = 0f, spinDefault = 0f;

    /**
     * The path of the food in flight: 201 points in a ring. trailHead is the slot written next and
     * trailNext the oldest point; trailA is the latest point.
     */
    public static Vector32[] trailRing = new Vector32[201];
    public static Vector32 trailA = new Vector32();
    public static int trailHead = 0, trailNext = 1;
    static {
        for (int i = 0; i < trailRing.length; i++) {
            trailRing[i] = new Vector32();
        }
    }

    /** The food may be fired while the player has food left. */
    public static boolean canFire() {
        return fireworksLeft > 0;
    }

    /** The camera follows the food in play while it flies: thrown (no longer stuck), not yet done. */
    public static void track(Firework food) {
        if (food == activeRider && !food.stuck && !food.ignited && World.getTarget() != food) {
            World.setTarget(food);
        }
    }

    /** The splats the food leaves (egg and tomato splashes, melon slices), kept for the level. */
    public static com.solravel.engine.SortableList spawnList = new com.solravel.engine.SortableList();
    /** The last thing smashed; the camera turns to it. */
    public static Vehicle lastSmashed = null;

    /** Effects the level holds under these names (see findLevelObjects). */
    public static com.solravel.engine.ParticleEmitter fxA = null, fxB = null, cameraRig = null, tomato = null;
    /** The effect at each point where the food touches something. */
    public static com.solravel.engine.ParticleEmitter hitEffect = null;
    public static Vehicle spawnTarget = null;
    public static com.solravel.engine.Entity hiddenEntity = null;
    public static RouteRider playerVehicle = null;

    /** Looks up the level's objects named as the fields above; run once a level is loaded. */
    public static void findLevelObjects() {
        hitEffect = World.findTrigger("hiteffect");
        fxA = World.findTrigger("fxa");
        fxB = World.findTrigger("fxb");
        cameraRig = World.findTrigger("camerarig");
        tomato = World.findTrigger("tomato");
        spawnTarget = World.findComponent("spawntarget");
        hiddenEntity = (com.solravel.engine.Entity) World.findComponent("hiddenentity");
        playerVehicle = (RouteRider) World.findComponent("playervehicle");
        director = (RouteRider) World.findComponent("director");
        watcher = (RouteRider) World.findComponent("watcher");
        primaryTarget = (RouteRider) World.findComponent("primarytarget");
        secondaryTarget = (RouteRider) World.findComponent("secondarytarget");
        scoreTarget = (RouteRider) World.findComponent("scoretarget");
        sideTarget = (RouteRider) World.findComponent("sidetarget");
    }

    /** The people ThrownObject's special items act on (types 52, 53, 2011, 2014, 3001). */
    public static RouteRider watcher = null, primaryTarget = null, secondaryTarget = null;
    public static RouteRider scoreTarget = null, sideTarget = null;
    /** Set when a special item has played its scene (ThrownObject 2011, 3007, 3008). */
    public static boolean eventTriggered = false;
    /** Milliseconds of play; the paper plane (ThrownObject 3005) takes 10 seconds away. */
    public static long timeBudget = 0L;

    /** The food in play is in the scene. */
    public static boolean isHeroActive() {
        return activeRider != null && activeRider.enabled;
    }

    /** A kicked item (ThrownObject 52) runs the level's scripted effect for its type. */
    public static void onItemKicked() {
        World.triggerEffect(52, 1);
    }

    /** The view's tilt about each axis is the camera's angle about it. */
    public static void setTiltX(float angle) {
        World.getCameraAngles().x = angle;
    }

    public static void setTiltY(float angle) {
        World.getCameraAngles().y = angle;
    }

    public static void setTiltZ(float angle) {
        World.getCameraAngles().z = angle;
    }

    /** The shot is over: the next food in fireworks[] comes into play. */
    public static void rebuild() {
        System.arraycopy(fireworks, 1, fireworks, 0, fireworks.length - 1);
        fireworks[fireworks.length - 1] = null;
        activeRider = fireworks[0];
        if (fireworksLeft > 0) {
            --fireworksLeft;
        }
        updateHud();
    }

    /** Shows the splash at the point. */
    public static void showSplash(Vector32 point) {
        spawnTarget.position.set(point);
        World.addObject(spawnTarget);
    }

    /** Food hitting the canvas (surface code 2000) shows the hit effect there. */
    public static void showCanvasHit(Vector32 point) {
        hitEffect.emit(point, true);
    }

    /** The scene moves on to its next stage (ThrowableFoodItem 72, 73). */
    public static void advanceStage() {
        ++levelNumber;
        updateHud();
    }

    /** A broken plate runs the level's scripted effect for the plate (type 69). */
    public static void onPlateBroken() {
        World.triggerEffect(69, 1);
    }

    /** The level's scripted effects, played by their number, and the splash sound. */
    public static class Effects {
        public void playEffect(int code) {
            World.triggerEffect(code, 1);
        }

        public void playSplash() {
            playSoundOnce("splash");
        }
    }
    public static Effects effects = new Effects();

    /** The two effects every throw starts afresh. */
    public static void resetEffects() {
        fxA.reset();
        fxB.reset();
    }

    /** The rider in focus takes its alternate or its end pose (PartObject 2012, 2013). */
    public static void snapToAlternate() {
        if (focusRider != null) {
            focusRider.snapToAlternate();
        }
    }

    public static void snapToEnd() {
        if (focusRider != null) {
            focusRider.snapToEnd();
        }
    }

    /** A timer the HUD reads: running for the given milliseconds of game time after startTimer. */
    public static class HudTimer {
        private long endTime = 0L;

        public void startTimer(long duration) {
            endTime = World.elapsedTime + duration;
        }

        public boolean isRunning() {
            return World.elapsedTime < endTime;
        }
    }
    public static HudTimer hudTimer = new HudTimer(), hudFlash = new HudTimer();
    public static int timeCounter = 0;
    public static boolean restartRequested = false, bonusTriggered = false;

    /** Parts waiting to be reset, each with the game time at which it is due. */
    private static java.util.Vector scheduledParts = new java.util.Vector();
    private static java.util.Vector scheduledTimes = new java.util.Vector();

    /** Resets the part once delay milliseconds of game time have passed (see runTimers). */
    public static void schedule(PartObject part, long delay) {
        scheduledParts.add(part);
        scheduledTimes.add(Long.valueOf(World.elapsedTime + delay));
    }

    /** Runs once a frame: resets the scheduled parts that are due. */
    public static void runTimers() {
        for (int i = scheduledParts.size() - 1; i >= 0; i--) {
            if (World.elapsedTime >= ((Long) scheduledTimes.get(i)).longValue()) {
                scheduledTimes.remove(i);
                ((PartObject) scheduledParts.remove(i)).reset();
            }
        }
    }
    // ---- D2 end ----
}
