/*
 * Extends the engine's GameApp with a game where food is taken in hand, aimed and thrown at
 * people, and keeps all shared game state in statics. The factory overrides turn each level id
 * into a game class, and createEffect also lists the food in fireworks[], the riders in actors[]
 * and the player's body while the level loads. onInit drives the frame-by-frame load and, once the
 * level is loaded, the timers, the camera shake and the HUD. Press, drag and release take, aim and
 * throw fireworks[0]. When the thrown food is done, effect 110 brings the next food through
 * rebuild, and the last one hands the score to the network worker.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.DataReader;
import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.ServerSync;
import com.solravel.engine.SortableList;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

import java.util.Arrays;
import java.util.Vector;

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
    /**
     * This is both the number of food items and the next free slot while the level loads. After
     * three foods are loaded it is 3, and the next one goes to fireworks[3]. rebuild lowers it as
     * each shot ends.
     */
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
        // True only while a food is in play and the world camera is following that exact object.
        return activeRider != null && World.getTarget() == activeRider;
    }

    /** The food in play flies at the people, who run for cover: thrown (no longer stuck), not yet done. */
    public static boolean isChasing() {
        return activeRider != null && !activeRider.stuck && !activeRider.ignited;
    }

    public static boolean isPlayerActive() {
        return player != null && player.enabled;
    }

    /**
     * The points added since a hit point was last shown (a hit may add several amounts, such as a
     * feat's bonus and the hit's own points), shown at the next hit point.
     */
    private static int lastPoints = 0;
    /**
     * False once new points have been added since the last shown hit. It decides whether addScore
     * starts a new total or adds to the one still waiting.
     */
    private static boolean pointsShown = false;

    /** The HUD: the score line, fixed on screen, and the points of the last hit at its point. */
    private static Vehicle scoreLabel = null;
    private static Vehicle pointsLabel = null;

    public static void addScore(int points) {
        score += points;
        // A hit worth 50 followed by a bonus of 100 gives 150, shown as "+150" at the next
        // trackPosition. After that, the next addScore(20) starts again from 20.
        lastPoints = pointsShown ? points : lastPoints + points;
        pointsShown = false;
        updateHud();
    }

    /** Shows the points the hit added where the hit happened. */
    public static void trackPosition(Vector32 point) {
        // Without a point, nothing is shown and pointsShown stays false, so these points are added
        // to the next hit that is shown.
        if (point == null) {
            return;
        }
        // fixedPosition 0 places this label in the world at the hit; the score line uses 1.
        pointsLabel = hudLabel(pointsLabel, 0);
        pointsLabel.position.set(point);
        pointsLabel.labelText = "+" + lastPoints;
        pointsLabel.labelVisible = true;
        pointsShown = true;
    }

    public static void updateHud() {
        scoreLabel = hudLabel(scoreLabel, 1);
        scoreLabel.position.set(-1.2f, 0.8f, -2.0f);
        // For example, "SCORE 250  FOOD 3": the text is rebuilt from score and fireworksLeft on
        // every call.
        scoreLabel.labelText = "SCORE " + score + "  FOOD " + fireworksLeft;
        showScoreLine();
    }

    /** While hudFlash runs, the score line is shown and hidden by turns, this many milliseconds each. */
    private static final long HUD_BLINK = 250L;

    /**
     * Run every frame: the score line shows once a food has come to rest (showHud) and while
     * hudTimer runs, and blinks while hudFlash runs (a broken window starts both for 2 s).
     */
    public static void showScoreLine() {
        if (scoreLabel != null) {
            // Integer division gives half-second steps: at 600 ms, 600 / 250 = 2 (even) and the
            // line is shown; at 800 ms, 800 / 250 = 3 (odd) and it is hidden. Outside hudFlash,
            // blinkOff is always false.
            boolean blinkOff = hudFlash.isRunning() && World.elapsedTime / HUD_BLINK % 2 == 1;
            scoreLabel.labelVisible = (showHud || hudTimer.isRunning()) && !blinkOff;
        }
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
        // Checked on every call because a level load empties World.bufferA while the static label
        // object survives.
        if (!World.bufferA.contains(label)) {
            World.bufferA.add(label);
        }
        return label;
    }

    /** A rider knocked out of the scene by a hit counts as a hit of the level. */
    public static void onRiderLaunch() {
        // Only totalHits changes here; bonusHits is counted elsewhere.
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

    /** What is left of the shake, and the knock the camera has now (runTimers). */
    private static float shakeLeft = 0f, shakeKnock = 0f;

    /**
     * Shakes the camera for a while: each frame knocks it to the other side by what is left of the
     * amount, in hundredths of a unit, which wears off by one a frame at the normal speed.
     */
    public static void shake(float amount) {
        // Amounts add up, so a second shake during the first one lasts longer and starts stronger.
        shakeLeft += amount;
    }

    /** While the application is paused the riders neither launch nor snap (GameApp.paused). */
    @Override
    public void pause() {
        super.pause();
        // Sets GameApp's paused flag after the engine has handled the pause itself.
        paused = true;
    }

    @Override
    public void resume() {
        super.resume();
        paused = false;
    }

    /*
     * The object type ids the level gives its items (DataReader hands them to the factories
     * below), with the values the game's code tests.
     */
    /**
     * The thrown food: Firework's kinds 1 to 5 (size and drag); GlassWindow takes 3 for the egg;
     * EventTrigger 1449 puts a 2 into the onion group. People take hits from 1, 2, 3 and 5 only
     * (RouteRider.onHitBy), and a stopped 4 joins Firework.targetGroup and brings no next food.
     */
    public static final int ID_TOMATO = 1, ID_ONION = 2, ID_EGG = 3, ID_FIREWORK = 4, ID_WATERMELON = 5;
    /** Plain riders: RouteRider's kinds 10 and 13, which have no unnumbered bonus route. */
    public static final int ID_RIDER = 10, ID_RIDER_NO_BONUS = 13;
    /** WineGlass 50 also splashes; Crier's cries are 5000 to 5006. */
    public static final int ID_WINE_GLASS_SPLASH = 50, ID_CRIER_FIRST = 5000, ID_CRIER_LAST = 5006;
    /** The player: the one hitter type RouteRider.onHitBy takes besides the food (hits "as from the player"). */
    public static final int ID_PLAYER = 311;
    /**
     * These ids are matched in newBody's switch.
     */
    public static final int ID_MELON_SLICE = 401, ID_BIRD_DROPPING = 402, ID_CHILD_NODE = 403,
            ID_TOMATO_GROUP = 404, ID_CLOUD_SWITCHER = 405, ID_POSTER = 406, ID_GLASS_WINDOW = 407,
            ID_WINE_GLASS = 408, ID_BREAKABLE_ITEM2 = 409;
    public static final int ID_OLD_MAN = 410, ID_RUNNER_GRANNY = 411, ID_SERVER_GRANNY = 412, ID_SHOP_BROWN = 413,
            ID_SHOP_BLOND = 414, ID_BUSINESS_MAN = 415, ID_BIRD = 416, ID_CAT = 417, ID_CHOCOLATE_KID = 418,
            ID_PHONE_KID = 419, ID_COOKER = 420, ID_COUPLE_MAN = 421, ID_COUPLE_GIRL = 422, ID_DEC_GIRL = 423,
            ID_TOMATO_THROWER = 424, ID_RAT = 425, ID_SHUTTER_LEVEL = 426;
    /** The ids each class's own code tests. */
    public static final int[] BREAKABLE_ITEM_IDS = {70, 71, 83, 86, 88, 200, 201, 202, 203, 204, 205, 206};
    /**
     * Each array is searched by isOneOf in the factories below. 2014 and 3002 are in two arrays
     * but are used by different factories (createUnit and createEffect), so they do not compete.
     */
    public static final int[] BREAKABLE_ITEM2_IDS = {54, 55, 56, 61, 62, 66, 77, 101};
    public static final int[] PART_OBJECT_IDS = {65, 78, 79, 87, 102, 207, 2009, 2010, 2012, 2013, 2014, 3002, 3010,
            3011, 4444, 4445};
    public static final int[] FOOD_ITEM_IDS = {68, 69, 72, 73, 74, 312};
    public static final int[] THROWN_OBJECT_IDS = {52, 53, 64, 67, 80, 81, 82, 84, 85, 100, 309, 390, 2011, 2014,
            3000, 3001, 3002, 3003, 3004, 3005, 3006, 3007, 3008, 3009};
    public static final int[] EVENT_TRIGGER_IDS = {1221, 1228, 1229, 1428, 1429, 1432, 1433, 1434, 1435, 1436, 1437,
            1438, 1439, 1440, 1441, 1442, 1443, 1444, 1449, 1451, 1452, 1453, 1454, 1458, 1459, 1460, 1461, 1462,
            1463, 1464, 1465, 1466, 1467};

    /**
     * A plain linear search: it returns true on the first match and false for an empty array.
     */
    private static boolean isOneOf(int id, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** The start (GameApp.create), then the network worker. */
    @Override
    public void create() {
        super.create();
        // The network worker starts only after the engine's own setup has run.
        startServerSync();
    }

    /**
     * GameApp.render draws the whole scene and runs the world while this is true, and only the
     * loading scene (layerC and the primary labels) while it is false: true once the level is
     * loaded.
     */
    @Override
    public boolean isPaused() {
        return contentLoaded;
    }

    /**
     * Runs at the start of every frame (GameApp.render). Until the level is loaded, each frame
     * takes the next step of its timed load, the intro; once it is loaded, the game's timers run.
     */
    @Override
    public void onInit() {
        if (contentLoaded) {
            runTimers();
            showScoreLine();
            return;
        }
        // The first frame of a load clears the rider and food slots, so createEffect fills them
        // from slot 0. introMode keeps this clearing from running again on the frames that follow.
        if (!introMode) {
            // untitled.dat, the loading scene, is up: the level comes next, into the same world.
            screenManager.resetDone();
            Arrays.fill(actors, null);
            Arrays.fill(fireworks, null);
            fireworksLeft = 0;
            introMode = true;
        }
        // Called once a frame with the same level until DataReader reports the load done.
        loadScreen(levelNumber);
        if (DataReader.done) {
            introMode = false;
            contentLoaded = true;
            // The first food loaded is the one in play; it is null if the level has no food.
            activeRider = fireworks[0];
            findLevelObjects();
            updateHud();
        }
    }

    @Override
    public Vehicle createSprite(int id) {
        switch (id) {
            case ID_CHILD_NODE:
                return new ChildNode(id);
            case ID_TOMATO_GROUP:
                return new TomatoGroup(id);
            case ID_CLOUD_SWITCHER:
                return new CloudSwitcher(id);
            case ID_POSTER:
                // a poster shows the picture downloaded for its texture name (loadSpriteTexture)
                Vehicle poster = new Vehicle(id);
                // Marks the poster to take its texture from the download instead of from the
                // level's files.
                poster.remoteTexture = 1;
                return poster;
        }
        // Any other id is made by the engine.
        return super.createSprite(id);
    }

    @Override
    public Entity createUnit(int id) {
        // The arrays are checked in this order, and the first match decides the class; 409 is
        // tested by its constant as well as by its array.
        if (isOneOf(id, BREAKABLE_ITEM_IDS)) {
            return new BreakableItem(id);
        }
        if (id == ID_BREAKABLE_ITEM2 || isOneOf(id, BREAKABLE_ITEM2_IDS)) {
            return new BreakableItem2(id);
        }
        if (isOneOf(id, PART_OBJECT_IDS)) {
            return new PartObject(id);
        }
        if (isOneOf(id, FOOD_ITEM_IDS)) {
            return new ThrowableFoodItem(id);
        }
        if (id == ID_GLASS_WINDOW) {
            return new GlassWindow(id);
        }
        // Both the wine glass id and the splashing one make a WineGlass, and WineGlass tells them
        // apart.
        if (id == ID_WINE_GLASS || id == ID_WINE_GLASS_SPLASH) {
            return new WineGlass(id);
        }
        return super.createUnit(id);
    }

    @Override
    public Mesh createTile(int id) {
        if (isOneOf(id, EVENT_TRIGGER_IDS)) {
            return new EventTrigger(id);
        }
        return super.createTile(id);
    }

    /** The bodies: the food (listed in fireworks[]), the people (in actors[]), the player, and the thrown things. */
    @Override
    public MobileBody createEffect(int id) {
        MobileBody body = newBody(id);
        if (body instanceof RouteRider) {
            // Takes the first empty slot in actors[], for any RouteRider, subclasses included.
            // This relies on onInit having cleared the array, and a 33rd rider runs past its end.
            int slot = 0;
            while (actors[slot] != null) {
                slot++;
            }
            actors[slot] = (RouteRider) body;
        }
        // The bodies made for ids 1 to 5 are listed as food in load order, so fireworks[0] is the
        // first one in the level.
        if (id >= ID_TOMATO && id <= ID_WATERMELON) {
            fireworks[fireworksLeft++] = (Firework) body;
        }
        if (id == ID_PLAYER) {
            player = body;
        }
        return body;
    }

    private MobileBody newBody(int id) {
        // The crier range is checked before the thrown-object list and the switch, so these ids
        // never reach them.
        if (id >= ID_CRIER_FIRST && id <= ID_CRIER_LAST) {
            return new Crier(id);
        }
        if (isOneOf(id, THROWN_OBJECT_IDS)) {
            return new ThrownObject(id);
        }
        switch (id) {
            case ID_TOMATO:
                return new SmashTomato(id);
            case ID_FIREWORK:
                return new Firework(id);
            case ID_EGG:
                return new EggThrow(id);
            case ID_ONION:
                return new OnionFirework(id);
            case ID_WATERMELON:
                return new WatermelonSplash(id);
            case ID_MELON_SLICE:
                return new GuardedActor(id);
            case ID_BIRD_DROPPING:
                return new BirdDropping(id);
            case ID_RIDER:
            case ID_RIDER_NO_BONUS:
                return new RouteRider(id);
            case ID_OLD_MAN:
                return new OldMan(id);
            case ID_RUNNER_GRANNY:
                return new RunnerGranny(id);
            case ID_SERVER_GRANNY:
                return new ServerGranny(id);
            case ID_SHOP_BROWN:
                // Each assignment keeps the latest character of that kind in its static field,
                // where the other characters can reach it, and also returns it.
                return shopBrown = new ShopBrownGranny(id);
            case ID_SHOP_BLOND:
                return shopBlond = new ShopBlondGranny(id);
            case ID_BUSINESS_MAN:
                return businessMan = new BusinessMan(id);
            case ID_BIRD:
                return new Bird(id);
            case ID_CAT:
                return new Cat(id);
            case ID_CHOCOLATE_KID:
                return new ChocolateKid(id);
            case ID_PHONE_KID:
                return new PhoneKid(id);
            case ID_COOKER:
                return new CookerNpc(id);
            case ID_COUPLE_MAN:
                return coupleMan = new CoupleManNpc(id);
            case ID_COUPLE_GIRL:
                return coupleGirl = new CoupleGirlNpc(id);
            case ID_DEC_GIRL:
                return new DecGirlNpc(id);
            case ID_TOMATO_THROWER:
                // The thrower is also stored as EventTrigger.eventGroupB.
                return EventTrigger.eventGroupB = new TomatoThrower(id);
            case ID_RAT:
                return new RatActor(id);
            case ID_SHUTTER_LEVEL:
                return new ShutterLevel(id);
        }
        // Any id not matched above is made by the engine.
        return super.createEffect(id);
    }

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
    public static RouteRider director = null;
    /** The objects the thrown food has touched, each counted once. */
    public static int hitCount = 0;
    /** Set when a food comes to rest (Firework.onUpdate): the HUD shows from the first throw on. */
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
        // Every slot gets its own vector, so no point in the ring is null when it is read.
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
        // The target is set only when it differs, so calling this every frame does not set it
        // again and again.
        if (food == activeRider && !food.stuck && !food.ignited && World.getTarget() != food) {
            World.setTarget(food);
        }
    }

    /** The splats the food leaves (egg and tomato splashes, melon slices), kept for the level. */
    public static SortableList spawnList = new SortableList();
    /** The last thing smashed; the camera turns to it. */
    public static Vehicle lastSmashed = null;

    /** Effects the level holds under these names (see findLevelObjects). */
    public static ParticleEmitter fxA = null, fxB = null, cameraRig = null, tomato = null;
    /** The effect at each point where the food touches something. */
    public static ParticleEmitter hitEffect = null;
    public static Vehicle spawnTarget = null;
    public static Entity hiddenEntity = null;
    public static RouteRider playerVehicle = null;

    /**
     * Looks up the level's objects named as the fields above, and gives the player its points; run
     * once a level is loaded.
     */
    public static void findLevelObjects() {
        // Run after the load is done (onInit), because the named objects exist only then.
        hitEffect = World.findTrigger("hiteffect");
        fxA = World.findTrigger("fxa");
        fxB = World.findTrigger("fxb");
        cameraRig = World.findTrigger("camerarig");
        tomato = World.findTrigger("tomato");
        spawnTarget = World.findComponent("spawntarget");
        hiddenEntity = (Entity) World.findComponent("hiddenentity");
        playerVehicle = (RouteRider) World.findComponent("playervehicle");
        director = (RouteRider) World.findComponent("director");
        watcher = (RouteRider) World.findComponent("watcher");
        primaryTarget = (RouteRider) World.findComponent("primarytarget");
        secondaryTarget = (RouteRider) World.findComponent("secondarytarget");
        scoreTarget = (RouteRider) World.findComponent("scoretarget");
        sideTarget = (RouteRider) World.findComponent("sidetarget");
        // a hit credited to the player scores the points (weight) the level gives the player's body
        if (player != null) {
            player.scaleX = player.weight;
            player.scaleY = player.weight;
        }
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
        // Shifts the queue left by one and empties the last slot: [A, B, C, null, ...] becomes [B,
        // C, null, ...], and B is now in play.
        System.arraycopy(fireworks, 1, fireworks, 0, fireworks.length - 1);
        fireworks[fireworks.length - 1] = null;
        activeRider = fireworks[0];
        // The guard keeps the count from going below zero, so the level end is reported only once,
        // when the count goes from 1 to 0.
        if (fireworksLeft > 0) {
            --fireworksLeft;
            if (fireworksLeft == 0) {
                World.renderer.onLevelEnd();
            }
        }
        updateHud();
    }

    /** Shows the splash at the point. */
    public static void showSplash(Vector32 point) {
        // spawnTarget is moved to the point and added to the world on every call.
        spawnTarget.position.set(point);
        World.addObject(spawnTarget);
    }

    /** Food hitting the canvas (surface code 2000) shows the hit effect there. */
    public static void showCanvasHit(Vector32 point) {
        hitEffect.emit(point, true);
    }

    /** The scene moves on to its next stage (ThrowableFoodItem 72, 73). */
    public static void advanceStage() {
        // Also changes which routes and limits the riders pick, since they go by levelNumber.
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
            // Passes 1 as the second argument, like the other calls to triggerEffect here.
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
            // Starting again replaces the end time. With duration 2000 at 5000 ms, the timer runs
            // until just before 7000 ms.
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
    private static Vector scheduledParts = new Vector();
    private static Vector scheduledTimes = new Vector();

    /** Resets the part once delay milliseconds of game time have passed (see runTimers). */
    public static void schedule(PartObject part, long delay) {
        // The two vectors are kept in step, so a part and its due time always share the same
        // index.
        scheduledParts.add(part);
        scheduledTimes.add(Long.valueOf(World.elapsedTime + delay));
    }

    /** Runs once a frame: restarts the scheduled parts that are due, and shakes the camera. */
    public static void runTimers() {
        // The camera ends up offset by exactly the current knock, because the previous one is
        // taken off first. For example, with shakeLeft 10 and no knock, knock is +0.1; the next
        // frame, with shakeLeft 9, it is -0.09, a move of -0.19. When shakeLeft reaches 0, the
        // knock is 0 and the camera goes back to rest.
        float knock = shakeLeft <= 0f ? 0f : (shakeKnock > 0f ? -shakeLeft : shakeLeft) * 0.01f;
        World.nudgeCameraX(knock - shakeKnock);
        World.addCameraY(knock - shakeKnock);
        shakeKnock = knock;
        // Wears off with the world's speed and stops at zero.
        shakeLeft = Math.max(0f, shakeLeft - World.getCurrentSpeed() * 0.05f);
        // Walking backwards lets entries be removed by index without skipping any. A part that
        // schedules itself again in restart is added past i, so it is not reset twice in one
        // frame.
        for (int i = scheduledParts.size() - 1; i >= 0; i--) {
            if (World.elapsedTime >= ((Long) scheduledTimes.get(i)).longValue()) {
                scheduledTimes.remove(i);
                ((PartObject) scheduledParts.remove(i)).restart();
            }
        }
    }

    /**
     * The throw: velocity for each unit the food is drawn in hand, before the food's own drag2
     * (Firework: the onion 0.5, the tomato 0.45, the egg 0.3, the melon 0.25).
     */
    public static final float THROW_STRENGTH = 100f;
    /** The level's scripted effect a stopped food triggers while food is left (Firework.onUpdate). */
    public static final int EFFECT_NEXT_FOOD = 110;
    /** A surface the tomato and the egg leave their splats on (SmashTomato, EggThrow: 2001 to 2008). */
    public static final int ID_SPLAT_SURFACE = 2001;
    /** Where the food in hand came to lie under the finger when it was taken; the aim is drawn from here. */
    public static final Vector32 heldAt = new Vector32();

    /**
     * A press (World has cast the pick ray): on the food in play, not yet thrown, while food is
     * left, the player takes it in hand and it comes under the finger, which it then follows
     * (World.pickObject); a press elsewhere holds nothing.
     */
    @Override
    public void onPress(int x, int y) {
        // Every condition is needed: the pick is on the food in play, the food is still stuck, it
        // is armed, and food is left.
        if (activeRider != null && World.pickedMovable == activeRider && activeRider.stuck && activeRider.armed
                && canFire()) {
            activeRider.flying = true;
            world.pickObject(x, y);
            // Records where the food lies after pickObject has brought it under the finger; onDrag
            // measures the draw from here.
            heldAt.set(activeRider.position);
        } else {
            // Any other press clears the pick, so nothing follows the finger.
            World.pickedMovable = null;
        }
    }

    /**
     * The aim: the food will fly the way it has been drawn since it was taken (heldAt), sideways
     * as drawn sideways, up and away as drawn up.
     */
    @Override
    public void onDrag(int x, int y) {
        if (activeRider != null && activeRider.flying) {
            // The draw is the offset from heldAt. Its height is copied into depth with the sign
            // reversed, and the result is scaled by THROW_STRENGTH times the food's drag2. With an
            // offset of (0.1, 0.2, 0) and the tomato's 0.45, the velocity is (4.5, 9, -9).
            activeRider.position.subtractInto(activeRider.velocity2, heldAt);
            activeRider.velocity2.z = -activeRider.velocity2.y;
            activeRider.velocity2.scaleInto(activeRider.velocity2, THROW_STRENGTH * activeRider.drag2);
        }
    }

    /**
     * A release: the food in hand leaves it and is thrown with the aimed velocity, unless a bird
     * has taken it from the hand meanwhile (Bird.resetState clears the pick).
     */
    @Override
    public void onTap(int x, int y) {
        if (activeRider != null && activeRider.flying) {
            // A release always ends the holding. The food is launched only if it is still the
            // picked object, which a bird can undo.
            activeRider.flying = false;
            if (World.pickedMovable == activeRider) {
                World.pickedMovable = null;
                activeRider.launch();
            }
        }
    }

    /**
     * World reports each scripted effect as it fires. Once the food in play is done, the next
     * comes, and the view is the level's again (as EventTrigger 1449 gives it back after its
     * rebuild): the camera at home, at the level's angles, following nothing, and no longer held
     * by a rider that was hit.
     */
    @Override
    public void onKeyFrame(int amount) {
        // Only effect 110 counts, and only when the food in play is done. rebuild comes first and
        // may report the level end before the camera is set back.
        if (amount == EFFECT_NEXT_FOOD && activeRider != null && activeRider.ignited) {
            rebuild();
            focusRider = null;
            World.setTarget(null);
            World.setCameraPosition(World.homePos.x, World.homePos.y, World.homePos.z);
            World.setTargetAngles(World.targetAngles);
        }
    }

    /** Where ServerSync sends the rank table request, the score and the upload, on the game's server. */
    public static final String RANKS_URL = "http://www.gamestudio.example/GG/GetRanks.php";
    public static final String SCORE_URL = "http://www.gamestudio.example/GG/SubmitScore.php";
    public static final String UPLOAD_URL = "http://www.gamestudio.example/GG/Upload.php";

    /** The network worker; it answers through this game's hooks (onLoadDone, onStart, onStop, onReset, onNewsLoaded). */
    public static ServerSync serverSync = null;

    /** Starts the network worker and asks for the server time, the news and the rank table. */
    public void startServerSync() {
        // The requests are queued before start, so they are there when the worker begins.
        serverSync = new ServerSync(this);
        serverSync.requestServerTime();
        serverSync.clearNews();
        serverSync.queueRanksFetch(RANKS_URL, defaultName);
        serverSync.start();
    }

    /** The level is over (its food is used up): its score goes to the server, and the save file too when there is one. */
    @Override
    public void onLevelEnd() {
        // The score is always sent; the upload is added only when loadSaveBytes returns data.
        serverSync.queueScoreSubmit(SCORE_URL, defaultName, score);
        byte[] save = loadSaveBytes();
        if (save != null) {
            serverSync.queueUpload(UPLOAD_URL, save);
        }
    }
}
