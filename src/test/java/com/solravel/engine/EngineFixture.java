/*
 * Replaces libGDX's GL and file services with reflection proxies and builds a fresh renderer and
 * World for each engine test. The GL proxy writes the program and blend state into static fields,
 * which RecordingApp.drawUnit reads back to log each drawn unit with the state it met. The
 * renderer's hooks are logged as strings. start must run before texture or box, because start
 * clears the texture cache and the static world lists those fill.
 */
package com.solravel.engine;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.solravel.engine.scene.Base;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.CachedTexture;
import com.solravel.render.GameApp;
import com.solravel.render.SkinnedMesh;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * What the engine tests share: a GL that only records the state the renderer sets (no native
 * code), files that serve the test's level and keep local files (the save file) in localFolder, and
 * a fresh world with its renderer, left as GameApp.create and resize leave them on a 1280 x 720 screen.
 */
public class EngineFixture {

    /**
     * These fields are shared between the GL proxy, which writes them, and drawUnit, which reads
     * them.
     */
    static int program;
    static boolean blending;
    static int blendDestination;
    /** The level GameApp.readLevelData serves as untitled.dat and lvl1.dat. */
    public static byte[] level;
    /** The game's local storage: a test that saves points it at its TemporaryFolder. */
    public static File localFolder;

    /** The renderer with its hooks recorded, and the units it draws with the GL state they meet. */
    public static class RecordingApp extends GameApp {
        public final List<String> drawn = new Vector<String>();
        public final List<String> hooks = new Vector<String>();

        @Override
        public void drawUnit(Base unit) {
            // Program ids index this array because start sets textureProgram to 1 through
            // defaultProgram to 4, leaving 0 for no program. The blend reads opaque unless
            // GL_BLEND is on, then additive for a GL_ONE destination and alpha-blend for any other
            // destination.
            String[] programs = {"none", "texture", "alpha", "bright", "default"};
            String blend = !blending ? "opaque" : blendDestination == GL20.GL_ONE ? "additive" : "alpha-blend";
            drawn.add(unit.name + " " + programs[program] + " " + blend);
        }

        @Override
        public void onPress(int x, int y) {
            hooks.add("press " + x + " " + y + " " + (World.pickedObject == null ? null : World.pickedObject.name));
        }

        @Override
        public void onDrag(int x, int y) {
            hooks.add("drag " + x + " " + y);
        }

        @Override
        public void onTap(int x, int y) {
            hooks.add("tap " + x + " " + y);
        }

        @Override
        public void onShow() {
            hooks.add("show");
        }

        @Override
        public void onPause() {
            hooks.add("pause");
        }

        @Override
        public void onKeyFrame(int amount) {
            hooks.add("key " + amount);
        }

        @Override
        public void onDone() {
            hooks.add("done");
        }
    }

    public static RecordingApp start() throws Exception {
        // Every GL call reaches this handler, but only program use, the blend function's
        // destination and the enabling or disabling of GL_BLEND are recorded.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("glUseProgram")) {
                        program = (Integer) args[0];
                    } else if (name.equals("glBlendFunc")) {
                        blendDestination = (Integer) args[1];
                    } else if ((name.equals("glEnable") || name.equals("glDisable")) && (Integer) args[0] == GL20.GL_BLEND) {
                        blending = name.equals("glEnable");
                    }
                    // Calls returning int answer 1, so any handle the renderer asks for is
                    // nonzero. Calls returning boolean answer false, and all others answer null,
                    // which suits void.
                    return method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null;
                });
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class},
                (proxy, method, args) -> {
                    // Every Files method used here takes the path first. A local file lands under
                    // localFolder; any other kind of file ignores its path and reads back the
                    // level bytes.
                    String path = (String) args[0];
                    if (method.getName().equals("local")) {
                        return new FileHandle(new File(localFolder, path));
                    }
                    return new FileHandle(path) {
                        @Override
                        public byte[] readBytes() {
                            return level;
                        }
                    };
                });
        Gdx.audio = new MockAudio();
        // The recorded state is static and outlives a test, so it is cleared before the new
        // renderer draws.
        program = 0;
        blending = false;

        RecordingApp app = new RecordingApp();
        String[] programs = {"textureProgram", "alphaProgram", "brightProgram", "defaultProgram"};
        for (int i = 0; i < programs.length; i++) {
            Field field = GameApp.class.getDeclaredField(programs[i]);
            field.setAccessible(true);
            field.setInt(app, i + 1);
        }
        // lastShaderType is static on GameApp, so it is set back to 0 along with the recorded
        // program.
        Field cache = GameApp.class.getDeclaredField("lastShaderType");
        cache.setAccessible(true);
        cache.setInt(null, 0);

        World world = new World();
        // World keeps its state in static fields, so every list and lookup table an earlier test
        // filled is emptied here.
        World.reset();
        World.updateList.clear();
        World.updateListB.clear();
        World.updateListC.clear();
        World.updateListD.clear();
        World.lateUpdateList.clear();
        Base.listeners.clear();
        World.textureCache.clear();
        SkinnedMesh.soundCache.clear();
        DataReader.objectsByName = new Hashtable();
        DataReader.objectsByLabel = new Hashtable();
        // The renderer and the world point at each other; later code reaches the world through
        // World.renderer.world.
        World.renderer = app;
        app.world = world;
        world.screenWidth = 1280;
        world.screenHeight = 720;
        world.setPerspective(46.2f, 1280f / 720f, 0.2f, 110f, 1);
        // Both home and the camera offset start at (0, 0, -10), the point the camera tests call
        // home.
        World.forceCameraPosition(0, 0, -10);
        World.cameraOffset.set(0, 0, -10);
        World.setAngles(0, 0, 0);
        World.applyCameraRotation();
        World.viewExtent.set(100, 100, 100);
        World.forceMovementMode(0);
        World.setInputLocked(false);
        World.setTimeScale(20, 0);
        // One tick settles the world; the speed timer, the clock and the frame counter are then
        // zeroed, so a test counts its frames from 0.
        World.speedTimer = 0;
        world.tick();
        World.speedTimer = 0;
        World.elapsedTime = 0;
        World.frameIndex = 0;
        return app;
    }

    /** Loads the level as GameApp.create does: the loader's stages until it is done. */
    public static void load(RecordingApp app, byte[] bytes) {
        // These bytes are what the Files proxy serves for every non-local read, so they must be
        // set before initScreens reads the level.
        level = bytes;
        DataReader.done = false;
        app.initScreens();
    }

    /**
     * One frame of the start while the level loads (GameApp.render's first step, onInit), ms of
     * clock time after the last, so that the timed load takes its ticks.
     */
    public static void loadingFrame(GameApp game, long ms) throws Exception {
        // screenManager is private, so it is read by reflection as the DataReader driving the
        // load.
        Field field = GameApp.class.getDeclaredField("screenManager");
        field.setAccessible(true);
        DataReader reader = (DataReader) field.get(game);
        // Moving both stamps back by ms makes the loader see ms of clock time pass without
        // sleeping.
        reader.lastTick -= ms;
        reader.startTime -= ms;
        game.onInit();
    }

    /** Caches a texture under the name, as GameApp.loadSpriteTexture leaves it; its GL texture is recorded only. */
    public static CachedTexture texture(String name) {
        CachedTexture cached = new CachedTexture();
        // The texture data is a proxy that reports a 1 x 1 RGBA8888 custom image and answers its
        // other calls with false or null, so no image file is involved.
        cached.texture = new Texture((TextureData) Proxy.newProxyInstance(TextureData.class.getClassLoader(),
                new Class<?>[] {TextureData.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getType":
                            return TextureData.TextureDataType.Custom;
                        case "getFormat":
                            return Pixmap.Format.RGBA8888;
                        case "getWidth":
                        case "getHeight":
                            return 1;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                }));
        World.textureCache.put(name, cached);
        return cached;
    }

    /** A Vehicle (or subclass) with box geometry of the given size, its half extents and a cached texture. */
    public static <T extends Vehicle> T box(T vehicle, String name, float x, float y, float z, float size) {
        vehicle.name = name;
        vehicle.position.set(x, y, z);
        vehicle.halfX = vehicle.halfY = vehicle.halfZ = size / 2;
        vehicle.positions = LevelWriter.boxPositions(size, size, size);
        vehicle.normals = LevelWriter.boxNormals();
        vehicle.baseUvs = new float[72];
        vehicle.vertexChanged = new boolean[108];
        vehicle.vertices = new float[][] {{1, 1, 1, 1}};
        vehicle.textureName = "brick";
        // The brick texture is cached once per start and shared by every box.
        if (World.textureCache.get("brick") == null) {
            texture("brick");
        }
        return vehicle;
    }
}
