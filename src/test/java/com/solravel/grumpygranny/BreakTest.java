/*
 * Loads the shipped level with its food and breakables before every test, then hits breakables,
 * triggers and scripted scenery, either through real frames or by calling onHitBy and runCommands
 * directly. The score, hit counts and several switches are static on GameWorld, World and the
 * breakable classes, so loadTheShippedBreakables zeroes them first; otherwise one test's hits
 * would carry into the next. frames moves the session clock 16 ms before each
 * SimulationTest.frame, so timed behaviour sees time pass.
 */
package com.solravel.grumpygranny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.DataReader;
import com.solravel.engine.EngineFixture;
import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.SimulationTest;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

import org.junit.Before;
import org.junit.Test;

/**
 * Things that break and the scripted scenery, on the shipped scene, food and breakables
 * (ShippedLevels), loaded as the game loads a level: thrown food passes the trigger gate and breaks
 * what it hits; then the rules the things that break and the scripted scenery rest on.
 */
public class BreakTest {

    GameWorld game;
    World world;

    @Before
    public void loadTheShippedBreakables() throws Exception {
        GameWorld.score = 0;
        GameWorld.levelNumber = 1;
        World.selectionIndex = 0;
        SmashTomato.resetStatics();
        BreakableItem.resetHitCount();
        GlassWindow.resetStatics();
        CloudSwitcher.resetPaths();
        EventTrigger.resetStatics();
        game = ShippedLevels.load(ShippedLevels::food, ShippedLevels::breakables);
        world = game.world;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Putting the session start 16 ms back makes each frame see about 16 ms pass.
            world.sessionStart -= 16;
            SimulationTest.frame(world);
        }
    }

    /** What a thrown body hands to what it hits: a mesh of its own. */
    static Mesh meshOf(MobileBody body) {
        Mesh mesh = new Mesh(0);
        mesh.owner = body;
        return mesh;
    }

    /** A food of the kind (Firework's type: its hit score), moving along +x. */
    static Firework food(int type) {
        Firework food = new Firework(type);
        food.initialVelocity.set(3, 0, 0);
        return food;
    }

    @Test
    public void theThrownFoodPassesTheGateAndBreaksTheWindowItHitsOnce() {
        Entity window = (Entity) World.findComponent("window");
        Vehicle pane = World.findComponent("windowdefined"), flag = World.findComponent("flag");
        Vector32 stood = new Vector32(window.position.x, window.position.y, window.position.z);
        Firework tomato = GameWorld.activeRider;
        // let go in front of the gate, towards the window
        tomato.position.set(stood.x, stood.y + 0.2f, stood.z + 2.5f);
        tomato.velocity2.set(0, 6, -25);
        tomato.launch();
        // Stops at the first frame that scores, and after 60 frames at most.
        for (int i = 0; i < 60 && GameWorld.score == 0; i++) {
            frames(1);
        }

        // the gate ran its commands: a chime (each play counts 250), the flag up, its burst
        assertEquals(250, World.selectionIndex);
        assertEquals(-9, flag.position.z, 1e-3f);
        assertTrue(GameWorld.eventFlag);
        // the tomato's hit score, the window out of play, its pane bursting where it stood
        assertEquals(150, GameWorld.score);
        assertFalse(window.enabled);
        // x at 3e8 is how an object is put out of play, far outside the scene.
        assertEquals(3e8f, window.position.x, 0);
        assertEquals(stood.x, pane.position.x, 0);
        ParticleEmitter pieces = World.findTrigger("explodewindow");
        assertTrue(pieces.isActive());
        assertSame(pane, pieces.hostEntity);
        assertTrue(GameWorld.hudFlash.isRunning());

        frames(60);
        // Sixty more frames leave the score at 150, so the window is not hit again.
        assertEquals(150, GameWorld.score);
    }

    @Test
    public void theBrokenCopyTakesTheItemsPlaceScoredByWeightAndARestartPutsThemBack() {
        BreakableItem card = (BreakableItem) World.findComponent("menucard");
        Vector32 stood = new Vector32(card.position.x, card.position.y, card.position.z);
        Vehicle broken = card.brokenItem;
        // The broken copy waits out of play until the hit.
        assertEquals(3e8f, broken.position.x, 0);
        Firework tomato = food(1);

        card.onHitBy(tomato, meshOf(tomato), stood);
        assertEquals(stood.x, broken.position.x, 0);
        assertEquals(stood.z, broken.position.z, 0);
        assertEquals(3e8f, card.position.y, 0);
        // a weightless item scores 100, another its weight rounded
        assertEquals(100, GameWorld.score);
        card.weight = 12.6f;
        card.onHitBy(tomato, meshOf(tomato), stood);
        // 12.6 rounds to 13, and 100 + 13 = 113.
        assertEquals(113, GameWorld.score);

        // restart sends the broken copy back out of play, puts the card back in its place and
        // zeroes the shared hit count.
        card.restart();
        assertEquals(3e8f, broken.position.x, 0);
        assertEquals(stood.y, card.position.y, 0);
        assertEquals(0, BreakableItem.hitCount);
    }

    @Test
    public void aBurstingItemFliesApartAlongTheHitAndScoresTheHittersScoreByWeight() {
        BreakableItem2 vase = (BreakableItem2) World.findComponent("vase");
        Firework tomato = food(1);
        vase.onHitBy(tomato, meshOf(tomato), vase.position);

        // one piece per triangle of the vase, sent along the throw, flattened and raised by 2
        ParticleEmitter pieces = World.findTrigger("explodeitem32part");
        assertTrue(pieces.isActive());
        assertSame(vase, pieces.hostEntity);
        // Nine floats, three corners of three coordinates each, make one triangle.
        assertEquals(vase.positions.length / 9, pieces.particles.size());
        assertEquals(2, pieces.direction.y / pieces.direction.x, 1e-4f);
        assertEquals(0, pieces.direction.z, 1e-4f);
        assertEquals(150, GameWorld.score);
        // weight 250 multiplies by 3; weight 40 rounds to nothing
        vase.weight = 250;
        vase.onHitBy(tomato, meshOf(tomato), vase.position);
        // 150 × 3 = 450 more, 600 in all.
        assertEquals(600, GameWorld.score);
        vase.weight = 40;
        vase.onHitBy(tomato, meshOf(tomato), vase.position);
        assertEquals(600, GameWorld.score);

        vase.restart();
        assertFalse(pieces.isActive());
    }

    @Test
    public void anEggDoesNotBreakAWindowButItsSplatGoesWhenTheWindowBreaks() {
        GlassWindow window = (GlassWindow) World.findComponent("window");
        EggThrow egg = new EggThrow(GameWorld.ID_EGG);
        egg.egg = new ChildNode(GameWorld.ID_CHILD_NODE);
        egg.egg.position.set(window.position);
        // The egg counts as a hit, so hitCount becomes 1, but it leaves the window whole and
        // scores nothing.
        window.onHitBy(egg, meshOf(egg), window.position);
        assertTrue(window.enabled);
        assertEquals(0, GameWorld.score);
        assertEquals(1, GlassWindow.hitCount);

        Firework tomato = food(1);
        window.onHitBy(tomato, meshOf(tomato), window.position);
        // The splat was placed on the window, and it goes out of play when the tomato breaks the
        // window.
        assertEquals(3e8f, egg.egg.position.x, 0);
    }

    @Test
    public void aWineGlassBurstsAndItsLiquidSplashes() {
        WineGlass glass = (WineGlass) World.findComponent("wine");
        Vehicle liquid = World.findComponent("wineliquid");
        Firework tomato = food(1);
        glass.onHitBy(tomato, meshOf(tomato), glass.position);

        assertFalse(glass.enabled);
        assertTrue(glass.explodeEffect.isActive());
        assertSame(glass, glass.explodeEffect.hostEntity);
        // the liquid leaves, and splashes from the glass (the effect "camerarig")
        assertEquals(3e8f, liquid.position.x, 0);
        assertTrue(GameWorld.cameraRig.isActive());
        assertSame(glass, GameWorld.cameraRig.owner);
        // 150 is the type 1 food's hit score, as with the window.
        assertEquals(150, GameWorld.score);
        // type 50 also plays the splash
        assertTrue(com.solravel.render.SkinnedMesh.soundCache.containsKey("splash"));
    }

    @Test
    public void partsReactOncePerThrownBodyAndThoseScheduledComeBackWhenDue() {
        PartObject bush = (PartObject) World.findComponent("bush");
        Firework tomato = food(1), egg = food(3);
        bush.onHitBy(tomato, meshOf(tomato), bush.position);
        assertTrue(bush.effectOne.isActive());
        // A second hit by the same tomato adds nothing; the egg is a different body, so its hit
        // scores 100 again.
        bush.onHitBy(tomato, meshOf(tomato), bush.position);
        assertEquals(100, GameWorld.score);
        bush.onHitBy(egg, meshOf(egg), bush.position);
        assertEquals(200, GameWorld.score);

        // the star: out of play with its two bursts, a bonus of 1 and 20 % more speed on stage 13 only
        PartObject star = (PartObject) World.findComponent("star");
        star.onHitBy(tomato, meshOf(tomato), star.position);
        assertFalse(star.enabled);
        assertEquals(3e8f, star.position.x, 0);
        assertTrue(star.effectOne.isActive() && star.effectTwo.isActive());
        // On stage 1 the star scores nothing.
        assertEquals(200, GameWorld.score);
        GameWorld.levelNumber = 13;
        GameWorld.activeRider.velocity.set(5, 0, 0);
        star.onHitBy(egg, meshOf(egg), star.position);
        // 5 × 1.2 = 6.
        assertEquals(6, GameWorld.activeRider.velocity.x, 1e-4f);
        assertEquals(201, GameWorld.score);

        // the pump comes back to its place 2 s after a hit, not before
        PartObject pump = (PartObject) World.findComponent("pump");
        float y = pump.position.y;
        pump.onHitBy(tomato, meshOf(tomato), pump.position);
        assertTrue(pump.effectOne.isActive());
        pump.position.y = 5;
        // 1900 ms after the hit the timer has not fired; at 2100 ms it has, and the pump is back
        // at its y.
        World.elapsedTime += 1900;
        GameWorld.runTimers();
        assertEquals(5, pump.position.y, 0);
        World.elapsedTime += 200;
        GameWorld.runTimers();
        assertEquals(y, pump.position.y, 0);
        // The pump's hit added 100: 201 + 100 = 301.
        assertEquals(301, GameWorld.score);

        // a crack: the second one lets the food through and scores 1000 more
        PartObject plank = EngineFixture.box((PartObject) game.createUnit(2014), "plank", 0, 0, 0, 1);
        plank.syncTransform();
        plank.onHitBy(tomato, meshOf(tomato), plank.position);
        assertTrue(plank.collidable);
        plank.onHitBy(egg, meshOf(egg), plank.position);
        assertFalse(plank.collidable);
        // 301 + 1200 = 1501 over the two plank hits, the 1000 included.
        assertEquals(1501, GameWorld.score);

        // a tent part goes up 50 at a hit and back down at the next, its two tents swapping places
        PartObject tent = EngineFixture.box((PartObject) game.createUnit(2010), "tent", 0, 0, 0, 1);
        tent.syncTransform();
        tent.tentOpen = new Vehicle(0);
        tent.tentClosed = new Vehicle(0);
        // Only tentClosed starts away from 0, at x 1, so each swap shows as that 1 moving from one
        // tent to the other.
        tent.tentClosed.position.x = 1;
        tent.onHitBy(tomato, meshOf(tomato), tent.position);
        assertEquals(50, tent.position.y, 0);
        assertEquals(1, tent.tentOpen.position.x, 0);
        tent.onHitBy(egg, meshOf(egg), tent.position);
        assertEquals(0, tent.position.y, 0);
        assertEquals(1, tent.tentClosed.position.x, 0);
    }

    @Test
    public void aFoodItemHitByAnotherBodyReactsToTheFoodAgainAfterARestart() {
        ThrowableFoodItem plate = EngineFixture.box((ThrowableFoodItem) game.createUnit(74), "plate", 0, 0, 0, 1);
        plate.syncTransform();
        MobileBody other = new MobileBody(0);
        // A hit by a body that is not food, followed by restart, must leave the plate able to
        // react to food again.
        plate.onHitBy(other, meshOf(other), plate.position);
        plate.restart();
        int score = GameWorld.score;
        Firework tomato = food(1);
        plate.onHitBy(tomato, meshOf(tomato), plate.position);
        // The tomato adds its own scaleX, cast to int.
        assertEquals(score + (int) tomato.scaleX, GameWorld.score);
    }

    @Test
    public void aTriggerActsForTheFoodInPlayOnlyAndRepeatsOnlyWhatItsCodeLets() {
        Firework food = GameWorld.activeRider, other = food(2);
        Mesh speedGate = game.createTile(1465), slowGate = game.createTile(1437), step = game.createTile(1432);
        // triggers are meshes the food passes (state 1)
        speedGate.state = slowGate.state = step.state = 1;
        food.velocity.set(3, 0, 1);
        // Run for a body other than the food in play, the gate leaves the food's velocity at 3.
        speedGate.runCommands(food.position, meshOf(other), other);
        assertEquals(3, food.velocity.x, 0);
        speedGate.runCommands(food.position, meshOf(food), food);
        speedGate.runCommands(food.position, meshOf(food), food);
        assertEquals(6, food.velocity.x, 0);
        // Two passes by the food take velocity.x from 3 to 6 and set pendingVelocity.z to 2.
        assertEquals(2, food.pendingVelocity.z, 0);

        slowGate.runCommands(food.position, meshOf(food), food);
        assertEquals(8, GameWorld.eventPhase);
        GameWorld.eventPhase = 0;
        slowGate.runCommands(food.position, meshOf(food), food);
        // The slow gate acts only once: after eventPhase is reset, a second pass leaves it at 0.
        assertEquals(0, GameWorld.eventPhase);
        step.runCommands(food.position, meshOf(food), food);
        GameWorld.eventPhase = 0;
        step.runCommands(food.position, meshOf(food), food);
        // The step does act again after the reset, setting eventPhase to 3.
        assertEquals(3, GameWorld.eventPhase);

        // the gate's own commands wait while a camera path plays
        Vehicle flag = World.findComponent("flag");
        Mesh gate = (Mesh) DataReader.find(World.objectsB, "gate");
        // Any non-null activeAnimation counts as a camera path playing.
        World.activeAnimation = new com.solravel.engine.TreeNode();
        gate.runCommands(food.position, meshOf(food), food);
        assertEquals(-50, flag.position.y, 0);
        World.activeAnimation = null;
        gate.runCommands(food.position, meshOf(food), food);
        assertEquals(-1.4f, flag.position.y, 1e-4f);
    }

    @Test
    public void theCloudsTakeTurnsOneAtMostMovesInAFrameAndEachMovesInItsTurn() {
        Vehicle[] clouds = {World.findComponent("cloud0"), World.findComponent("cloud1"), World.findComponent("cloud2")};
        boolean[] movedOnce = new boolean[3];
        // Nine frames are enough for each of the three clouds to get its turn.
        for (int frame = 0; frame < 9; frame++) {
            float[] before = new float[3];
            for (int i = 0; i < 3; i++) {
                before[i] = clouds[i].position.x;
            }
            frames(1);
            int moved = 0;
            for (int i = 0; i < 3; i++) {
                if (clouds[i].position.x != before[i]) {
                    moved++;
                    movedOnce[i] = true;
                }
            }
            assertTrue(moved <= 1);
        }
        assertTrue(movedOnce[0] && movedOnce[1] && movedOnce[2]);
    }

    @Test
    public void theCartWaitsAtItsStopThenDrivesOn() {
        Vehicle cart = World.findComponent("cart");
        cart.position.x = -1.5f;
        // the wait begins as the cart enters its stop's box: its start is taken from the clock
        for (int i = 0; i < 2000 && cart.lastTimeMs == 0; i++) {
            frames(1);
        }
        float x = cart.position.x;
        frames(5);
        // Five frames later the cart still has not moved.
        assertEquals(x, cart.position.x, 0);
        // once more than its 2 s have passed, it drives on
        cart.lastTimeMs -= 2001;
        frames(5);
        assertNotEquals(x, cart.position.x, 1e-3f);
    }
}
