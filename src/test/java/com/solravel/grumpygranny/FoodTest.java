/*
 * Exercises the food-throwing game end to end through the game's own input and frame calls. Before
 * each test, the static spawn list and the per-food effect statics are reset, and then the shipped
 * food level is loaded again. Screen points are found by scanning the pick ray, and the food is
 * pressed, dragged and released there. Frames are stepped by moving the session start back 16 ms
 * each time. The assertions read static state shared on GameWorld and World: the active rider, the
 * picked body, the camera target, the score and the food left. Each GameWorld.rebuild call moves
 * play on to the next food, as the casts to EggThrow and OnionFirework show.
 */
package com.solravel.grumpygranny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.MobileBody;
import com.solravel.engine.Particle;
import com.solravel.engine.ServerSync;
import com.solravel.engine.SimulationTest;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

import org.junit.Before;
import org.junit.Test;

/**
 * Touch play, the thrown food and its effects, on the shipped ground and food (ShippedLevels.scene
 * and food), loaded as the game loads a level: the player presses on the food in the row before the
 * camera, draws it and lets go; it flies, meets the ground, splashes, and the next food comes.
 */
public class FoodTest {

    GameWorld game;
    World world;

    /**
     * Static fields outlive each test instance, so the spawn list and the effect statics are
     * cleared first; without this, the previous test's spawns and effects would carry into this
     * load.
     */
    @Before
    public void loadTheShippedFood() throws Exception {
        GameWorld.spawnList = new com.solravel.engine.SortableList();
        SmashTomato.resetStatics();
        EggThrow.resetStatics();
        WatermelonSplash.resetStatics();
        game = ShippedLevels.load(ShippedLevels::food);
        world = game.world;
    }

    /** One frame of the running game, 16 ms after the last. */
    void frame() {
        // Moving sessionStart back by 16 lets the game see 16 ms more elapsed time when
        // SimulationTest.frame runs, with no real waiting.
        world.sessionStart -= 16;
        SimulationTest.frame(world);
    }

    /** The middle of the screen points where the pick ray finds the body. */
    int[] screenPointOf(MobileBody body) {
        // The box starts inverted, so the first pick that finds the body sets all four bounds; if
        // the body is never found, the result is (1280+0)/2, (720+0)/2 = (640, 360).
        int x0 = 1280, x1 = 0, y0 = 720, y1 = 0;
        // Only the lower half of a 1280x720 screen is scanned, every 6 pixels: 214 columns by 60
        // rows, so 12840 beginFrame picks, each of which leaves its pick in World.pickedMovable.
        for (int y = 360; y < 720; y += 6) {
            for (int x = 0; x < 1280; x += 6) {
                world.beginFrame(x, y, 1.0f);
                if (World.pickedMovable == body) {
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
            }
        }
        // The centre of the bounding box, using integer division.
        return new int[] {(x0 + x1) / 2, (y0 + y1) / 2};
    }

    /** The mouse takes the food in play, draws it by (dx, dy) pixels in ten steps and lets go. */
    Firework throwFood(int dx, int dy) {
        // The food is read before the press and returned, so the caller keeps hold of it after the
        // next food becomes the active rider.
        Firework food = GameWorld.activeRider;
        int[] at = screenPointOf(food);
        game.touchDown(at[0], at[1], 0, 0);
        // Step 10 lands on at + (dx, dy), the same point as the release; for dy -120 the drags go
        // 12, 24 and so on up to 120 pixels up.
        for (int step = 1; step <= 10; step++) {
            game.touchDragged(at[0] + dx * step / 10, at[1] + dy * step / 10, 0);
        }
        game.touchUp(at[0] + dx, at[1] + dy, 0, 0);
        return food;
    }

    @Test
    public void aPressTakesTheFoodADragAimsItAndTheReleaseThrowsIt() {
        Firework tomato = GameWorld.activeRider;
        int[] at = screenPointOf(tomato);
        // a press beside the food holds nothing
        game.touchDown(at[0], 100, 0, 0);
        assertNull(World.pickedMovable);

        game.touchDown(at[0], at[1], 0, 0);
        assertSame(tomato, World.pickedMovable);
        // Holding the food marks it flying; the release clears this again.
        assertTrue(tomato.flying);
        // drawn straight up, it is aimed straight: only the drag counts, not where the press took it
        game.touchDragged(at[0], at[1] - 150, 0);
        assertEquals(0, tomato.velocity2.x, 1e-3f);
        game.touchDragged(at[0] + 40, at[1] - 150, 0);
        // drawn up and right since it was taken: it is to fly up, away and right, 45 times as
        // fast as drawn (THROW_STRENGTH 100 x the tomato's drag2 0.45)
        Vector32 drawn = tomato.position.subtract(GameWorld.heldAt);
        assertTrue(drawn.x > 0 && drawn.y > 0.5f);
        assertEquals(45 * drawn.x, tomato.velocity2.x, 1e-3f);
        assertEquals(45 * drawn.y, tomato.velocity2.y, 1e-3f);
        // An upward draw also sends the food away along negative z: drawn (0.2, 1.0) gives
        // velocity2 (9, 45, -45).
        assertEquals(-45 * drawn.y, tomato.velocity2.z, 1e-3f);

        game.touchUp(at[0] + 40, at[1] - 150, 0, 0);
        assertNull(World.pickedMovable);
        assertFalse(tomato.flying);
        assertFalse(tomato.stuck);
        assertEquals(tomato.velocity2.y, tomato.velocity.y, 1e-3f);
        // The thrown food joins updateListD, which each frame steps.
        assertTrue(World.updateListD.contains(tomato));
        // once thrown it is not taken again
        game.touchDown(at[0], at[1] - 150, 0, 0);
        assertNull(World.pickedMovable);
    }

    @Test
    public void theTomatoFliesMeetsTheGroundSplashesAndTheNextFoodComes() {
        SmashTomato tomato = (SmashTomato) throwFood(0, -120);
        float start = tomato.position.y, highest = start;
        int frames = 0;
        // The loop is capped at 300 frames (4.8 s), so a tomato that never ignites ends the loop
        // and fails the later checks; the same counter goes on in the second loop, up to 500.
        while (!tomato.ignited && frames++ < 300) {
            frame();
            highest = Math.max(highest, tomato.position.y);
        }
        // it rose, then fell onto the ground (top at y -3), which stopped it
        assertTrue(highest > start + 1);
        // Once it splashes, the thrown body is moved to x 3e8, while its splat ChildNode lies at
        // the hit.
        assertEquals(3e8f, tomato.position.x, 0);
        ChildNode splat = tomato.tomato;
        assertEquals(-3, splat.position.y, 0.1f);
        assertTrue(splat.position.z < -6);
        assertSame(splat, World.getTarget());
        assertSame(World.findComponent("smashtomatogroup"), splat.owner);
        // the splash: the tomato's own effect, copied from "tomatopart", bursts at the splat
        assertTrue(SmashTomato.tomatoPart.isActive());
        // The first particle of the copied effect is checked against the splat's z, within 0.5.
        Particle drop = (Particle) SmashTomato.tomatoPart.particles.elementAt(0);
        assertEquals(splat.position.z, drop.position.z, 0.5f);

        // Frames run until the active rider is no longer the tomato.
        while (GameWorld.activeRider == tomato && frames++ < 500) {
            frame();
        }
        // 1.5 s after it stopped (the level's effect 110) the egg is next and the view is the level's
        assertTrue(GameWorld.activeRider instanceof EggThrow);
        // Three foods are left after the tomato: egg, melon and onion.
        assertEquals(3, GameWorld.fireworksLeft);
        assertNull(World.getTarget());
        assertEquals(15, World.getCameraAngles().x, 1e-3f);
        // the splash has lived its life
        assertFalse(SmashTomato.tomatoPart.isActive());
    }

    @Test
    public void theEggBurstsAndTheMelonBreaksIntoTwoSlicesThatFlyApart() {
        // One rebuild passes over the tomato to the egg; the second rebuild below moves on to the
        // melon.
        GameWorld.rebuild();
        EggThrow egg = (EggThrow) throwFood(0, -60);
        for (int i = 0; i < 300 && !egg.ignited; i++) {
            frame();
        }
        assertEquals(-3, egg.egg.position.y, 0.1f);
        assertTrue(EggThrow.eggPart.isActive());

        GameWorld.rebuild();
        WatermelonSplash melon = (WatermelonSplash) throwFood(0, -60);
        for (int i = 0; i < 300 && !melon.ignited; i++) {
            frame();
        }
        Firework left = melon.leftSlice, right = melon.rightSlice;
        assertEquals(3e8f, melon.position.x, 0);
        assertTrue(WatermelonSplash.melonPart.isActive());
        assertSame(right, World.getTarget());
        // The gap is measured at the splash, then measured again after ten frames (160 ms).
        float apart = right.position.x - left.position.x;
        for (int i = 0; i < 10; i++) {
            frame();
        }
        // they leave the hit on either side and move further apart
        assertTrue(apart > 0);
        assertTrue(right.position.x - left.position.x > apart);
        // what a slice hits scores as the melon would
        int score = GameWorld.score;
        // A rider built with GameWorld.ID_RIDER registers the slice's hit, and the score grows by
        // 300.
        new RouteRider(GameWorld.ID_RIDER).registerHit(left);
        assertEquals(score + 300, GameWorld.score);
        // a slice that comes down touches the ground where it lies: the hit effect bursts there
        for (int i = 0; i < 300 && !GameWorld.hitEffect.isActive(); i++) {
            frame();
        }
        Particle spark = (Particle) GameWorld.hitEffect.particles.elementAt(0);
        assertEquals(-3, spark.position.y, 0.3f);
    }

    @Test
    public void theOnionComesToRestJoinsTheOnionGroupAndTheLastFoodEndsTheLevel() {
        GameWorld.serverSync = new ServerSync(game);
        // Three rebuilds pass over the tomato, the egg and the melon to the onion.
        for (int i = 0; i < 3; i++) {
            GameWorld.rebuild();
        }
        OnionFirework onion = (OnionFirework) throwFood(0, -60);
        int frames = 0;
        // 600 frames (9.6 s) are allowed, because the onion slides before it ignites.
        while (!onion.ignited && frames++ < 600) {
            frame();
        }
        // it slid on the ground until it was still, and lies on it as a part of the onion group
        assertEquals(-2.95f, onion.position.y, 0.1f);
        assertSame(World.findComponent("oniongroup"), onion.owner);
        assertEquals(2, onion.meshType);

        while (GameWorld.activeRider == onion && frames++ < 800) {
            frame();
        }
        // With the last food gone, no rider is active, firing is refused, and a press picks
        // nothing.
        assertNull(GameWorld.activeRider);
        assertFalse(GameWorld.canFire());
        game.touchDown(640, 600, 0, 0);
        assertNull(World.pickedMovable);
    }

    @Test
    public void aTomatoWhoseFirstContactMeetsNoBodySplashesWhereItIs() {
        SmashTomato tomato = (SmashTomato) GameWorld.activeRider;
        // A contact with a new Mesh(0) at (0, -3, -8) still splashes the tomato, and the spawn
        // target takes its z, -8, from the contact point.
        tomato.onSeparate(new com.solravel.engine.Mesh(0), new Vector32(0, -3, -8));
        assertEquals(3e8f, tomato.position.x, 0);
        assertEquals(-8, GameWorld.spawnTarget.position.z, 0);
    }

    @Test
    public void anEggThrownAtTheWindowSplatsOnItAndLeavesItWhole() throws Exception {
        // GlassWindow statics are reset so that hitCount counts only this egg's hit.
        GlassWindow.resetStatics();
        game = ShippedLevels.load(ShippedLevels::food, ShippedLevels::breakables);
        world = game.world;
        GameWorld.rebuild();
        EggThrow egg = (EggThrow) GameWorld.activeRider;
        GlassWindow window = (GlassWindow) World.findComponent("window");
        // The egg starts 0.2 above the window and 2.5 in front of it; at z speed -25 it covers the
        // 2.5 in about 0.1 s, roughly 6 frames, well inside the 60 allowed.
        egg.position.set(window.position.x, window.position.y + 0.2f, window.position.z + 2.5f);
        egg.velocity2.set(0, 6, -25);
        // launch is called directly, without any touch input.
        egg.launch();
        for (int i = 0; i < 60 && !egg.ignited; i++) {
            frame();
        }
        // the window knows the egg by its own collision mesh (Mesh.owner): hit, and still whole
        assertEquals(1, GlassWindow.hitCount);
        assertTrue(window.enabled);
    }
}
