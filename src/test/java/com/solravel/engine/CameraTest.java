/*
 * Drives the World camera through whole frames and checks where it ends and which way it faces.
 * Each test starts a fresh world from EngineFixture, places a target vehicle, and sets a follow
 * mode or queues commands. It then runs frames and reads back the negated camera point and yaw.
 * Camera state lives in static World fields, so tests undo what they set themselves, such as the
 * cutscene flag and identityVec.
 */
package com.solravel.engine;

import static com.solravel.engine.EngineFixture.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.EngineFixture.RecordingApp;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

import org.junit.Test;

/**
 * The camera's follow modes, its path animation and the level's camera commands, run frame
 * by frame in render's order. World keeps the camera point negated: home (0, 0, -10) is the camera
 * standing at (0, 0, 10).
 */
public class CameraTest {

    /**
     * Each frame ticks the world, runs the queued effects, then updates the camera. A command
     * fired before a frame has therefore moved the camera by that frame's end, which is why one
     * frame is enough in scriptedCommands.
     */
    static void frames(World world, int count) {
        for (int i = 0; i < count; i++) {
            world.tick();
            world.processEffects();
            world.updateCamera();
        }
    }

    /**
     * Queues a level command; amount is the number World.triggerEffect fires it by, so effect(9,
     * 7) runs on triggerEffect(7, 1). The command is returned so the caller can set its position
     * or extraParam.
     */
    static Command effect(int type, int amount) {
        Command command = new Command();
        command.type = type;
        command.amount = amount;
        World.effects.add(command);
        return command;
    }

    @Test
    public void theCameraAimsFromHomeThenFollowsItsTargetOnTheLevelsCommand() throws Exception {
        RecordingApp app = EngineFixture.start();
        Vehicle target = box(new Vehicle(1), "granny", 4, 0, 0, 1);
        World.setTarget(target);
        World.targetOffset.set(-4, 0, 10);
        World.forceMovementMode(2);
        effect(9, 7).extraParam = 1;

        frames(app.world, 300);
        assertEquals(0, World.getCameraX(), 1e-4f);
        assertEquals(-10, World.getCameraZ(), 1e-4f);
        // turned towards the target: atan(4 / 10) is 21.8 degrees
        assertEquals(21.8f, World.getCameraAngleY(), 0.5f);

        // Firing 7 runs the queued type-9 command, whose extraParam 1 becomes the mode. Mode 1
        // follows the target: x 6 plus offset -4 gives 2, and z 0 plus 10 gives 10, read negated
        // as -2 and -10. The trigger also reaches the renderer's onPause and onKeyFrame(7) hooks.
        World.triggerEffect(7, 1);
        target.position.x = 6;
        frames(app.world, 300);
        assertEquals(1, World.getMovementMode());
        assertEquals(-2, World.getCameraX(), 1e-3f);
        assertEquals(-10, World.getCameraZ(), 1e-3f);
        assertTrue(app.hooks.contains("pause"));
        assertTrue(app.hooks.contains("key 7"));
    }

    @Test
    public void eachFollowModeMovesAndAimsTheCameraItsOwnWay() throws Exception {
        RecordingApp app = EngineFixture.start();
        World.setTarget(box(new Vehicle(1), "granny", 0, 0, -10, 1));
        TreeNode path = new TreeNode();
        path.position.set(-10, 0, -2);
        TreeNode end = new TreeNode();
        end.position.set(10, 0, -2);
        path.linkChild(end);

        // mode 5 only aims: the target straight ahead needs no turn, one to the left needs one
        World.forceMovementMode(5);
        frames(app.world, 200);
        assertEquals(0, World.getCameraAngleY(), 1e-3f);
        assertEquals(-10, World.getCameraZ(), 1e-4f);
        // The camera at (0, 0, 10) and the target at (-20, 0, -10) are 20 apart across and 20
        // deep, so atan(20 / 20) gives a 45-degree turn, negative to the left.
        World.getTarget().position.x = -20;
        frames(app.world, 400);
        assertEquals(-45, World.getCameraAngleY(), 0.5f);

        // mode 6 slides along the path to its point nearest the aim point, kept negated in
        // identityVec like the camera: (3, 0, 0) gives the path's point (3, 0, -2)
        World.forceMovementMode(6);
        World.activeAnimation = path;
        World.identityVec.set(-3, 0, 0);
        frames(app.world, 400);
        assertEquals(-3, World.getCameraX(), 1e-3f);
        assertEquals(2, World.getCameraZ(), 1e-3f);

        // mode 7 eases the camera to the aim point itself
        World.forceMovementMode(7);
        // The aim point (3, 0, 0) stored negated is (-3, 0, 0), so x stays -3 while z moves from 2
        // to 0.
        frames(app.world, 400);
        assertEquals(-3, World.getCameraX(), 1e-3f);
        assertEquals(0, World.getCameraZ(), 1e-3f);
        // identityVec is static World state; zeroing it leaves no aim point behind for the next
        // test.
        World.identityVec.setZero();
    }

    @Test
    public void aCameraPathIsFollowedNodeByNodeLookingAhead() throws Exception {
        RecordingApp app = EngineFixture.start();
        World.setTarget(box(new Vehicle(1), "granny", 0, 0, 0, 1));
        TreeNode path = new TreeNode();
        TreeNode second = new TreeNode();
        TreeNode third = new TreeNode();
        path.position.set(0, 0, 10);
        second.position.set(0, 5, 10);
        third.position.set(5, 5, 10);
        path.linkChild(second);
        second.linkChild(third);
        World.forceMovementMode(2);
        World.followingTarget = true;
        // a tile's command 4 puts the camera on the path from its first node
        Mesh tile = new Mesh(1);
        Command onPath = new Command();
        onPath.category = 3;
        onPath.type = 4;
        onPath.target = path;
        tile.children.add(onPath);
        // runAfterCommands runs the tile's commands with no body in contact; the category-3
        // command of type 4 is the one that hands the camera its path.
        tile.runAfterCommands(tile.position);

        // The largest yaw over the run is kept because the camera ends turned the other way, at
        // -26.6 degrees. Only that peak shows it looked ahead towards the third node at x 5.
        float mostTurned = 0;
        for (int i = 0; i < 300; i++) {
            frames(app.world, 1);
            mostTurned = Math.max(mostTurned, World.getCameraAngleY());
        }
        // on its way it looked ahead to the next node, turning towards +x
        assertTrue(mostTurned > 15);
        // it stops on the last node and looks at its target from there: atan(5 / 10) is 26.6 degrees
        assertEquals(2, World.pathIndex);
        assertEquals(-5, World.getCameraX(), 1e-3f);
        assertEquals(-5, World.getCameraY(), 1e-3f);
        assertEquals(-10, World.getCameraZ(), 1e-3f);
        assertEquals(-26.6f, World.getCameraAngleY(), 0.5f);

        // without a path the camera returns home
        World.activeAnimation = null;
        frames(app.world, 10);
        assertEquals(-10, World.getCameraZ(), 1e-3f);
        assertEquals(0, World.getCameraY(), 1e-3f);
    }

    @Test
    public void scriptedCommandsPlaceTheCameraUnlessACutsceneHoldsIt() throws Exception {
        RecordingApp app = EngineFixture.start();
        World.setTarget(box(new Vehicle(1), "granny", 1, 1, 1, 1));
        effect(5, 3).position.set(2, 3, 4);
        effect(19, 3).position.set(10, 20, 30);
        // Both commands carry amount 3, so one trigger runs both. Type 5 stores the point (2, 3,
        // 4) negated, giving x -2 and z -4, and type 19 takes the yaw from its point's y, exactly
        // 20.
        World.triggerEffect(3, 1);
        frames(app.world, 1);
        assertEquals(-2, World.getCameraX(), 0);
        assertEquals(-4, World.getCameraZ(), 0);
        assertEquals(20, World.getCameraAngleY(), 0);
        assertTrue(app.hooks.contains("show"));

        // a contact with a tile: its command 5 moves the camera (y and z negated) and keeps the
        // target's offset from there, command 9 sets the mode
        Mesh tile = new Mesh(1);
        Command place = new Command();
        place.type = 5;
        place.position.set(7, 8, 9);
        Command mode = new Command();
        mode.type = 9;
        mode.intParam = 1;
        tile.children.add(place);
        tile.children.add(mode);
        MobileBody body = box(new MobileBody(1), "ball", 0, 0, 0, 1);
        body.mesh = new Mesh(1);
        body.mesh.owner = body;
        // runCommands gets the tile's position, the touching mesh and its body; body.mesh.owner is
        // set so that the mesh leads back to the ball.
        tile.runCommands(tile.position, body.mesh, body);
        assertEquals(7, World.getCameraX(), 0);
        assertEquals(-8, World.getCameraY(), 0);
        assertEquals(-8, World.targetOffset.x, 0);
        assertEquals(1, World.getMovementMode());

        World.setCutscene(true);
        tile.runCommands(tile.position, body.mesh, body);
        // While the cutscene holds, setCameraPosition and setMovementMode leave the camera at x 7
        // and the mode at 1. The flag is static, so the test clears it before it ends.
        World.setCameraPosition(0, 0, 0);
        World.setMovementMode(2);
        assertEquals(7, World.getCameraX(), 0);
        assertEquals(1, World.getMovementMode());
        World.setCutscene(false);
    }

    @Test
    public void anglesComeFromADirectionOfAnyLength() {
        Vector32 angles = new Vector32();
        // (3, 0, 3) has a length of about 4.24, not 1, yet its yaw is still atan(3 / 3), 45
        // degrees, so the direction needs no normalising first.
        AngleUtil.setAngleFromNormal(new Vector32(3, 0, 3), angles);
        assertEquals(45, angles.y, 1e-3f);
    }

    @Test
    public void matricesMultipliedOnTwoThreadsKeepTheirOwnProducts() throws Exception {
        boolean[] wrong = new boolean[2];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            int index = t;
            threads[t] = new Thread(() -> {
                // Thread 0 turns by 0 radians and thread 1 by 1. A rotation times itself turns
                // twice as far, so out[1][1] must read cos(0) = 1 and cos(2), about -0.416, on
                // every pass. A product leaking from the other thread would show as a different
                // value.
                Matrix42 rotation = new Matrix42(), out = new Matrix42();
                rotation.setRotationX(index);
                for (int i = 0; i < 200000; i++) {
                    rotation.multiply(out, rotation);
                    // The flag is or-ed in, so a single bad pass out of 200000 keeps it set.
                    wrong[index] |= Math.abs(out.elements[1][1] - (float) Math.cos(2 * index)) > 1e-4f;
                }
            });
            threads[t].start();
        }
        threads[0].join();
        threads[1].join();
        assertTrue(!wrong[0] && !wrong[1]);
    }
}
