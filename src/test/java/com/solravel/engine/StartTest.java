/*
 * Runs the whole start headlessly, frame by frame, from the loading scene until the game pauses
 * after the level is in, and watches the camera on the way. Each frame is given 3000, and the
 * camera x is logged only when it changes, so the list holds one entry per intro tick. At the end
 * the level's player, effects, ground and HUD text must all be in place.
 */
package com.solravel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.scene.Vehicle;
import com.solravel.grumpygranny.GameWorld;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The start, from the loading scene through the timed intro to the level, as the program runs it
 * (minus GL).
 */
public class StartTest {

    @Test
    public void theLoadingSceneShowsWhileTheLevelLoadsThenTheWholeSceneRuns() {
        HeadlessGame game = HeadlessGame.start();
        // The first scene shown is the loading one, with its panel first in layerC.
        assertEquals("loadingpanel", ((Vehicle) World.layerC.get(0)).name);
        assertFalse(game.isPaused());

        List<Float> cameraX = new ArrayList<Float>();
        cameraX.add(World.getCameraX());
        int frames = 0;
        // The 1000-frame cap ends the loop if the game never pauses.
        while (!game.isPaused() && frames < 1000) {
            game.frame(3000);
            frames++;
            if (World.getCameraX() != cameraX.get(cameraX.size() - 1)) {
                cameraX.add(World.getCameraX());
            }
            // Every frame before the pause runs in intro mode.
            assertTrue(GameWorld.introMode || game.isPaused());
        }
        assertTrue(game.isPaused());
        assertFalse(GameWorld.introMode);
        // the timed intro moved the camera on each of its ticks, and gave it back with the level
        float[] expected = {0, 39.93f, 49.93f, 59.93f, 69.93f, 79.93f, 89.93f, 99.93f, 109.93f, 0};
        assertEquals(expected.length, cameraX.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], cameraX.get(i), 0.01f);
        }
        assertEquals(MobileBody.class, GameWorld.player.getClass());
        assertEquals("player", GameWorld.player.name);
        assertSame(World.findTrigger("hiteffect"), GameWorld.hitEffect);
        assertNotNull(GameWorld.fxA);
        assertNotNull(GameWorld.fxB);
        assertNotNull(GameWorld.spawnTarget);
        assertTrue(World.layerA.items.contains(World.findComponent("ground")));
        assertTrue(game.textures.contains("ground"));
        // The HUD text starts from a score of 0 and 4 food.
        assertEquals("SCORE 0  FOOD 4", ((Vehicle) World.bufferA.elementAt(0)).labelText);
    }
}
