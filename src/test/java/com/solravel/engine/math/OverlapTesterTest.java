/*
 * Checks OverlapTester's sphere-against-triangle test on one right triangle in the z = 0 plane:
 * over its face, beside an edge and off its corners. A sphere whose distance to the triangle
 * equals its radius, such as (2, 2, 1) with radius 1, counts as overlapping.
 */
package com.solravel.engine.math;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverlapTesterTest {

    private boolean overlaps(Vector32 center, float radius) {
        OverlapTester tester = new OverlapTester();
        tester.vertexA.set(0f, 0f, 0f);
        tester.vertexB.set(10f, 0f, 0f);
        tester.vertexC.set(0f, 10f, 0f);
        return tester.intersects(center, radius);
    }

    @Test
    public void sphereOverFaceOverlapsOnlyWithinItsRadius() {
        assertTrue(overlaps(new Vector32(2f, 2f, 1f), 1.5f));
        assertTrue(overlaps(new Vector32(2f, 2f, 1f), 1f));
        assertFalse(overlaps(new Vector32(2f, 2f, 3f), 1f));
    }

    @Test
    public void sphereBesideAnEdgeOrVertexIsSeparated() {
        // (5, -3) is 3 from the edge y = 0, and (8, 8) is 6 / √2 ≈ 4.24 from the edge x + y = 10;
        // both are beyond radius 2.
        assertFalse(overlaps(new Vector32(5f, -3f, 0f), 2f));
        assertTrue(overlaps(new Vector32(5f, -1f, 0f), 2f));
        assertFalse(overlaps(new Vector32(-3f, -3f, 0f), 2f));
        assertFalse(overlaps(new Vector32(8f, 8f, 0f), 2f));
    }
}
