/*
 * Runs the shipped level headlessly with its people and animals. The constructor steps
 * HeadlessGame frames until the game pauses, and play() then drives frames by hand. Each frame
 * moves sessionStart back by its length and calls onInit, tick, processEffects and the four update
 * lists in a fixed order. Riders are found by name in GameWorld.actors. hit() imitates a body
 * meeting a rider's face, with a contact point 0.3 in front. The assertions check score, state
 * numbers, camera target, bird paths and route end points, all read from static GameWorld and
 * World fields.
 */
package com.solravel.grumpygranny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.HeadlessGame;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

import org.junit.Test;

/** The people and animals of the shipped level walk their routes and react to hits. */
public class PeopleTest {

    /**
     * JUnit creates a new instance for each test method, so each test starts its own HeadlessGame
     * here.
     */
    HeadlessGame game = HeadlessGame.start();

    /** The shipped level, loaded as the start loads it. */
    public PeopleTest() {
        // The loop runs at most 1000 frames; if the load never pauses, the assertion below fails
        // in the constructor, before any test body runs.
        for (int frames = 0; !game.isPaused() && frames < 1000; frames++) {
            game.frame(3000);
        }
        assertTrue(game.isPaused());
    }

    /** Frames of play, each ms of game time long. */
    void play(int frames, long ms) {
        for (int i = 0; i < frames; i++) {
            // Moving sessionStart back by ms makes each frame count that much game time; the
            // chocolate kid test relies on this with frames of 5001 and 6001 ms.
            game.world.sessionStart -= ms;
            game.onInit();
            game.world.tick();
            game.world.processEffects();
            // The update lists run after tick and the effects, in the order A, C, D, B.
            game.world.updateListA();
            game.world.updateListC();
            game.world.updateListD();
            game.world.updateListB();
        }
    }

    /**
     * Null slots in GameWorld.actors are skipped; a name that is not found throws AssertionError
     * carrying that name.
     */
    static RouteRider rider(String name) {
        for (RouteRider rider : GameWorld.actors) {
            if (rider != null && rider.name.equals(name)) {
                return rider;
            }
        }
        throw new AssertionError(name);
    }

    /** What a body that meets a rider's face does (MobileBody.attachTo): the face's index, then the hit. */
    static void hit(RouteRider rider, Firework food) {
        rider.parentIndex = 0;
        // The contact point is 0.3 in front of the rider on z; the bird dropping test checks that
        // the dropping lands at exactly that z.
        rider.onHitBy(food, food.mesh, new Vector32(rider.position.x, rider.position.y, rider.position.z + 0.3f));
    }

    @Test
    public void aRiderWalksItsRouteAndAHitSendsItRunningToTheEndOfItsEscapeScoredOnce() {
        RouteRider man = rider("oldman");
        assertTrue(man instanceof OldMan);
        float startX = man.position.x;
        // 60 frames of 16 ms, about 0.96 s, move him along x while z stays at -9.5.
        play(60, 16);
        assertNotEquals(startX, man.position.x, 0.1f);
        assertEquals(-9.5f, man.position.z, 0.001f);

        Firework food = GameWorld.fireworks[0];
        int score = GameWorld.score;
        float faceU = man.model.uvs[0];
        hit(man, food);
        // The second hit adds no more score: the check expects food.scaleX to be added once.
        hit(man, food);
        assertEquals(score + (int) food.scaleX, GameWorld.score);
        assertEquals(9, man.state);
        assertSame(man, GameWorld.focusRider);
        // the struck face shows the other half of the texture: the food's offset 0.5 and the knock offset
        assertEquals(faceU + 0.5f + man.knockX, man.model.uvs[0], 0.001f);

        // playAnimation returns the node the escape route is checked against after 600 frames (9.6
        // s), within 0.2.
        TreeNode end = World.playAnimation(man.startAnimIndex, "oldmanpath");
        play(600, 16);
        assertTrue(man.finished);
        assertEquals(0, (float) Math.sqrt(Vector32.distanceSquared(end.position, man.position)), 0.2f);
    }

    @Test
    public void aPersonHitHoldsTheCameraUntilTheNextFoodComesThenTheViewStaysTheLevels() {
        RouteRider man = rider("oldman");
        Firework tomato = GameWorld.activeRider;
        // thrown from just before him at his face
        tomato.position.set(man.position.x, man.position.y + 0.2f, man.position.z + 1);
        tomato.velocity2.set(0, 1, -15);
        tomato.launch();
        boolean held = false;
        for (int i = 0; i < 300 && GameWorld.activeRider == tomato; i++) {
            play(1, 16);
            // held records whether the camera followed him in any frame while the tomato was still
            // the active rider.
            held |= World.getTarget() == man;
        }
        assertTrue(held);
        assertTrue(GameWorld.activeRider instanceof EggThrow);
        // the hit's hold (2 s) runs out after the egg has come: the camera stays free to take it
        play(200, 16);
        assertNull(World.getTarget());
        assertNull(GameWorld.focusRider);
    }

    @Test
    public void aSliceLyingOnTheGroundAgainstTheKidHitsHimOnceAndComesToRestWhenHeHasRunOff() {
        RouteRider kid = rider("phonekid");
        // the melon's right slice as WatermelonSplash makes it, put down on the ground at the kid
        GuardedActor template = (GuardedActor) World.findComponent("watermelonright");
        // The slice is built from the "watermelonright" template, and then type, stuck and
        // position are set as WatermelonSplash sets them.
        Firework slice = template.createChild(template.position, 1);
        slice.type = 5;
        slice.stuck = false;
        // It lies 0.3 to the kid's right at y -2.9, already touching him.
        slice.placeAt(kid.position.x + 0.3f, -2.9f, kid.position.z);
        slice.onPause();
        int score = GameWorld.score;
        play(1, 16);
        assertTrue(GameWorld.score > score);
        // it goes on touching both: each contact began once
        score = GameWorld.score;
        play(20, 16);
        // Twenty more frames of touching add nothing, so only the start of a contact scores.
        assertEquals(score, GameWorld.score);
        // hit once, he runs off on his escape; on the ground alone the slice is still, and stopped
        play(60, 16);
        assertTrue(kid.position.z < -10);
        assertTrue(slice.isActive2());
    }

    @Test
    public void aRiderHidesUnderItsCloudAndComesBackUnlessHitThenWaitsOnItsHideRouteUntilTheRestart() {
        RouteRider man = rider("servergranny");
        play(10, 16);
        Vector32 spot = new Vector32(man.position.x, man.position.y, man.position.z);
        // launch puts the granny in state 7 and sinks her to y -50, with her cloud shown at her
        // spot; advanceState brings her back in state 1 and hides the cloud.
        man.launch();
        assertEquals(7, man.state);
        assertEquals(-50, man.position.y, 0.001f);
        assertTrue(man.cloud.visible);
        assertEquals(spot.x, man.cloud.position.x, 0.001f);
        man.advanceState();
        assertEquals(1, man.state);
        assertFalse(man.cloud.visible);
        assertEquals(spot.x, man.position.x, 0.001f);

        // the ServerGranny takes every hit as the player's, scored as the level values the player
        // (its weight); sent flying, it ends its flight at its first hide route when the input is
        // locked (RouteRider.onIndexChanged)
        int score = GameWorld.score;
        hit(man, GameWorld.fireworks[0]);
        // The hit adds 100, the weight the level gives the player.
        assertEquals(score + 100, GameWorld.score);
        assertEquals(9, man.state);
        int hits = GameWorld.totalHits;
        // Input stays locked only around the onIndexChanged call, which sends her to state 8 at
        // serverhidepath0 and counts one more total hit.
        World.setInputLocked(true);
        man.onIndexChanged(man.startAnimIndex);
        World.setInputLocked(false);
        assertEquals(8, man.state);
        assertEquals(hits + 1, GameWorld.totalHits);
        TreeNode hide = World.findPageByName("serverhidepath0");
        assertEquals(0, (float) Math.sqrt(Vector32.distanceSquared(hide.position, man.position)), 0.001f);

        man.restart();
        assertEquals(1, man.state);
        assertEquals(0, man.getSpeed(), 0);
        // After restart she stands still in state 1 at x 6.5 - 0.7 = 5.8.
        assertEquals(6.5f - 0.7f, man.position.x, 0.001f);
    }

    @Test
    public void theAnimalsAndTheCrierReactWhereTheyAreHit() {
        // the rats come first: every rat wears the first one's mesh
        assertSame(rider("rat"), GameWorld.actors[0]);
        assertSame(rider("rat").model, rider("rat2").model);
        Cat cat = (Cat) rider("cat");
        int bonus = GameWorld.bonusHits, score = GameWorld.score;
        // Hitting the cat disables it, counts one bonus hit and adds 200.
        hit(cat, GameWorld.fireworks[0]);
        assertFalse(cat.enabled);
        assertEquals(bonus + 1, GameWorld.bonusHits);
        assertEquals(score + 200, GameWorld.score);

        // a crier scores nothing: it cries (its tears need GL) and shakes the camera, frame by
        // frame to one side and the other, a little less each time, until it is back
        Crier crier = (Crier) rider("crier");
        score = GameWorld.score;
        float cameraX = World.getCameraX();
        hit(crier, GameWorld.fireworks[0]);
        play(1, 16);
        // One frame after the hit the camera is 0.5 to one side; the next frame it is more than
        // 0.4 to the other; after 100 more frames (1.6 s) it is back where it started, and the
        // score is unchanged.
        assertEquals(cameraX + 0.5f, World.getCameraX(), 0.001f);
        play(1, 16);
        assertTrue(World.getCameraX() < cameraX - 0.4f);
        play(100, 16);
        assertEquals(cameraX, World.getCameraX(), 0.001f);
        assertEquals(score, GameWorld.score);
    }

    @Test
    public void aHitShopGrannyRunsIntoTheShopAndSetsHerPartnerWaiting() {
        ShopBlondGranny granny = (ShopBlondGranny) rider("shopblond");
        ShopBlondGranny partner = (ShopBlondGranny) rider("shopblond2");
        assertSame(partner, GameWorld.shopBlond);
        // The hit granny moves to state2 9, and her partner, GameWorld.shopBlond, moves to state2
        // 11 with nextPath set to her current path.
        hit(granny, GameWorld.fireworks[0]);
        assertEquals(9, granny.state2);
        assertEquals(11, partner.state2);
        assertSame(partner.nextPath, partner.path);

        // 900 frames (14.4 s) bring her to the end of "shopblondgirlpath", behind the shop door on
        // z.
        play(900, 16);
        TreeNode inside = World.playAnimation(granny.startAnimIndex, "shopblondgirlpath");
        assertEquals(0, (float) Math.sqrt(Vector32.distanceSquared(inside.position, granny.position)), 0.2f);
        assertTrue(granny.position.z < World.findComponent("shopdoor").position.z);
    }

    @Test
    public void theChocolateKidStopsAtTheChocolaterieWantingChocolateThenWalksOn() {
        ChocolateKid kid = (ChocolateKid) rider("chocolatekid");
        // After one 5001 ms frame the kid stands in state 2 with no path; a further 6001 ms frame,
        // 11002 ms in all, puts him back on "kidpath" in state 1.
        play(1, 5001);
        assertEquals(2, kid.kidState);
        assertEquals(null, kid.path);
        play(1, 6001);
        assertEquals(1, kid.kidState);
        assertSame(World.findPageByName("kidpath"), kid.path);
    }

    @Test
    public void theBirdHitThreeTimesFliesOffWithTheFoodInPlayAndTheNextFoodComes() {
        RouteRider bird = rider("bird");
        Firework tomato = GameWorld.fireworks[0];
        // hit while the camera follows nothing
        World.setTarget(null);
        for (int i = 0; i < 3; i++) {
            // Each of the three hits uses a different food from GameWorld.fireworks.
            hit(bird, GameWorld.fireworks[i]);
        }
        for (int i = 0; i < 400 && GameWorld.activeRider == tomato; i++) {
            play(1, 16);
        }
        // The tomato is carried and hidden, the egg becomes the active food, and three foods
        // remain.
        assertTrue(tomato.carried && tomato.hidden);
        assertTrue(GameWorld.activeRider instanceof EggThrow);
        assertEquals(3, GameWorld.fireworksLeft);
        // and flies up with it
        for (int i = 0; i < 600 && bird.position.y < 3; i++) {
            play(1, 16);
        }
        assertTrue(bird.position.y >= 3);
        // Once the bird has flown up to y 3, the tomato is within 1 of it.
        assertEquals(0, (float) Math.sqrt(Vector32.distanceSquared(bird.position, tomato.position)), 1);
    }

    @Test
    public void theBirdLetsItsDroppingFallWhereItIsHitIgnoresItAndFliesOffAtTheFourthHit() {
        RouteRider bird = rider("bird");
        BirdDropping dropping = (BirdDropping) World.findComponent("birdshitfall");
        World.setTarget(GameWorld.fireworks[0]);
        int score = GameWorld.score;
        hit(bird, GameWorld.fireworks[0]);
        // The dropping falls from the hit point's z, the bird's z + 0.3, is stuck, and takes the
        // camera.
        assertEquals(bird.position.z + 0.3f, dropping.position.z, 0.001f);
        assertTrue(dropping.stuck);
        assertSame(dropping, World.getTarget());
        assertEquals(score + (int) GameWorld.fireworks[0].scaleX, GameWorld.score);
        // The dropping's own hit on the bird is ignored, and the bird's speed stays at 1.
        bird.onHitBy(dropping, dropping.mesh, dropping.position);
        assertEquals(1, bird.getSpeed(), 0);

        // The second hit moves the bird onto "birdpath2"; the fourth adds a 5000 bonus on top of
        // the food's scaleX and moves it onto "birdpath11".
        hit(bird, GameWorld.fireworks[1]);
        assertSame(World.findPageByName("birdpath2"), bird.path);
        hit(bird, GameWorld.fireworks[2]);
        score = GameWorld.score;
        hit(bird, GameWorld.fireworks[3]);
        assertEquals(score + 5000 + (int) GameWorld.fireworks[3].scaleX, GameWorld.score);
        assertSame(World.findPageByName("birdpath11"), bird.path);
        // flown off, a later hit earns no second bonus
        score = GameWorld.score;
        // After the fourth hit the bird has flown off, so a fifth hit adds only the food's scaleX
        // and no second bonus.
        hit(bird, GameWorld.fireworks[0]);
        assertEquals(score + (int) GameWorld.fireworks[0].scaleX, GameWorld.score);
    }

    @Test
    public void theFifthHitOnTheRatsEarnsTheirBonus() {
        RouteRider rat = rider("rat");
        // The rat is restarted before its five hits.
        rat.restart();
        int score = GameWorld.score;
        for (int i = 0; i < 5; i++) {
            hit(rat, GameWorld.fireworks[0]);
        }
        // Five hits of 200 each plus the 8000 bonus come to 9000.
        assertEquals(score + 5 * 200 + 8000, GameWorld.score);
    }

    @Test
    public void thePhoneKnockedAwayAtTheThirdHitStillScoresTheNext() {
        BusinessMan man = GameWorld.businessMan;
        int score = 0;
        for (int i = 0; i < 4; i++) {
            // The score is taken before each hit, so the check covers only the fourth hit, which
            // comes after the phone is knocked away at the third.
            score = GameWorld.score;
            // Each hit lands on a new Vector32 built from the phone's position.
            man.onHitBy(GameWorld.fireworks[i], GameWorld.fireworks[i].mesh, new Vector32(BusinessMan.phone.position));
        }
        assertTrue(GameWorld.score >= score + 500);
    }

    @Test
    public void aHitPartnerAtTheShopFrontFleesToo() {
        // Each partner is hit directly: shopBlond's state2 becomes 9, and shopBrown's state3
        // becomes 9.
        hit(GameWorld.shopBlond, GameWorld.fireworks[0]);
        assertEquals(9, GameWorld.shopBlond.state2);
        hit(GameWorld.shopBrown, GameWorld.fireworks[0]);
        assertEquals(9, GameWorld.shopBrown.state3);
    }
}
