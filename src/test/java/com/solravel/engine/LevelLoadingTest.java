/*
 * Writes levels with LevelWriter and reads them through a DataReader one stage per call, checking
 * where each item lands and how items are joined. reader gives every test a fresh world from
 * EngineFixture and serves the written bytes. load calls advance until DataReader.done is set and
 * counts the calls. Several tests rely on every item being read before any link stage runs, so an
 * item may name one written after it.
 */
package com.solravel.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.LevelWriter.Obj;
import com.solravel.engine.LevelWriter.Particles;
import com.solravel.engine.LevelWriter.Tile;
import com.solravel.engine.scene.ObjectList;
import com.solravel.engine.scene.Vehicle;

import java.util.Arrays;

import org.junit.Test;

/** Level loading, item by item through DataReader's stages, and the linking stages. */
public class LevelLoadingTest {

    /**
     * A 1 x 1 x 1 brick box at (x, 0, -10); giving each box its own x keeps the boxes apart.
     */
    static Obj box(String name, float x) {
        return new Obj(name, x, 0, -10).box("brick", 1, 1, 1);
    }

    /** A fresh world with the level to read, its objects' texture cached. */
    static DataReader reader(LevelWriter w) throws Exception {
        // start clears the texture cache, so brick is cached after it, and the level bytes are set
        // before the reader is built.
        EngineFixture.start();
        EngineFixture.texture("brick");
        EngineFixture.level = w.bytes();
        DataReader.done = false;
        return new DataReader();
    }

    /** Loads the level untimed, one stage per call as GameApp.initScreens does; returns the calls. */
    static int load(LevelWriter w) throws Exception {
        DataReader reader = reader(w);
        int calls = 0;
        while (!DataReader.done) {
            // Each call runs one stage; done is static on DataReader, so the loop stops on the
            // call that finishes the load.
            reader.advance(0, null, World.renderer.world, false, 0);
            calls++;
        }
        return calls;
    }

    @Test
    public void everyItemTypeLandsWhereItsFlagsAndNamesSay() throws Exception {
        LevelWriter w = new LevelWriter();
        // The header's third triple becomes World.viewExtent, its name makes crate the target, and
        // its one command is the single entry World.effects holds afterwards.
        w.header(new float[] {0, 0, 0}, new float[] {0, 0, 0}, new float[] {50, 50, 50}, "crate", 2,
                new LevelWriter.Cmd(2, 16));
        w.sprite(0, box("crate", 0));
        Obj glass = box("glass", 1);
        glass.blendEnabled = 1;
        w.sprite(0, glass);
        Obj smoke = box("smoke", 2);
        smoke.blendEnabled = 1;
        smoke.blendMode = 2;
        w.sprite(0, smoke);
        Obj badge = box("badge", 3);
        badge.overlay = 1;
        w.sprite(0, badge);
        Obj hud = box("hud", 4);
        hud.layer = 1;
        w.sprite(0, hud);
        Obj lit = box("lit", 5);
        lit.lightmapped = 1;
        lit.lightmap = "brick";
        lit.lightmapUvs = lit.uvs;
        w.sprite(0, lit);
        // an item type DataReader has no case for carries no body
        w.putInt(6).putInt(0);
        Obj barrel = box("barrel", 6);
        barrel.meshName = "floor";
        w.unit(0, barrel);
        w.tile(0, new Tile("floor", 0, -1, -10).box(10, 1, 10));
        Tile wall = new Tile("wall", 0, 0, -20).box(10, 10, 1);
        wall.kind = 1;
        w.tile(0, wall);
        Tile pad = new Tile("pad", 0, 0, -5).box(1, 1, 1);
        pad.state = 0;
        w.tile(0, pad);
        w.sequencePlayer(0, box("door", 7), 3, 5);
        float[] frame = LevelWriter.boxPositions(1, 1, 1);
        w.modelPart(0, "dooropen", 1, 0, 0, 100, "floor", frame, LevelWriter.boxNormals());
        w.switchItem(0, box("lever", 8), 0, 0, 0, new float[] {0, 0, 0}, 1, 1);
        Particles sparks = new Particles();
        sparks.lockFlag = 1;
        sparks.templateName = "barrel";
        w.emitter(0, box("sparks", 9), sparks);
        w.path("route", new float[] {0, 0, -10}, 0, new float[] {0, 0, 0}, new float[] {1, 0, 0},
                new float[] {2, 0, 0});
        Obj walker = box("walker", 10);
        walker.label = "route";
        w.sprite(0, walker);
        w.effect(0, box("ball", 11));
        w.spawner(0, "rain", 0, 2, 0, new String[] {"crate"}, new float[] {0, 5, -10, 1, 5, -10});
        Obj sign = box("sign", 12);
        sign.parts = new int[][] {{0, 0, 1, 2}};
        sign.meshName = "signcol";
        w.tile(0, new Tile("signcol", 12, 0, -10).box(1, 1, 1));
        w.label(0, sign, "sparks");

        assertEquals(25, load(w));

        assertEquals(1, World.effects.size());
        assertSame(World.findComponent("crate"), World.getTarget());
        assertEquals(50, World.viewExtent.z, 0);
        // Each list pairs with the flags set on a box. The plain crate goes to layerA and the
        // blendEnabled glass to layerD. The smoke, blendEnabled with blendMode 2, goes to layerF.
        // The overlay badge goes to layerH, the layer-1 hud to layerC and the lightmapped lit to
        // layerB.
        ObjectList[] lists = {World.layerA, World.layerD, World.layerF, World.layerH, World.layerC, World.layerB};
        String[] names = {"crate", "glass", "smoke", "badge", "hud", "lit"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], lists[i].items.contains(World.findComponent(names[i])));
        }
        // The barrel is written before the floor and names it by meshName, yet ends with the floor
        // as its mesh and as the floor's owner; the owned floor sits in objectsB.
        Entity barrelUnit = (Entity) World.findComponent("barrel");
        Mesh floor = World.findEntity("floor");
        assertSame(floor, barrelUnit.mesh);
        assertSame(barrelUnit, floor.owner);
        assertTrue(World.objectsB.contains(floor));
        // The wall, with kind 1, goes to colliders, and the pad, with state 0, goes to objectsA.
        assertTrue(World.colliders.contains(World.findEntity("wall")));
        assertTrue(World.objectsA.contains(World.findEntity("pad")));
        SequencePlayer door = (SequencePlayer) World.findComponent("door");
        // The sequence player's last argument, 5, becomes its maxHealth.
        assertEquals(5, door.maxHealth, 0);
        // The model part names floor as its anchor, and the floor keeps the part as its sortKey.
        ModelPart part = (ModelPart) World.extraList.elementAt(0);
        assertSame(floor, part.anchor);
        assertSame(part, floor.sortKey);
        assertTrue(World.layerA.items.contains(World.findComponent("lever")));
        // The emitter's templateName barrel makes the barrel its owner and the emitter the
        // barrel's target.
        ParticleEmitter emitter = World.findTrigger("sparks");
        assertSame(barrelUnit, emitter.owner);
        assertSame(emitter, barrelUnit.target);
        Vehicle follower = World.findComponent("walker");
        assertSame(World.findPageByName("route"), follower.path);
        // The walker was written at x 10 but stands at x 0, so taking its label as a path also
        // placed it on the route.
        assertEquals(0, follower.position.x, 0);
        assertTrue(World.findComponent("ball") instanceof MobileBody);
        // The spawner wrote two positions for the name crate, and each position adds a copy to
        // layerA whose name starts with crate.
        int crates = 0;
        for (int i = 0; i < World.layerA.size(); i++) {
            crates += ((Vehicle) World.layerA.get(i)).name.startsWith("crate") ? 1 : 0;
        }
        assertEquals("the crate and the spawner's two copies", 3, crates);
        assertTrue(World.findComponent("sign") instanceof Emitter);
    }

    @Test
    public void itemsAreLinkedOnlyAfterAllAreReadSoTheyMayNameLaterOnes() throws Exception {
        LevelWriter w = new LevelWriter();
        w.header(new float[] {0, 0, 0}, new float[] {0, 0, 0}, new float[] {50, 50, 50}, "", 2);
        Obj barrel = box("barrel", 0);
        barrel.meshName = "floor";
        w.unit(0, barrel);
        w.tile(0, new Tile("floor", 0, -1, -10).box(10, 1, 10));
        DataReader reader = reader(w);
        // After three calls the barrel exists but is not yet linked; the fourth call joins it to
        // the floor.
        for (int stage = 0; stage <= 2; stage++) {
            reader.advance(0, null, World.renderer.world, false, 0);
        }
        Entity unit = (Entity) World.findComponent("barrel");
        assertNull(unit.mesh);
        reader.advance(0, null, World.renderer.world, false, 0);
        assertSame(World.findEntity("floor"), unit.mesh);
    }

    @Test
    public void aSecondLoadWithTheSameReaderSizesAndLinksAllItsItems() throws Exception {
        LevelWriter w = new LevelWriter();
        w.header(new float[] {0, 0, 0}, new float[] {0, 0, 0}, new float[] {50, 50, 50}, "", 2);
        w.tile(0, new Tile("floor", 0, -1, -10).box(10, 1, 10));
        Tile pad = new Tile("pad", 0, 0, -5).box(1, 1, 1);
        pad.state = 0;
        w.tile(0, pad);
        w.modelPart(0, "dooropen", 1, 0, 0, 100, "floor", LevelWriter.boxPositions(1, 1, 1), LevelWriter.boxNormals());
        DataReader reader = reader(w);
        for (int load = 0; load < 2; load++) {
            // World.reset empties the world between loads while the reader keeps its fields, and
            // resetDone lets the reader run its stages again from the start. The pad's maxX above
            // 0 shows it was sized on the second pass too.
            World.reset();
            reader.resetDone();
            while (!DataReader.done) {
                reader.advance(0, null, World.renderer.world, false, 0);
            }
        }
        assertTrue(World.findEntity("pad").maxX > 0);
        assertSame(World.findEntity("floor"), ((ModelPart) World.extraList.elementAt(0)).anchor);
    }

    @Test
    public void aPathIsLinkedFromItsPairsInAnyOrder() throws Exception {
        LevelWriter w = new LevelWriter();
        w.header(new float[] {0, 0, 0}, new float[] {0, 0, 0}, new float[] {50, 50, 50}, "", 2);
        // the pair (2, 3) comes before the pair (1, 2) that joins it to the path
        w.putInt(9).putInt(0).putString("route").putFloat(0, 0, 0, 0, 0, 0, 0, 0, 0).putInt(0).putInt(9);
        // By x the pairs read (0, 1), (2, 3), (1, 2); the last pair joins the other two into the
        // chain 0-1-2-3.
        w.putFloat(0, 0, 0, 1, 0, 0).putFloat(2, 0, 0, 3, 0, 0).putFloat(1, 0, 0, 2, 0, 0);
        load(w);
        TreeNode route = World.findPageByName("route");
        // Four distinct points give refCount 4, and depth d along the chain holds x = d - 1: depth
        // 1 is x 0 and depth 4 is x 3.
        assertEquals(4, route.refCount);
        for (int depth = 1; depth <= 4; depth++) {
            assertEquals(depth - 1, route.findAtDepth(depth, 1).position.x, 0);
        }
    }

    @Test
    public void partsJoinTheirOwnerAndTakeTheirOwnRangeOfItsMesh() throws Exception {
        LevelWriter w = new LevelWriter();
        w.header(new float[] {0, 0, 0}, new float[] {0, 0, 0}, new float[] {50, 50, 50}, "", 2);
        Obj cart = box("cart", 0);
        // meshType 1 makes the cart an owner, and meshType 2 makes each wheel a part of it.
        cart.meshType = 1;
        w.sprite(0, cart);
        for (String name : new String[] {"wheel1", "wheel2"}) {
            Obj wheel = new Obj(name, 1, 0, -10).box("brick", 2, 1, 1);
            wheel.meshType = 2;
            // the second wheel turned a quarter about y: it lies across the cart, its faces turned with it
            wheel.rotation[1] = name.equals("wheel2") ? (float) Math.PI / 2 : 0;
            w.sprite(0, wheel);
        }
        load(w);
        Vehicle owner = World.findComponent("cart");
        Vehicle first = World.findComponent("wheel1");
        Vehicle second = World.findComponent("wheel2");
        assertTrue(World.attachedList.items.contains(first));
        assertSame(owner, second.owner);
        assertEquals(2, owner.children.size());
        // The second wheel's range starts exactly where the first wheel's positions end in the
        // shared buffer.
        assertEquals(first.bufferOffset + first.positions.length, second.bufferOffset);
        // These are the second wheel's first vertex: three position floats, then its normal,
        // copied into slots 3 to 5 from the same offset in the normals array.
        float[] turned = {1.5f, -0.5f, 1, 1, 0, 0};
        for (int build = 0; build < 2; build++) {
            if (build == 1) {
                // the first wheel taken off, the cart builds its mesh again over its arrays
                World.removeFromLayerA(first);
                World.renderer.world.updateListB();
            }
            // The same offset is read after the rebuild, so removing the first wheel must leave
            // the second wheel's range in place and its values unchanged.
            float[] vertex = Arrays.copyOfRange(owner.model.positions, second.bufferOffset, second.bufferOffset + 6);
            System.arraycopy(owner.model.normals, second.bufferOffset, vertex, 3, 3);
            assertArrayEquals(turned, vertex, 1e-6f);
        }
    }
}
