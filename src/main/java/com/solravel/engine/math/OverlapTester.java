/*
 * Decides whether the triangle held in vertexA, vertexB and vertexC touches a sphere by searching
 * for a separation: beyond the triangle's plane, beyond a vertex, or beyond an edge. The caller
 * fills the three vertex fields and then calls intersects, which first shifts them in place so the
 * sphere center becomes the origin. The vertices are therefore changed by each call and must be
 * set again before the next one. Every intermediate vector is an instance field reused across
 * calls, and all comparisons use squared, scaled quantities, so no square root or division is
 * taken.
 */
package com.solravel.engine.math;

/**
 * Tests whether a triangle overlaps a sphere in 3D space.
 */
public class OverlapTester {

    public Vector32 vertexA = new Vector32();
    public Vector32 vertexB = new Vector32();
    public Vector32 vertexC = new Vector32();
    public Vector32 normal = new Vector32();

    // Temporary Variables
    public Vector32 edgeAB = new Vector32();
    public Vector32 edgeAC = new Vector32();
    public Vector32 edgeBC = new Vector32();
    public Vector32 edgeCA = new Vector32();

    // Temporary Variables
    public Vector32 axisA = new Vector32();
    public Vector32 axisB = new Vector32();
    public Vector32 axisC = new Vector32();
    public Vector32 crossA = new Vector32();
    public Vector32 crossB = new Vector32();
    public Vector32 crossC = new Vector32();

    // Temporary Variables
    public Vector32 offset = new Vector32();

    /**
     * Example: A = (0, 0, 2), B = (1, 0, 2), C = (0, 1, 2), with the center at the origin and
     * radius 1, gives normal (0, 0, 1) and A·normal = 2. Since 4 > 1, the face test fires and the
     * result is false.
     */
    public boolean intersects(Vector32 center, float radius) {

        // Compute vertices relative to the sphere
        vertexA.subtractInto(vertexA, center);
        vertexB.subtractInto(vertexB, center);
        vertexC.subtractInto(vertexC, center);

        // Compute square of radius
        float sqrRadius = radius * radius;

        // Compute edges of triangle
        vertexB.subtractInto(edgeAB, vertexA);
        vertexC.subtractInto(edgeAC, vertexA);

        // Compute normal to the triangle
        this.edgeAB.cross(this.normal, this.edgeAC);

        // Face Test
        float distOfFace = this.vertexA.dot(this.normal);

        // Both sides are scaled by |normal|², which avoids dividing by the normal's length. A
        // degenerate triangle gives a zero normal, which makes both sides 0, so this test then
        // never separates.
        boolean faceTest = distOfFace * distOfFace > this.normal.dot(this.normal) * sqrRadius;

        // Dot products of the vertices relative to the sphere center
        float dotAA = this.vertexA.dot(this.vertexA);
        float dotAB = this.vertexA.dot(this.vertexB);
        float dotAC = this.vertexA.dot(this.vertexC);
        float dotBB = this.vertexB.dot(this.vertexB);
        float dotBC = this.vertexB.dot(this.vertexC);
        float dotCC = this.vertexC.dot(this.vertexC);

        // Vertex distance tests
        boolean vertexCenterTest = (dotAA > sqrRadius && dotAB > dotAA && dotAC > dotAA);
        // Each clause separates when its vertex lies outside the sphere and both other vertices
        // lie beyond the plane through that vertex perpendicular to it. For example, dotAB > dotAA
        // is the same as A·(B − A) > 0.
        vertexCenterTest |= (dotBB > sqrRadius && dotAB > dotBB && dotBC > dotBB);
        vertexCenterTest |= (dotCC > sqrRadius && dotAC > dotCC && dotBC > dotCC);

        // Squared edge lengths
        float dotEdgeAB = this.edgeAB.dot(this.edgeAB);
        this.vertexC.subtractInto(this.edgeBC, vertexB);
        float dotEdgeBC = this.edgeBC.dot(this.edgeBC);

        this.vertexA.subtractInto(this.edgeCA, vertexC);
        float dotEdgeCA = this.edgeCA.dot(this.edgeCA);

        // Further edge tests
        this.edgeAB.scaleInto(this.offset, dotAB - dotAA);
        // dotAB − dotAA equals A·(B − A), so axisA is |AB|² times the vector from the center to
        // the nearest point on the line through A and B. axisB and axisC are built the same way
        // for their edges.
        this.vertexA.scaleInto(this.axisA, dotEdgeAB);
        this.axisA.subtractInto(this.axisA, offset);

        this.edgeBC.scaleInto(this.offset, dotBC - dotBB);
        this.vertexB.scaleInto(axisB, dotEdgeBC);
        this.axisB.subtractInto(axisB, offset);

        this.edgeCA.scaleInto(this.offset, dotAC - dotCC);
        this.vertexC.scaleInto(this.axisC, dotEdgeCA);
        this.axisC.subtractInto(this.axisC, offset);

        // crossA is |AB|² times the vector from that nearest point to the third vertex C. A
        // positive dot product with axisA therefore means C lies on the far side of that point
        // from the center.
        this.vertexC.scaleInto(crossA, dotEdgeAB);
        this.crossA.subtractInto(this.crossA, this.axisA);

        this.vertexA.scaleInto(this.crossB, dotEdgeBC);
        this.crossB.subtractInto(this.crossB , this.axisB);

        this.vertexB.scaleInto(this.crossC, dotEdgeCA);
        this.crossC.subtractInto(this.crossC , this.axisC);

        // Further test with edge distances
        boolean findEdgeTestA = this.axisA.dot(this.axisA) > sqrRadius * dotEdgeAB * dotEdgeAB && this.axisA.dot(this.crossA) > 0.0f;
        // Each edge test separates when the scaled squared distance exceeds r² times |edge|⁴ and
        // the opposite vertex is on the far side. A zero-length edge makes both sides 0, so that
        // edge cannot separate.
        boolean findEdgeTestB = this.axisB.dot(this.axisB) > sqrRadius * dotEdgeBC * dotEdgeBC && this.axisB.dot(this.crossB) > 0.0f;
        boolean findEdgeTestC = this.axisC.dot(this.axisC) > sqrRadius * dotEdgeCA * dotEdgeCA && this.axisC.dot(this.crossC) > 0.0f;

        // Touching exactly at the radius counts as an overlap, because every test uses a strict
        // comparison.
        return !(faceTest || vertexCenterTest || findEdgeTestA || findEdgeTestB || findEdgeTestC);
    }
}
