package com.solravel.engine;

import static com.solravel.engine.EngineFixture.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.EngineFixture.RecordingApp;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 4, the engine's half: a touch reaches World and the renderer's hooks, the pick ray finds the
 * nearest object under the finger, and a picked body follows the finger. The camera stands at
 * (0, 0, 10) and looks down -z on a 1280 x 720 screen.
 */
public class TouchPickTest {

    @Test
    public void aTouchPicksTheNearestObjectAndDragsThePickedBodyUnderTheFinger() throws Exception {
        RecordingApp app = EngineFixture.start();
        Vehicle far = box(new Vehicle(1), "far", 0, 0, -2, 1);
        Vehicle near = box(new Vehicle(1), "near", 0, 0, 2, 1);
        far.pickable = near.pickable = 1;
        MobileBody ball = box(new MobileBody(1), "ball", 3, 0, 0, 1);
        World.addObject(far);
        World.addObject(near);
        World.addObject(ball);
        float[] projection = app.world.projectionMatrix;
        int ballX = Math.round((3 * projection[0] / 10 + 1) * 640);

        app.touchDown(640, 360, 0, 0);
        assertSame(near, World.pickedObject);
        app.touchDown(ballX, 360, 0, 0);
        assertSame(ball, World.pickedMovable);
        app.touchDragged(ballX, 260, 0);
        app.touchUp(ballX, 260, 0, 0);

        // the ball keeps the depth of its front face, where the ray met it, and sits under the finger
        float depth = 10 - ball.position.z;
        assertEquals(9.5f, depth, 1e-3f);
        assertEquals(ballX / 640f - 1, ball.position.x / depth * projection[0], 1e-3f);
        assertEquals(1 - 260 / 360f, ball.position.y / depth * projection[5], 1e-3f);
        assertEquals(Arrays.asList("press 640 360 near", "press " + ballX + " 360 null", "drag " + ballX + " 260",
                "tap " + ballX + " 260"), app.hooks);
    }

    @Test
    public void raysHitTrianglesFromTheFrontAndMeshesAtTheirNearestTriangle() throws Exception {
        EngineFixture.start();
        Ray ray = new Ray();
        ray.origin.set(0, 0, 5);
        ray.direction.set(0, 0, -1);
        Vector32 a = new Vector32(-1, -1, 0), b = new Vector32(1, -1, 0), c = new Vector32(0, 1, 0);
        assertTrue(ray.intersectTriangle(a, b, c, true));
        assertEquals(5, ray.hitDistance, 1e-6f);
        assertFalse(ray.intersectTriangle(b, a, c, true));
        assertTrue(ray.intersectTriangle(b, a, c, false));
        assertFalse(ray.intersectTriangle(new Vector32(2, -1, 0), new Vector32(4, -1, 0), new Vector32(3, 1, 0), false));

        // a mesh of two triangles, the nearer one at z = 1; a collider counts along the segment only
        Mesh mesh = new Mesh(1);
        mesh.position.set(0, 0, 0);
        mesh.vertices = new float[] {-1, -1, -1, 1, -1, -1, 0, 1, -1, -1, -1, 1, 1, -1, 1, 0, 1, 1};
        mesh.refreshBounds();
        assertTrue(World.intersectsEntity(mesh, ray));
        assertEquals(4, World.nearestHit, 1e-6f);
        assertEquals(1, World.hitNormal.z, 1e-6f);
        World.colliders.add(mesh);
        ray.direction.set(0, 0, -10);
        assertTrue(World.raycastAny(ray));
        ray.direction.set(0, 0, -2);
        assertFalse(World.raycastAny(ray));
    }
}
