/*
 * Drives the renderer through EngineFixture's recording app and checks the draw log, texture slots
 * and text coordinates it leaves behind. The layer test installs a LabelBatch so drawPrimaryLabels
 * can run between layer draws and change GL program and blend state. The loading-scene test pins
 * the camera matrices so render can run twice. The texture test runs updateListB twice to show
 * that textures load once. The glyph test builds the layout on an 8-cell grid and maps two
 * characters onto three quads.
 */
package com.solravel.render;

import static com.solravel.engine.EngineFixture.box;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.solravel.engine.EngineFixture;
import com.solravel.engine.EngineFixture.RecordingApp;
import com.solravel.engine.World;
import com.solravel.engine.scene.Vehicle;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * The layers are sorted and drawn with their material programs, textures are cached by
 * name, and text is laid out over the glyph grid. The GL only records the state it is given.
 */
public class DrawingTest {

    /** Does to GL what SpriteBatch.begin and end do: its own program, then none and blending off. */
    public static class LabelBatch extends SpriteBatch {
        @Override
        public void begin() {
            // Leaves a nonzero program bound, as a batch does between begin and end.
            Gdx.gl.glUseProgram(9);
        }

        @Override
        public void end() {
            // Blending off and program 0 mean a layer drawn next has to set both again for its
            // 'additive' entries to appear in the log.
            Gdx.gl.glDisable(GL20.GL_BLEND);
            Gdx.gl.glUseProgram(0);
        }
    }

    /**
     * blendEnabled 1 with blendMode 2 is what the draw log names 'additive'.
     */
    static Vehicle additive(Vehicle vehicle) {
        vehicle.blendEnabled = 1;
        vehicle.blendMode = 2;
        return vehicle;
    }

    @Test
    public void layersAreDrawnBackToFrontWithTheirProgramsAfterTheLabels() throws Exception {
        RecordingApp app = EngineFixture.start();
        // placed as DataReader places them: additive objects in layerF, overlays in layerH
        World.addToLayerE(additive(box(new Vehicle(1), "near", 0, 0, 2, 1)));
        // At z -3 against 2 this box is behind 'near', so back-to-front sorting logs 'far' first
        // in each frame.
        World.addToLayerE(additive(box(new Vehicle(1), "far", 0, 0, -3, 1)));
        // At x 150 this box is outside the view and never appears in the log.
        World.addToLayerE(additive(box(new Vehicle(1), "beyond the view", 150, 0, 0, 1)));
        Vehicle sign = box(new Vehicle(1), "sign", 1, 0, 0, 1);
        sign.overlay = 1;
        // Overlay 1 with blendMode 1 logs as 'alpha alpha-blend'; the sign is drawn once, by the
        // single layerH draw after both frames.
        sign.blendMode = 1;
        World.addToLayerF(sign);
        // Gives drawPrimaryLabels an object to work on; this object is never in the layer draw
        // log.
        World.bufferA.add(new Vehicle(1));
        // SpriteBatch's constructor builds native buffers: the batch is made without it
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // theUnsafe is a static field, so get(null) reads it; allocateInstance then builds a
        // LabelBatch with no constructor run. LabelBatch's own begin and end touch no field.
        Object allocator = unsafe.get(null);
        ((GameApp) app).labelBatch = (SpriteBatch) allocator.getClass().getMethod("allocateInstance", Class.class)
                .invoke(allocator, LabelBatch.class);

        // two frames in render's order: the labels, then the layers drawn after them
        for (int frame = 0; frame < 2; frame++) {
            app.drawPrimaryLabels();
            // The range is inclusive, first to last index, and sorting again each frame keeps the
            // order after the label draws.
            World.layerF.items.sort(0, World.layerF.items.size() - 1);
            World.layerF.draw(app);
        }
        World.layerH.items.sort(0, World.layerH.items.size() - 1);
        World.layerH.draw(app);

        // Far then near, twice, with the out-of-view box skipped, and the sign last.
        assertEquals(Arrays.asList("far default additive", "near default additive", "far default additive",
                "near default additive", "sign alpha alpha-blend"), app.drawn);
    }

    @Test
    public void theLoadingSceneKeepsItsProgramFrameAfterFrame() throws Exception {
        RecordingApp app = EngineFixture.start();
        Vehicle panel = box(new Vehicle(1), "panel", 0, 0, 0, 1);
        panel.lightmapped = 1;
        // Lightmapped with blendMode 1 logs as 'texture alpha-blend'.
        panel.blendMode = 1;
        World.layerC.add(panel);
        // libGDX multiplies matrices in native code: here the camera's matrices keep what they are set to
        Matrix4 held = new Matrix4() {
            @Override
            public Matrix4 rotate(float axisX, float axisY, float axisZ, float degrees) {
                return this;
            }

            @Override
            public Matrix4 mul(Matrix4 matrix) {
                return this;
            }
        };
        // One held matrix replaces both of GameApp's camera fields before render runs.
        for (String name : new String[] {"rotationMatrix", "rotatedMatrix"}) {
            Field field = GameApp.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(app, held);
        }

        app.render();
        // The second frame has to log the same program and blend as the first.
        app.render();

        assertEquals(Arrays.asList("panel texture alpha-blend", "panel texture alpha-blend"), app.drawn);
    }

    @Test
    public void texturesAreLoadedOnceAndSharedByName() throws Exception {
        RecordingApp app = EngineFixture.start();
        Vehicle wall = box(new Vehicle(1), "wall", 0, 0, 0, 1);
        Vehicle shadedWall = box(new Vehicle(1), "shaded wall", 2, 0, 0, 1);
        shadedWall.lightmapped = 1;
        shadedWall.secondTextureName = "shade";
        // A second texture name plus 72 lightmap coordinates gives this wall two textures.
        shadedWall.lightmapCoords = new float[72];
        // Held so textures[1] can be checked by identity.
        CachedTexture shade = EngineFixture.texture("shade");
        World.addObject(wall);
        World.addToLayerB(shadedWall);

        // render runs the late updates each frame; the first one gives the objects their textures
        app.world.updateListB();
        // The second update must not reload: both walls keep the one cached texture.
        app.world.updateListB();

        CachedTexture brick = (CachedTexture) World.textureCache.get("brick");
        assertSame(brick, wall.textures[0]);
        assertSame(brick, shadedWall.textures[0]);
        assertSame(shade, shadedWall.textures[1]);
        // Texture count is 1 for the plain wall and 2 for the lightmapped one.
        assertEquals(1, wall.textureCount);
        assertEquals(2, shadedWall.textureCount);
        assertFalse(wall.texturePending);
    }

    @Test
    public void textQuadsTakeTheGlyphCellsOfTheirCharacters() {
        GameApp app = new GameApp();
        // All 128 glyph slots need a Transform before buildGlyphLayout writes offsets into them.
        for (int i = 0; i < 128; i++) {
            GameApp.glyphs[i] = new Transform(app);
        }
        // With 8 cells per row a cell is 1/8 = 0.125 wide. 'H' at offsetX 0.875 is in the last
        // column (7 × 0.125), and 'I' at offsetY 0.125 is in the second row.
        GameApp.buildGlyphLayout(app.glyphAlphabet, 8);
        assertEquals(0.875f, GameApp.glyphs['H'].offsetX, 0);
        assertEquals(0.125f, GameApp.glyphs['I'].offsetY, 0);

        // three quads of one grid cell each, two triangles of three corners: the text fills two
        float c = 0.125f;
        float[] quads = new float[36];
        for (int q = 0; q < 3; q++) {
            // Triangle corners (0,0),(c,0),(c,c) then (0,0),(c,c),(0,c); quad q is shifted right
            // by q·c.
            float[] corners = {0, 0, c, 0, c, c, 0, 0, c, c, 0, c};
            for (int i = 0; i < 12; i += 2) {
                quads[q * 12 + i] = corners[i] + q * c;
                quads[q * 12 + i + 1] = corners[i + 1];
            }
        }
        float[] uvs = new float[36];
        GameApp.mapTextCoords(quads, "HI", uvs);

        // First quad, first triangle: H's cell spans u 0.875 to 1 and v 0 to c.
        assertArrayEquals(new float[] {0.875f, 0, 1, 0, 1, c}, Arrays.copyOfRange(uvs, 0, 6), 1e-6f);
        // Second quad: I's cell, u 0 to c and v c to 2c.
        assertArrayEquals(new float[] {0, c, c, c, c, 2 * c}, Arrays.copyOfRange(uvs, 12, 18), 1e-6f);
        // The third quad has no character, and its first corners read 0.875.
        assertArrayEquals(new float[] {0.875f, 0.875f, 0.875f, 0.875f}, Arrays.copyOfRange(uvs, 24, 28), 1e-6f);
    }
}
