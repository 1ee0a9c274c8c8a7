package com.solravel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.scene.Vehicle;
import com.solravel.grumpygranny.BreakableItem;
import com.solravel.grumpygranny.ChildNode;
import com.solravel.grumpygranny.Crier;
import com.solravel.grumpygranny.EggThrow;
import com.solravel.grumpygranny.EventTrigger;
import com.solravel.grumpygranny.GameWorld;
import com.solravel.grumpygranny.PartObject;
import com.solravel.grumpygranny.ShopBlondGranny;
import com.solravel.grumpygranny.SmashTomato;
import com.solravel.grumpygranny.ThrownObject;

import org.junit.Test;

/** Job 1: the start, from the loading scene to the level, as the program runs it (minus GL). */
public class StartTest {

    @Test
    public void theLoadingSceneShowsWhileTheLevelLoadsThenTheWholeSceneRuns() {
        HeadlessGame game = HeadlessGame.start();
        assertEquals("loadingpanel", ((Vehicle) World.layerC.get(0)).name);
        assertFalse(game.isPaused());

        int frames = 0;
        while (!game.isPaused() && frames < 1000) {
            game.frame(3000);
            frames++;
        }
        assertTrue(game.isPaused());
        assertTrue("the intro takes its frames: " + frames, frames > 10);
        assertFalse(GameWorld.introMode);
        assertEquals(MobileBody.class, GameWorld.player.getClass());
        assertEquals("player", GameWorld.player.name);
        assertSame(World.findTrigger("hiteffect"), GameWorld.hitEffect);
        assertNotNull(GameWorld.fxA);
        assertNotNull(GameWorld.fxB);
        assertNotNull(GameWorld.spawnTarget);
        assertTrue(World.layerA.items.contains(World.findComponent("ground")));
        assertTrue(game.textures.contains("ground"));
        assertEquals("SCORE 0  FOOD 4", ((Vehicle) World.bufferA.elementAt(0)).labelText);
    }

    @Test
    public void theFactoriesMakeTheGameClassesForTheirIdsAndListThem() {
        HeadlessGame game = HeadlessGame.start();
        GameWorld.fireworksLeft = 0;
        GameWorld.fireworks[0] = null;
        GameWorld.actors[0] = null;

        assertTrue(game.createEffect(GameWorld.ID_TOMATO) instanceof SmashTomato);
        assertTrue(game.createEffect(GameWorld.ID_EGG) instanceof EggThrow);
        assertEquals(2, GameWorld.fireworksLeft);
        assertTrue(GameWorld.fireworks[1] instanceof EggThrow);

        MobileBody blond = game.createEffect(GameWorld.ID_SHOP_BLOND);
        assertTrue(blond instanceof ShopBlondGranny);
        assertSame(blond, GameWorld.shopBlond);
        assertSame(blond, GameWorld.actors[0]);
        assertTrue(game.createEffect(5003) instanceof Crier);
        assertSame(MobileBody.class, game.createEffect(7).getClass());

        // an id names one class for each item type: 2014 is a part as a unit, a thrown thing as a body
        assertTrue(game.createUnit(2014) instanceof PartObject);
        assertTrue(game.createEffect(2014) instanceof ThrownObject);
        assertTrue(game.createUnit(200) instanceof BreakableItem);
        assertTrue(game.createTile(1449) instanceof EventTrigger);
        assertSame(Mesh.class, game.createTile(0).getClass());
        assertTrue(game.createSprite(GameWorld.ID_CHILD_NODE) instanceof ChildNode);
        assertEquals(1, game.createSprite(GameWorld.ID_POSTER).remoteTexture);
        assertEquals(0, game.createSprite(0).remoteTexture);
    }
}
