/*
 * Drives scoring end to end on the engine fixture's world. Each test starts from newGame, which
 * resets the static game state and replaces the platform callbacks with a proxy that records every
 * call into platform. A test hits breakables, riders or windows directly through onHitBy or
 * registerHit. It then reads the result from three places: GameWorld.score, the HUD labels kept in
 * World.bufferA (found through label and scoreLine), and the recorded platform calls. The first
 * test loads a real level frame by frame, as the start does; the others build only the objects
 * they hit.
 */
package com.solravel.grumpygranny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.EngineFixture;
import com.solravel.engine.HeadlessGame;
import com.solravel.engine.LevelWriter;
import com.solravel.engine.LevelWriter.Obj;
import com.solravel.engine.LevelWriter.Tile;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The score, the HUD line GameApp draws and the codes the game hands the platform. */
public class ScoreTest {

    /** The platform's calls (GameWorld.callbacks), as "member argument". */
    final List<String> platform = new Vector<String>();
    /**
     * The game under test; newGame gives it the fixture's world and makes it World.renderer, so
     * engine code that goes through World.renderer reaches this game.
     */
    HeadlessGame game;

    @Before
    public void newGame() throws Exception {
        game = new HeadlessGame();
        game.world = EngineFixture.start().world;
        World.renderer = game;
        // Every callback method lands in this handler, which records the method's name and first
        // argument and returns null. The assertions compare whole strings such as "setScore 6004",
        // so both the callback's name and its first argument are checked.
        GameWorld.callbacks = (GameCallbacks) Proxy.newProxyInstance(GameCallbacks.class.getClassLoader(),
                new Class<?>[] {GameCallbacks.class}, (proxy, member, args) -> {
                    platform.add(member.getName() + " " + args[0]);
                    return null;
                });
        // Score, HUD timers, intro mode and the hit counters are static and outlive a test. Each
        // is reset here; otherwise one test's hits would shift the next test's score and its feat
        // thresholds.
        GameWorld.score = 0;
        GameWorld.showHud = false;
        GameWorld.hudTimer = new GameWorld.HudTimer();
        GameWorld.hudFlash = new GameWorld.HudTimer();
        GameWorld.introMode = false;
        BreakableItem.resetHitCount();
        GlassWindow.resetStatics();
    }

    /** The HUD's score line: the label GameApp draws at a fixed place on the screen. */
    static Vehicle scoreLine() {
        return label(1);
    }

    /** A label GameApp draws: fixed on the screen (1), or at a point of the scene (0). */
    static Vehicle label(int fixedPosition) {
        // Scans in buffer order and returns the first label with the wanted flag, or null when
        // none has it. Every element is cast to Vehicle, so the buffer must hold only labels.
        for (int i = 0; i < World.bufferA.size(); i++) {
            Vehicle label = (Vehicle) World.bufferA.elementAt(i);
            if (label.fixedPosition == fixedPosition) {
                return label;
            }
        }
        return null;
    }

    /** A mesh of the body, as MobileBody hands it to what it hits. */
    static Mesh meshOf(MobileBody body) {
        // Only owner is set: what is hit reads the hitter from the mesh's owner, and that is all
        // onHitBy needs here.
        Mesh mesh = new Mesh(0);
        mesh.owner = body;
        return mesh;
    }

    @Test
    public void hitsRaiseTheScoreTheHudShowsItAndThePlatformGetsItsCode() {
        // the loading scene, then the level as the start loads it, frame by frame
        EngineFixture.level = new LevelWriter().header(new float[3], new float[3], new float[] {200, 200, 200}, "", 2)
                .bytes();
        // initScreens reads EngineFixture.level as it is set just above, the header-only loading
        // scene. The level proper must be assigned only after this call.
        game.initScreens();
        LevelWriter level = new LevelWriter().header(new float[3], new float[3], new float[] {200, 200, 200}, "", 2);
        // The shoes' broken copy, parked out of view at y -50; it is named so a shoe hit can find
        // it.
        level.sprite(0, new Obj("mainshoebroken", 0, -50, 0).box("brick", 1, 0.3f, 1));
        for (int i = 0; i < 3; i++) {
            // The shoes stand at x 0, 2 and 4, each linked to its own collision tile through
            // meshName; the third shoe's x, 4, is where the score popup appears below.
            level.tile(0, new Tile("shoecol" + i, 2 * i, -2, -14).box(1, 1, 1));
            Obj shoe = new Obj("shoe" + i, 2 * i, -2, -14).box("brick", 1, 1, 1);
            shoe.meshName = "shoecol" + i;
            level.unit(200, shoe);
        }
        // The level's only food, an onion, which becomes GameWorld.activeRider once loading ends.
        level.effect(GameWorld.ID_ONION, new Obj("food", 0, -1, -2).box("brick", 0.5f, 0.5f, 0.5f));
        // the group an onion joins where it comes to rest
        Obj group = new Obj("oniongroup", 0, 0, 0);
        group.texture = "brick";
        group.meshType = 1;
        group.uvs = new float[0];
        level.sprite(0, group);
        for (String effect : new String[] {"fxa", "fxb"}) {
            level.emitter(0, new Obj(effect, 0, -50, 0).box("brick", 0.1f, 0.1f, 0.1f), new LevelWriter.Particles());
        }
        EngineFixture.level = level.bytes();
        // Frames run until the game pauses, which marks the end of loading. The cap of 100 frames
        // makes a level that never finishes fail the assertion below instead of looping forever.
        for (int frames = 0; !game.isPaused() && frames < 100; frames++) {
            game.frame(3000);
        }
        assertTrue(game.isPaused());
        Firework food = GameWorld.activeRider;
        assertEquals("food", food.name);
        assertEquals("SCORE 0  FOOD 1", scoreLine().labelText);

        // a shoe scores 100 (no weight); the third shoe hit, and each after it, is a feat of play
        Mesh foodMesh = meshOf(food);
        // Worked numbers: the first two hits add 100 each, and the third adds 100 plus a 3000 feat
        // bonus. That gives 3300 in all and a single setScore call.
        for (int i = 0; i < 3; i++) {
            BreakableItem shoe = (BreakableItem) World.findComponent("shoe" + i);
            shoe.onHitBy(food, foodMesh, new Vector32(shoe.position.x, shoe.position.y, shoe.position.z));
        }
        assertEquals(3300, GameWorld.score);
        assertEquals("SCORE 3300  FOOD 1", scoreLine().labelText);
        assertEquals(Arrays.asList("setScore 6004"), platform);
        // the points that hit added show where it happened
        assertEquals("+3100", label(0).labelText);
        assertEquals(4f, label(0).position.x, 0f);

        // the HUD shows from the moment the thrown food comes to rest
        assertFalse(scoreLine().labelVisible);
        // onReset marks the food coming to rest, and the HUD becomes visible on the next onInit.
        food.onReset();
        game.onInit();
        assertTrue(scoreLine().labelVisible);
    }

    @Test
    public void aRiderHitScoresWhatTheKindOfFoodIsWorth() {
        RouteRider rider = new RouteRider(GameWorld.ID_RIDER);
        int[] points = {150, 100, 200, 300, 300};
        // kind - 1 indexes points, so the kinds from ID_TOMATO to ID_WATERMELON must run
        // consecutively from 1. Each pass measures only the score that one hit added.
        for (int kind = GameWorld.ID_TOMATO; kind <= GameWorld.ID_WATERMELON; kind++) {
            int before = GameWorld.score;
            rider.registerHit(game.createEffect(kind));
            assertEquals("kind " + kind, points[kind - 1], GameWorld.score - before);
        }
    }

    @Test
    public void theEightiethHitOnTheWindowsIsAFeatOnce() {
        GlassWindow window = new GlassWindow(GameWorld.ID_GLASS_WINDOW);
        EggThrow egg = new EggThrow(GameWorld.ID_EGG);
        Mesh eggMesh = meshOf(egg);
        // an egg does not break a window, but its hit counts
        for (int hit = 1; hit < 80; hit++) {
            window.onHitBy(egg, eggMesh, new Vector32());
        }
        // Seventy-nine hits add no points and make no platform call.
        assertEquals(0, GameWorld.score);
        assertTrue(platform.isEmpty());
        // The 80th hit adds 10000 and reports once; the 81st adds nothing more, so the feat is
        // paid a single time.
        window.onHitBy(egg, eggMesh, new Vector32());
        window.onHitBy(egg, eggMesh, new Vector32());
        assertEquals(10000, GameWorld.score);
        assertEquals(Arrays.asList("setScore 6005"), platform);
    }

    @Test
    public void theLevelEndsOnceWhenItsLastFoodIsUsed() {
        List<Integer> ends = new Vector<Integer>();
        // onLevelEnd is overridden to record the score at each end; score here is GameWorld's
        // static score.
        GameWorld level = new HeadlessGame() {
            @Override
            public void onLevelEnd() {
                ends.add(score);
            }
        };
        World.renderer = level;
        // The food count and list are static, so they are emptied here; the two createEffect calls
        // below then make the only two foods.
        GameWorld.fireworksLeft = 0;
        Arrays.fill(GameWorld.fireworks, null);
        level.createEffect(GameWorld.ID_TOMATO);
        level.createEffect(GameWorld.ID_EGG);
        GameWorld.activeRider = GameWorld.fireworks[0];
        // Credited before the foods run out, so the level's end records 250.
        GameWorld.addScore(250);

        // the first food used leaves one: the level goes on
        GameWorld.rebuild();
        assertTrue(ends.isEmpty());
        // The second rebuild uses up the last food and ends the level. The third finds no food
        // left and must not end it again, so ends holds a single entry.
        GameWorld.rebuild();
        GameWorld.rebuild();
        assertEquals("SCORE 250  FOOD 0", scoreLine().labelText);
        assertEquals(Arrays.asList(250), ends);
    }
}
