/*
 * Holds a ray or segment and runs intersection tests against a plane, an axis-aligned box and a
 * triangle, storing results in hitDistance and hitPoint. pointAlong and intersectPlane treat
 * direction as the segment's end point. intersectsSlab and intersectTriangle use direction as a
 * vector added to origin. The package-private vectors are scratch space reused by the calls, and
 * intersectPlane overwrites planeNormal, so results must be read before the next test.
 */
package com.solravel.engine.math;

public class Ray {

    /**
     * Scratch for the triangle test: edges from v0, then pVec = direction × edge2, tVec = origin −
     * v0 and qVec = tVec × edge1.
     */
    Vector32 edge1 = new Vector32();
    Vector32 edge2 = new Vector32();
    Vector32 pVec = new Vector32();
    Vector32 qVec = new Vector32();
    Vector32 tVec = new Vector32();
    Vector32 scratch = new Vector32();
    /**
     * Returned by pointAlong and overwritten by its next call.
     */
    Vector32 alongPoint = new Vector32();

    public Vector32 origin;
    public Vector32 direction;
    public Vector32 hitPoint;
    public Vector32 planeNormal;
    /**
     * Set by each hit: a fraction of the segment for intersectPlane, and a parameter along
     * direction for the other two tests.
     */
    public float hitDistance;

    //    /    Constructors     /    //
    public Ray() {
        this.origin = new Vector32();
        this.direction = new Vector32();
        this.hitPoint = new Vector32();
        this.planeNormal = new Vector32();
        this.hitDistance = 0.0F;
    }

    //     /    Methods     /    //
    public Vector32 pointAlong(float t) {
        // Computes origin + t·(direction − origin): t = 0 gives origin, t = 1 gives direction, and
        // 0.5 gives the midpoint.
        this.direction.subtractInto(this.alongPoint, this.origin);
        this.alongPoint.scaleInto(this.alongPoint, t);
        this.alongPoint.add(this.alongPoint, this.origin);
        return this.alongPoint;
    }

    public boolean intersectPlane(Vector32 point) {
        // The segment vector from origin to direction serves as the plane normal, and the
        // denominator works out to its squared length, which is zero only when direction equals
        // origin.
        this.direction.subtractInto(this.planeNormal, this.origin);
        float alongEnd = this.planeNormal.dot(this.direction);
        float denominator = alongEnd - this.planeNormal.dot(this.origin);
        boolean hit;
        if (AngleUtil.isZero(denominator)) {
            hit = false;
        } else {
            float pointDot = this.planeNormal.dot(point);
            // The result is the fraction at which the plane through point, perpendicular to the
            // segment, cuts it. Origin (0,0,0), direction (2,0,0) and point (1,5,0) give normal
            // (2,0,0), 2/4 = 0.5 and hitPoint (1,0,0).
            this.hitDistance = (pointDot - this.planeNormal.dot(this.origin)) / denominator;
            // planeNormal is scaled in place, so after a hit it holds the offset from origin to
            // hitPoint rather than the segment vector.
            this.planeNormal.scaleInto(this.planeNormal, this.hitDistance);
            this.origin.add(this.hitPoint, this.planeNormal);
            hit = true;
        }

        return hit;
    }

    public boolean intersectsSlab(Vector32 min, Vector32 max, float minDistance, float maxDistance) {
        // A zero component is replaced by 3e8 so the slab bounds stay finite instead of dividing
        // by zero; each slab's near and far bound follow the sign of the inverse that scales them.
        float invX = AngleUtil.isZero(this.direction.x) ? 3.0E8F : 1.0F / this.direction.x;
        float tMin;
        float tMax;
        // Origin x 0, direction x 2 (inverse 0.5) and a box spanning x 2 to 4 give entry 1 and
        // exit 2; a negative inverse swaps which face is the entry.
        if (invX >= 0.0F) {
            tMin = (min.x - this.origin.x) * invX;
            tMax = invX * (max.x - this.origin.x);
        } else {
            tMin = (max.x - this.origin.x) * invX;
            tMax = invX * (min.x - this.origin.x);
        }

        float inverse = AngleUtil.isZero(this.direction.y) ? 3.0E8F : 1.0F / this.direction.y;
        float tNear;
        float tFar;
        if (inverse >= 0.0F) {
            tNear = (min.y - this.origin.y) * inverse;
            tFar = inverse * (max.y - this.origin.y);
        } else {
            tNear = (max.y - this.origin.y) * inverse;
            tFar = inverse * (min.y - this.origin.y);
        }

        // Disjoint X and Y intervals mean a miss; otherwise the two are narrowed to their overlap
        // before the Z slab is tested.
        if (!(tMin > tFar) && !(tNear > tMax)) {
            tMin = tNear > tMin ? tNear : tMin;
            tMax = tFar < tMax ? tFar : tMax;
            inverse = AngleUtil.isZero(this.direction.z) ? 3.0E8F : 1.0F / this.direction.z;
            if (inverse >= 0.0F) {
                tNear = (min.z - this.origin.z) * inverse;
                tFar = (max.z - this.origin.z) * inverse;
            } else {
                tNear = (max.z - this.origin.z) * inverse;
                tFar = (min.z - this.origin.z) * inverse;
            }

            // True when the entry/exit interval over all three axes overlaps the range minDistance
            // to maxDistance. hitDistance receives the entry distance.
            this.hitDistance = tNear > tMin ? tNear : tMin;
            return !(tMin > tFar) && !(tNear > tMax) ? (tNear > tMin ? tNear : tMin) < maxDistance && (tFar < tMax ? tFar : tMax) > minDistance : false;
        } else {
            return false;
        }
    }

    /**
     * Möller–Trumbore test. With culling, only a determinant of at least 1e-5 (one winding)
     * passes, u and v are compared against det unscaled, and a single division comes at the end.
     */
    public boolean intersectTriangle(Vector32 v0, Vector32 v1, Vector32 v2, boolean cullBackFaces) {
        boolean hit = false;
        v1.subtractInto(this.edge1, v0);
        v2.subtractInto(this.edge2, v0);
        this.direction.cross(this.pVec, this.edge2);
        float det = this.edge1.dot(this.pVec);
        float u;
        float v;
        if (cullBackFaces) {
            if (det < 1.0E-5F) {
                return hit;
            }

            this.origin.subtractInto(this.tVec, v0);
            u = this.tVec.dot(this.pVec);
            if (u < 0.0F || u > det) {
                return hit;
            }

            this.tVec.cross(this.qVec, this.edge1);
            v = this.direction.dot(this.qVec);
            if (v < 0.0F || u + v > det) {
                return hit;
            }

            this.hitDistance = this.edge2.dot(this.qVec);
            this.hitDistance = 1.0F / det * this.hitDistance;
        } else {
            // Without culling, either winding passes; only a determinant within 1e-5 of zero, from
            // a ray parallel to the triangle's plane, is rejected.
            if (det > -1.0E-5F && det < 1.0E-5F) {
                return hit;
            }

            float inverse = 1.0F / det;
            this.origin.subtractInto(this.tVec, v0);
            u = this.tVec.dot(this.pVec) * inverse;
            // u, v and u + v are barycentric bounds, so the hit lies inside the triangle only when
            // all three stay within 0 to 1.
            if (u < 0.0F || u > 1.0D) {
                return hit;
            }

            this.tVec.cross(this.qVec, this.edge1);
            v = this.direction.dot(this.qVec) * inverse;
            if (v < 0.0F || u + v > 1.0D) {
                return hit;
            }

            // hitDistance is the parameter along direction and its sign is not checked, so a
            // triangle behind origin gives a negative distance and still returns true.
            this.hitDistance = this.edge2.dot(this.qVec);
            this.hitDistance *= inverse;
        }

        // Here direction acts as a vector, origin + direction·hitDistance, unlike in pointAlong.
        this.hitPoint.x = this.origin.x + this.direction.x * this.hitDistance;
        this.hitPoint.y = this.origin.y + this.direction.y * this.hitDistance;
        this.hitPoint.z = this.origin.z + this.direction.z * this.hitDistance;
        return true;
    }
}
