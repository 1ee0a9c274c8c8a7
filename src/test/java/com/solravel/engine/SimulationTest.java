/*
 * Drives the engine's World one step at a time, against objects built by hand or loaded from a
 * LevelWriter level, and checks the numbers that come out. frame calls World's update steps in a
 * fixed order, and BreakTest reuses it, so changing that order changes what both files see.
 * Speeds, effects, grid cells and layers live in World's static fields, so most tests begin with
 * EngineFixture.start and some put back what they changed. Paths come from path, levels from
 * level, and keyframes from frameOf.
 */
package com.solravel.engine;

import static com.solravel.engine.EngineFixture.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.EngineFixture.RecordingApp;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

import org.junit.Test;

/**
 * The world's frame (tick and speed, scripted effects, the update lists), paths and keyframe
 * animation, bodies meeting meshes, the grid and the spawners.
 */
public class SimulationTest {

    /** One frame in render's order, without the drawing. */
    public static void frame(World world) {
        // Tick runs first, so every later step reads this frame's clock and speed. The camera is
        // moved and its rotation applied after lists A, C and D and before list B.
        world.tick();
        world.processEffects();
        world.updateListA();
        world.updateListC();
        world.updateListD();
        world.updateCamera();
        World.applyCameraRotation();
        world.updateListB();
    }

    /**
     * Builds a single chain: the first point becomes the returned root, and each later point is
     * linked as the only child of the one before it, so depth i holds points[i]. At least one
     * point is needed, because points[0] is read with no guard.
     */
    static TreeNode path(float[]... points) {
        TreeNode root = new TreeNode();
        root.position.set(points[0][0], points[0][1], points[0][2]);
        TreeNode last = root;
        for (int i = 1; i < points.length; i++) {
            TreeNode node = new TreeNode();
            node.position.set(points[i][0], points[i][1], points[i][2]);
            last.linkChild(node);
            last = node;
        }
        return root;
    }

    /** A level seen from (0, 0, 10) whose objects are all in the brick texture. */
    static LevelWriter level() {
        // Registers the brick texture with the fixture before the writer is made, so objects that
        // name it find it when the level loads.
        EngineFixture.texture("brick");
        return new LevelWriter().header(new float[] {0, 0, -10}, new float[3], new float[] {100, 100, 100}, "", 0);
    }

    /**
     * Only the group and duration are set; the keyframe lookups under test read nothing else of a
     * frame.
     */
    static ModelPart frameOf(int group, int duration) {
        ModelPart frame = new ModelPart(5);
        frame.group = group;
        frame.duration = duration;
        return frame;
    }

    @Test
    public void framesMoveAnObjectAlongItsPathAndPlayItsKeyframes() throws Exception {
        RecordingApp app = EngineFixture.start();
        LevelWriter level = level();
        // A unit box labelled with the path's name, route, moving at speed 20 and playing the
        // model parts whose names match walk.*.
        LevelWriter.Obj walker = new LevelWriter.Obj("walker", 0, 0, 0).box("brick", 1, 1, 1);
        walker.label = "route";
        walker.speed = 20;
        walker.specs = new String[] {"walk.*"};
        level.sprite(1, walker);
        // The three points make an L: 4 along x, then 4 along y.
        level.path("route", new float[3], 0, new float[] {0, 0, 0}, new float[] {4, 0, 0}, new float[] {4, 4, 0});
        // Two keyframes, both given 11 and both lasting 100: a box of side 1, whose first vertex
        // has x at -0.5, and a box of side 2, whose first vertex has x at -1.
        level.modelPart(2, "walk1", 11, 0, 1, 100, "", LevelWriter.boxPositions(1, 1, 1), LevelWriter.boxNormals());
        level.modelPart(3, "walk2", 11, 0, 2, 100, "", LevelWriter.boxPositions(2, 2, 2), LevelWriter.boxNormals());
        EngineFixture.load(app, level.bytes());
        Vehicle loaded = World.findComponent("walker");

        // the world was made 1.5 s before its first frame, as when the start loads its textures
        app.world.sessionStart -= 1500;
        // highest starts at -2, below any corner value, and lowest starts at 0, above them, so the
        // first frame sets both.
        float lowest = 0, highest = -2, farthest = 0;
        for (int i = 0; i < 150; i++) {
            frame(app.world);
            lowest = Math.min(lowest, loaded.model.positions[0]);
            highest = Math.max(highest, loaded.model.positions[0]);
            farthest = Math.max(farthest, loaded.position.x);
        }

        // along the first leg, x from 0 to 4 (the loop turns back to the start at the second point)
        assertTrue(farthest > 1 && farthest < 4);
        // The first leg runs along x only, so y never leaves 0.
        assertEquals(0, loaded.position.y, 0);
        // the corner at -0.5 in the first frame and -1 in the second is blended between them
        assertEquals(-1, lowest, 0.1f);
        assertEquals(-0.5f, highest, 0.1f);
    }

    @Test
    public void aSequencePlayerSwingsThroughTheFramesItsPatternsName() throws Exception {
        RecordingApp app = EngineFixture.start();
        LevelWriter level = level();
        LevelWriter.Obj door = new LevelWriter.Obj("door", 0, 0, 0).box("brick", 1, 1, 1);
        door.specs = new String[] {"swing.*"};
        door.meshName = "doorcol";
        // The door's collision mesh is named doorcol, which the tile added below supplies.
        level.sequencePlayer(1, door, 1, 1);
        level.tile(0, new LevelWriter.Tile("doorcol", 0, 0, 0).box(1, 1, 1));
        // slot 3: the frames played back and forth while the player stands
        level.modelPart(2, "swing1", 3, 0, 1, 100, "", LevelWriter.boxPositions(2, 2, 2), LevelWriter.boxNormals());
        EngineFixture.load(app, level.bytes());
        SequencePlayer player = (SequencePlayer) World.findComponent("door");

        float lowest = 0, last = 0;
        for (int i = 0; i < 10; i++) {
            // The player is stepped directly rather than through frames, so only its own timing
            // moves the swing.
            player.step(app.world);
            last = player.model.positions[0];
            lowest = Math.min(lowest, last);
        }

        // a step is a fifth of the frame's 100: the corner at -0.5 swings four fifths of the way to
        // the frame's -1 and back
        assertEquals(-0.9f, lowest, 1e-3f);
        // After ten steps the swing has gone out and come back to the first frame's corner at
        // -0.5.
        assertEquals(-0.5f, last, 1e-3f);
    }

    @Test
    public void speedFollowsTheFrameRateAfterTheWarmUpAndTimedChangesRunOut() throws Exception {
        RecordingApp app = EngineFixture.start();
        World world = app.world;
        // This tick falls in the warm-up: the speed comes out as the base 20, not scaled by fps.
        World.fps = 20;
        World.elapsedTime = 1050;
        World.lastFrameMillis = 1000;
        world.tick();
        assertEquals(20, World.getCurrentSpeed(), 0);

        // after the warm-up, speed scales with 60 / fps, and fps moves 5 % toward the last gap's rate
        World.speedTimer = 450;
        World.fps = 20;
        World.lastFrameMillis = World.elapsedTime - 50;
        world.tick();
        // The gap is 50 ms, which is 20 fps, so fps stays at 20 and the speed is 20 × 60 / 20 =
        // 60.
        assertEquals(60, World.getCurrentSpeed(), 1e-3f);
        World.fps = 60;
        World.lastFrameMillis = World.elapsedTime - 50;
        world.tick();
        // 60 + 0.05 × (20 − 60) = 58.
        assertEquals(58, World.fps, 1e-3f);
        World.fps = 5;
        world.tick();
        // At 5 fps the scaled speed would be 20 × 60 / 5 = 240; the assertion expects 100.
        assertEquals(100, World.getCurrentSpeed(), 1e-3f);

        // a slow motion of one second: the base speed comes back once the second has passed
        World.setTimeScale(4, 1000);
        World.setBaseSpeedIfIdle(10);
        // While the timed change runs, the request for base speed 10 is ignored and 4 stays.
        assertEquals(4, World.getBaseSpeed(), 0);
        // Moving the session start 5 s back makes the clock pass the one second the slow motion
        // lasts.
        world.sessionStart -= 5000;
        world.tick();
        world.tick();
        // The base speed returns to 20, its value before the change, not the 10 asked for while
        // the change was busy.
        assertEquals(20, World.getBaseSpeed(), 0);
    }

    @Test
    public void triggeredEffectsFireOnceAfterTheirDelay() throws Exception {
        RecordingApp app = EngineFixture.start();
        // The test triggers this effect with 4, its amount. The effect then waits its intParam of
        // 500 ms and sets the base speed to its extraParam, 10.
        Command slow = new Command();
        slow.type = 15;
        slow.amount = 4;
        slow.extraParam = 10;
        slow.intParam = 500;
        World.effects.add(slow);

        World.elapsedTime = 1000;
        app.world.processEffects();
        World.triggerEffect(4, 1);
        // The first pass after the trigger, at 1000 ms, starts the wait. At 1400 only 400 ms have
        // gone, which is too early; at 1600, 600 ms have gone, past the 500.
        app.world.processEffects();
        World.elapsedTime = 1400;
        app.world.processEffects();
        assertEquals(20, World.getBaseSpeed(), 0);
        World.elapsedTime = 1600;
        app.world.processEffects();
        assertEquals(10, World.getBaseSpeed(), 0);
        // No timed change is running now, so this takes effect; a second firing would show up as
        // 10 again.
        World.setBaseSpeedIfIdle(20);
        World.elapsedTime = 5000;
        app.world.processEffects();
        assertEquals(20, World.getBaseSpeed(), 0);
        assertEquals(1, app.hooks.size());

        // re-armed, it waits its delay again from the next pass
        World.triggerEffect(4, 1);
        app.world.processEffects();
        app.world.processEffects();
        assertEquals(20, World.getBaseSpeed(), 0);
        World.elapsedTime = 5600;
        app.world.processEffects();
        assertEquals(10, World.getBaseSpeed(), 0);
        // World's speed fields are static, so setting the base back to 20 keeps the 10 from
        // reaching later tests.
        World.setTimeScale(20, 0);
    }

    @Test
    public void pathsLoopBackToTheirStartOrTurnAroundAtTheirEnd() throws Exception {
        RecordingApp app = EngineFixture.start();
        float[][] points = {{0, 0, 0}, {4, 0, 0}, {4, 4, 0}};
        // Two boxes on identical three-point paths at maxSpeed 20; only kindC differs, and it is 1
        // on the turning box.
        Vehicle looping = box(new Vehicle(1), "looping", 0, 0, 0, 1);
        looping.path = path(points);
        looping.maxSpeed = 20;
        Vehicle turning = box(new Vehicle(1), "turning", 0, 0, 0, 1);
        turning.path = path(points);
        turning.maxSpeed = 20;
        turning.kindC = 1;

        boolean jumpedBack = false;
        float highestLooping = 0, highestTurning = 0;
        for (int i = 0; i < 70; i++) {
            float before = looping.position.x;
            looping.step(app.world);
            turning.step(app.world);
            // A jump counts only when the looper was past 3.5 on x before a step and exactly at x
            // 0 after it, so sliding back does not count.
            jumpedBack |= before > 3.5f && looping.position.x == 0;
            highestLooping = Math.max(highestLooping, looping.position.y);
            highestTurning = Math.max(highestTurning, turning.position.y);
        }

        // with three points the loop turns back to the start on reaching the second
        assertTrue(jumpedBack);
        assertEquals(0, highestLooping, 0);
        // turning around, the last point is visited and the way back is walked
        assertEquals(4, highestTurning, 0.15f);
        // The turning box ends the run with pathStep at -1, walking back down its path.
        assertEquals(-1, turning.pathStep);
        assertTrue(turning.position.y < 3);
    }

    @Test
    public void aTilesDelayCommandHoldsTheBodyOnItsPathForItsMilliseconds() throws Exception {
        RecordingApp app = EngineFixture.start();
        // The body owns its own mesh, and runCommands is handed that mesh as the one passing the
        // tile.
        MobileBody walker = box(new MobileBody(1), "walker", 0, 0, 0, 1);
        walker.path = path(new float[] {0, 0, 0}, new float[] {4, 0, 0}, new float[] {8, 0, 0});
        walker.maxSpeed = 20;
        walker.mesh = new Mesh(1);
        walker.mesh.owner = walker;
        Mesh tile = new Mesh(1);
        Command hold = new Command();
        // The command under test, with extraParam 500: the body must stay put for that many
        // milliseconds.
        hold.type = 17;
        hold.extraParam = 500;
        tile.children.add(hold);
        // One step before the hold gives a position to compare against.
        walker.step(app.world);
        float before = walker.position.x;

        tile.runCommands(tile.position, walker.mesh, walker);
        walker.step(app.world);
        assertEquals(before, walker.position.x, 0);
        // once the half second has passed it walks on
        walker.lastTimeMs -= 600;
        walker.step(app.world);
        walker.step(app.world);
        assertTrue(walker.position.x > before);
    }

    @Test
    public void keyframesAreFoundByTimeWithinTheCurrentGroup() throws Exception {
        EngineFixture.start();
        Vehicle vehicle = new Vehicle(1);
        SortableList frames = new SortableList();
        // The groups go 0, 1, 0, with durations 200, 400 and 300. Group 0 covers 0–200 in index 0
        // and 200–500 in index 2; group 1 covers 0–400 in index 1.
        frames.add(frameOf(0, 200));
        frames.add(frameOf(1, 400));
        frames.add(frameOf(0, 300));

        vehicle.setSegmentType(0);
        assertEquals(500, vehicle.groupDuration(frames, 0));
        // 250 falls in index 2, 50 past its start at 200.
        assertEquals(2, vehicle.frameIndexAt(frames, 250));
        assertEquals(50, vehicle.frameOffset(frames, 2, 250), 1e-3f);
        // time wraps over the group's cycle: 600 is 99.99 into the next one
        assertEquals(0, vehicle.frameIndexAt(frames, 600));
        // At 100, inside index 0, the next frame of group 0 is index 2; index 1 is skipped because
        // it belongs to group 1.
        assertEquals(2, vehicle.nextFrameIndex(frames, 100));
        vehicle.setSegmentType(1);
        // Group 1 has only index 1, so 100 falls 100 into it.
        assertEquals(1, vehicle.frameIndexAt(frames, 100));
        assertEquals(100, vehicle.frameOffset(frames, 1, 100), 1e-3f);
    }

    @Test
    public void pathNodesAreFoundPastTheStartAndByDepthDownEveryBranch() throws Exception {
        TreeNode line = path(new float[] {0, 0, 0}, new float[] {2, 0, 0}, new float[] {4, 0, 0});
        // (5, 0, 0) lies past the end, so the nearest node is the last, at 4.
        assertEquals(4, line.findNearest(new Vector32(5, 0, 0)).position.x, 0);
        // At the root's own position the answer is the node at 2, because the root is not
        // returned.
        assertEquals(2, line.findNearest(new Vector32(0, 0, 0)).position.x, 0);
        // a spur that ends early stands for no deeper node
        TreeNode fork = new TreeNode();
        fork.linkChild(new TreeNode());
        fork.linkChild(line);
        // Depth 2 below fork: the empty spur has nothing there, so the search goes down line.
        // Line's root, at 0, is depth 1, and its child, at 2, is depth 2.
        assertEquals(2, fork.findAtDepth(2, 0).position.x, 0);
    }

    @Test
    public void aListReadAfterARemovalGivesTheElementNowAtTheIndex() {
        SortableList list = new SortableList();
        Element[] items = {new Element(), new Element(), new Element(), new Element()};
        for (Element item : items) {
            list.add(item);
        }
        // Index 1 is read before the removal. After items[1] is removed, index 2 must give
        // items[3], the element that moved down, and not an answer left from the earlier read.
        list.elementAt(1);
        list.remove(items[1]);
        assertSame(items[3], list.elementAt(2));
    }

    @Test
    public void theGridHoldsAnEntityInEveryCellItsPaddedBoundsTouch() throws Exception {
        EngineFixture.start();
        // Cells are 5 wide, with 200 to an axis and the origin in cell 100 on each axis: 100 + 100
        // × 200 + 100 × 40000 = 4020100. Moving x to 5 moves one cell along.
        assertEquals(4020100, World.gridIndex(new Vector32(0, 0, 0)));
        assertEquals(4020101, World.gridIndex(new Vector32(5, 0, 0)));
        // y 501 lands past cell 199, outside the grid, so the index is -1.
        assertEquals(-1, World.gridIndex(new Vector32(0, 501, 0)));

        Entity crate = box(new Entity(1), "crate", 0, 0, 0, 2);
        World.insertIntoGrid(crate);
        // bounds +-1.4 on each axis reach cells 99 and 100 on each: eight cells, each once
        assertEquals(8, crate.children.size());
        assertTrue(((SortableList) World.gridCells.get(4020100)).contains(crate));
        assertTrue(((SortableList) World.gridCells.get(99 + 99 * 200 + 99 * 40000)).contains(crate));

        crate.position.set(10, 0, 0);
        // At x 10 the padded bounds run from 8.6 to 11.4 on x, covering cells 101 and 102, so cell
        // 100 is left and cell 102 is joined.
        World.updateGridEntries(crate);
        assertFalse(((SortableList) World.gridCells.get(4020100)).contains(crate));
        assertTrue(((SortableList) World.gridCells.get(4020102)).contains(crate));
        // Removal empties both the grid cells and the entity's own list.
        World.removeFromGrid(crate);
        assertEquals(0, crate.children.size());
        assertFalse(((SortableList) World.gridCells.get(4020102)).contains(crate));
    }

    @Test
    public void aThrownBodyRunsTheCommandsOfATileItPassesOnce() throws Exception {
        RecordingApp app = EngineFixture.start();
        Mesh tile = new Mesh(1);
        tile.name = "doormat";
        tile.position.set(3, 0, 0);
        // State 1 makes the tile one that bodies pass through and that runs its commands as they
        // pass.
        tile.state = 1;
        tile.vertices = LevelWriter.boxPositions(1, 1, 1);
        tile.refreshBounds();
        Command chime = new Command();
        chime.type = 16;
        chime.targetName = "chime";
        tile.children.add(chime);
        World.objectsB.add(tile);
        MobileBody ball = box(new MobileBody(1), "ball", 0, 0, 0, 1);
        ball.mesh = new Mesh(1);
        ball.mesh.vertices = LevelWriter.boxPositions(1, 1, 1);
        ball.mesh.owner = ball;
        World.addObject(ball);
        // Starting from 0, the final 250 stands for exactly one chime.
        World.selectionIndex = 0;

        // At velocity 50 the ball crosses the tile at x 3 within the 40 updates and ends past x 5.
        ball.addVelocity(new Vector32(50, 0, 0));
        boolean overlapped = false;
        for (int i = 0; i < 40; i++) {
            app.world.updateListD();
            overlapped |= Math.abs(ball.position.x - 3) < 0.5f;
        }

        assertTrue(overlapped);
        assertTrue(ball.position.x > 5);
        // the chime command played once: each play adds 250
        assertEquals(250, World.selectionIndex);
    }

    @Test
    public void aCommandFindsItsTargetByItsExactNameEvenWithBrackets() throws Exception {
        EngineFixture.start();
        Vehicle door = box(new Vehicle(0), "door(1)", 0, 0, 0, 1);
        World.addObject(door);
        Command open = new Command();
        open.targetName = "door(1)";
        open.triggerName = "";
        // The name is matched exactly as written; the brackets are part of it.
        open.resolveTargets(World.renderer.world);
        assertSame(door, open.target);
    }

    @Test
    public void spawnersCopyTheirShapesOntoTheirPointsOrIntoTheirTriangles() throws Exception {
        RecordingApp app = EngineFixture.start();
        LevelWriter level = level();
        LevelWriter.Obj shape = new LevelWriter.Obj("rock", 0, 0, 0).box("brick", 1, 1, 1);
        shape.color = new float[] {0.2f, 0.4f, 0.6f, 1};
        level.sprite(1, shape);
        // The first spawner puts copies on the points (10, 0, 0) and (20, 0, 0); the second
        // scatters copies inside the triangle its nine numbers give.
        level.spawner(2, "rocks", 0, 3, 0, new String[] {"rock"}, new float[] {10, 0, 0, 20, 0, 0});
        level.spawner(3, "pebbles", 1, 4, 0, new String[] {"rock"}, new float[] {0, 0, 0, 4, 0, 0, 0, 4, 0});
        EngineFixture.load(app, level.bytes());

        // The shape plus three and four copies make 8. The loop below checks indices 1 to 7, and
        // none of them is the shape.
        assertEquals(8, World.layerA.size());
        Vehicle rock = World.findComponent("rock");
        for (int i = 1; i < 8; i++) {
            Vehicle copy = (Vehicle) World.layerA.get(i);
            assertNotSame(rock, copy);
            assertSame(World.textureCache.get("brick"), copy.textures[0]);
            assertEquals(0.4f, copy.getGreen(), 0);
            if (i <= 3) {
                // Copies take the shape's name and a count that starts again at 1 for each
                // spawner: rock1 to rock3, then rock1 to rock4.
                assertEquals("rock" + i, copy.name);
                assertTrue(copy.position.x == 10 || copy.position.x == 20);
            } else {
                // inside the triangle (0,0), (4,0), (0,4)
                assertEquals("rock" + (i - 3), copy.name);
                assertTrue(copy.position.x >= 0 && copy.position.y >= 0 && copy.position.x + copy.position.y <= 4.001f);
            }
        }
    }
}
