/*
 * Places objects at known depths in front of the fixture's camera and sends touches through the
 * app, checking the picked object and the hooks the renderer receives. It then tests the pick
 * ray's own pieces on set numbers: triangle hits with and without back faces, a mesh's nearest
 * triangle, colliders along a segment, and the box slab test with a direction component near zero.
 */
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
 * A touch reaches World and the renderer's hooks, and the pick ray finds the nearest object under
 * the finger; the camera stands at (0, 0, 10) and looks down -z on a 1280 x 720 screen. Taking,
 * drawing and throwing the food, as GameWorld joins them to the pick, is FoodTest's.
 */
public class TouchPickTest {

    @Test
    public void aTouchPicksTheNearestObjectAndEachTouchReachesTheRenderer() throws Exception {
        RecordingApp app = EngineFixture.start();
        Vehicle far = box(new Vehicle(1), "far", 0, 0, -2, 1);
        Vehicle near = box(new Vehicle(1), "near", 0, 0, 2, 1);
        far.pickable = near.pickable = 1;
        World.addObject(far);
        World.addObject(near);

        // The centre of the screen casts the ray straight down -z from z 10. near, at z 2, is met
        // before far at z -2.
        app.touchDown(640, 360, 0, 0);
        assertSame(near, World.pickedObject);
        app.touchDragged(640, 260, 0);
        app.touchUp(640, 260, 0, 0);
        // The press records the picked object's name; the drag and the tap record only their
        // coordinates.
        assertEquals(Arrays.asList("press 640 360 near", "drag 640 260", "tap 640 260"), app.hooks);
    }

    @Test
    public void raysHitTrianglesFromTheFrontAndMeshesAtTheirNearestTriangle() throws Exception {
        EngineFixture.start();
        Ray ray = new Ray();
        ray.origin.set(0, 0, 5);
        ray.direction.set(0, 0, -1);
        Vector32 a = new Vector32(-1, -1, 0), b = new Vector32(1, -1, 0), c = new Vector32(0, 1, 0);
        // a, b and c wind counter-clockwise seen from +z, so the triangle faces the ray. The plane
        // z = 0 lies 5 from the origin.
        assertTrue(ray.intersectTriangle(a, b, c, true));
        assertEquals(5, ray.hitDistance, 1e-6f);
        // Reversed winding faces away from the ray: it is rejected when the last argument is true
        // and hit when it is false.
        assertFalse(ray.intersectTriangle(b, a, c, true));
        assertTrue(ray.intersectTriangle(b, a, c, false));
        assertFalse(ray.intersectTriangle(new Vector32(2, -1, 0), new Vector32(4, -1, 0), new Vector32(3, 1, 0), false));

        // a mesh of two triangles, the nearer one at z = 1; a collider counts along the segment only
        Mesh mesh = new Mesh(1);
        mesh.position.set(0, 0, 0);
        // The two triangles lie at z -1 and z 1; from z 5 the nearer one is 4 away.
        mesh.vertices = new float[] {-1, -1, -1, 1, -1, -1, 0, 1, -1, -1, -1, 1, 1, -1, 1, 0, 1, 1};
        mesh.refreshBounds();
        assertTrue(World.intersectsEntity(mesh, ray));
        assertEquals(4, World.nearestHit, 1e-6f);
        assertEquals(1, World.hitPoint.z, 1e-6f);
        World.colliders.add(mesh);
        // The direction's length sets the segment's end: 10 reaches z 1, while 2 stops at z 3,
        // short of the mesh.
        ray.direction.set(0, 0, -10);
        assertTrue(World.raycastAny(ray));
        ray.direction.set(0, 0, -2);
        assertFalse(World.raycastAny(ray));

        // a direction component so small that it counts as zero still crosses its slab
        Vector32 min = new Vector32(-1, -1, -1), max = new Vector32(1, 1, 1);
        ray.direction.set(0, -1e-9f, -1);
        // The ray enters the box through its z = 1 face, 4 from the origin at z 5.
        assertTrue(ray.intersectsSlab(min, max, 0, 3e8f));
        assertEquals(4, ray.hitDistance, 1e-6f);
        ray.origin.set(0, 5, 0);
        ray.direction.set(0, -1, -1e-9f);
        assertTrue(ray.intersectsSlab(min, max, 0, 3e8f));
    }
}
