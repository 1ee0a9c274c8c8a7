/*
 * Runs the real game's start and loading frames with no GL. start follows GameApp.create up to its
 * GL calls. Each frame shifts the loader's clock, then steps onInit and updateListB, and
 * loadSpriteTexture only records texture names.
 */
package com.solravel.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.solravel.engine.scene.Vehicle;
import com.solravel.grumpygranny.GameWorld;
import com.solravel.render.CachedTexture;

import java.util.List;
import java.util.Vector;

/**
 * The game as GameApp.create and render join World, DataReader and GameWorld, on the shipped data,
 * minus GL: each texture is named, not built.
 */
public class HeadlessGame extends GameWorld {

    public final List<String> textures = new Vector<String>();

    /** What GameApp.create does before its GL calls: the world, then untitled.dat. */
    public static HeadlessGame start() {
        Gdx.files = new HeadlessFiles();
        Gdx.audio = new MockAudio();
        HeadlessGame game = new HeadlessGame();
        game.world = new World();
        World.renderer = game;
        World.reset();
        // nothing of an earlier game is stepped in this one
        for (SortableList list : new SortableList[] {World.updateList, World.updateListB, World.updateListC,
                World.updateListD, World.lateUpdateList}) {
            list.clear();
        }
        World.setInputLocked(false);
        DataReader.done = false;
        GameWorld.introMode = false;
        game.initScreens();
        return game;
    }

    @Override
    public void loadSpriteTexture(Vehicle sprite) {
        // The name is recorded and an empty CachedTexture is attached; clearing texturePending
        // marks the sprite as served.
        textures.add(sprite.textureName);
        sprite.addTexture(new CachedTexture());
        sprite.texturePending = false;
    }

    /** One frame of render while the loading scene shows, after ms of clock time. */
    public void frame(long ms) {
        // Both clock stamps move back by ms, so onInit sees that much time pass; updateListB then
        // steps whatever the load put in that list.
        screenManager.lastTick -= ms;
        screenManager.startTime -= ms;
        onInit();
        world.updateListB();
    }
}
