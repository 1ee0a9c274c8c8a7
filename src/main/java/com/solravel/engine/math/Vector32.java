package com.solravel.engine.math;

import com.solravel.engine.Element;

/**
 * Vector32 (Vector3): 3-dimensional float vector.
 * Variables: x, y, z
 * Constructors: No Arguments, Specific Value, Equivalent Vector
 *
 * @see Element
 */
public class Vector32 extends Element {

    public float x, y, z;

    /**
     * Empty Constructor: Creates a point on the origin
     */
    public Vector32() {
        this(0.0f, 0.0f, 0.0f);
    }

    /**
     * Explicit Constructor: Creates a point based off three floats
     * @param x x-axis value
     * @param y y-axis value
     * @param z z-axis value
     */
    public Vector32(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copy Constructor: Makes a similar vector
     * @param vector Vector to be copied.
     */
    public Vector32(Vector32 vector) {
        this.x = vector.x;
        this.y = vector.y;
        this.z = vector.z;
    }

    /**
     * Computes the squared distance between two vectors
     *
     * Formula:
     * (qx - px)^2 + (qy - py)^2 + (qz - pz)^2
     *
     * @param p First Vector
     * @param q Second Vector
     * @return Returns the squared distance
     */
    public static float distanceSquared(Vector32 p, Vector32 q) {
        // Example: p = (0, 0, 0) and q = (1, 2, 2) give 9. Swapping p and q gives the same result.
        float xDistance = q.x - p.x;
        float yDistance = q.y - p.y;
        float zDistance = q.z - p.z;
        return xDistance * xDistance + yDistance * yDistance + zDistance * zDistance;
    }

    /**
     * Checks if the values of each axis are near zero
     * @param epsilon maximum absolute value per axis
     * @return returns true if the values are between the boundaries
     */
    public boolean isNearZero(float epsilon) {
        // Bounds are inclusive per axis. A negative epsilon always returns false.
        return Math.abs(x) <= epsilon && Math.abs(y) <= epsilon && Math.abs(z) <= epsilon;
    }

    /**
     * Negates the vector
     */
    public void negate() {
        x = -x;
        y = -y;
        z = -z;
    }

    /**
     * Sets the vector to a specific value
     * @param a x-axis value
     * @param b y-axis value
     * @param c z-axis value
     */
    public void set(float a, float b, float c) {
        x = a;
        y = b;
        z = c;
    }

    /**
     * Sets the vector to a vector
     * @param b Vector to be set to
     */
    public void set(Vector32 b) {
        x = b.x;
        y = b.y;
        z = b.z;
    }

    /**
     * Checks if one value is similar to another value
     * @param b Value to be compared against
     * @param delta the distances in float
     * @return true if the values are near equal
     */
    public boolean nearlyEquals(Vector32 b, float delta) {
        // Inclusive per-axis bounds: a box test, not a distance test. Any NaN component gives
        // false.
        return Math.abs(b.x - x) <= delta && Math.abs(b.y - y) <= delta && Math.abs(b.z - z) <= delta;
    }

    /**
     * Checks if two vectors are nearly equal to eachother based off a delta
     * @param b Value to be compared with
     * @param deltaX x-axis value
     * @param deltaY y-axis value
     * @param deltaZ z-axis value
     * @return Returns true if the values are within the defined boundaries
     */
    public boolean nearlyEqualsPerAxis(Vector32 b, float deltaX, float deltaY, float deltaZ) {
        return Math.abs(b.x - x) <= deltaX && Math.abs(b.y - y) <= deltaY && Math.abs(b.z - z) <= deltaZ;
    }

    /**
     * Checks if two Vectors equal eachother
     * @param b Vector to be checked against
     * @return <br/>
     * True if the equal<br/>
     * False if otherwise
     */
    public boolean equals(Vector32 b) {
        // Exact float comparison: 0.0f equals -0.0f, and NaN never matches. This overloads rather
        // than overrides Object.equals, so collections and equals(Object) calls do not use it.
        return b.x == x && b.y == y && b.z == z;
    }

    /**
     * Add two Vectors and then output to a third
     * @param out receives the sum
     * @param b Vector to be Added
     * @return Addition of this and Vector b
     */
    public Vector32 add(Vector32 out, Vector32 b) {
        out.x = x + b.x;
        out.y = y + b.y;
        out.z = z + b.z;
        return out;
    }

    /**
     * Subtract one Vector from Another. Same as 'this - b'
     * @param b Vector to be subtracted
     * @return Returns a new vector
     */
    public Vector32 subtract(Vector32 b) {
        // Allocates a new vector on every call; subtractInto writes into an existing one.
        Vector32 out = new Vector32();
        out.x = x - b.x;
        out.y = y - b.y;
        out.z = z - b.z;
        return out;
    }

    /**
     * Sets each axis to a random value in [-1, 1)
     */
    public void randomize() {
        x = (float) Math.random() * 2.0f - 1.0f;
        y = (float) Math.random() * 2.0f - 1.0f;
        z = (float) Math.random() * 2.0f - 1.0f;
    }

    /**
     * Sets the vector to zero
     */
    public void setZero() {
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
    }

    /**
     * Scales the vector into out.
     * Formula:
     * s * (x, y, z)
     *
     * @param out receives the scaled vector
     * @param s multiplier of the axii
     * @return Scaled vector
     */
    public Vector32 scaleInto(Vector32 out, float s) {
        out.x = x * s;
        out.y = y * s;
        out.z = z * s;
        return out;
    }

    /**
     * Scales the components of the vector and outputs scaled version
     * @param target receives the scaled components
     * @param sx x-axis scale
     * @param sy y-axis scale
     * @param sz z-axis scale
     */
    public void scaleComponentsInto(Vector32 target, float sx, float sy, float sz) {
        target.x = x * sx;
        target.y = y * sy;
        target.z = z * sz;
    }

    /**
     * Offsets a vector
     * @param target Offseted Vector
     * @param dx x-axis offset
     * @param dy y-axis offset
     * @param dz z-axis offset
     * @return offset result into already defined target
     */
    public Vector32 offsetInto(Vector32 target, float dx, float dy, float dz) {
        target.x = x + dx;
        target.y = y + dy;
        target.z = z + dz;
        return target;
    }

    /**
     * Divides a number into the vector
     * @param out target
     * @param s value to be divided by.
     */
    public void divideInto(Vector32 out, float s) {
        // s of zero yields infinities or NaN under IEEE float division; there is no check.
        out.x = x / s;
        out.y = y / s;
        out.z = z / s;
    }

    /**
     * Dot product
     * Formula: <br/>
     * vx * wx + vy * wy + vz * wz
     *
     * @param w other vector
     * @return the dot product
     */
    public float dot(Vector32 w) {
        return x * w.x + y * w.y + z * w.z;
    }

    /**
     * Cross a Vector by another to make new vector
     * @param outU receives this x v
     * @param v Vector to be crossed
     */
    public void cross(Vector32 outU, Vector32 v) {
        // Each output component is written before the next one reads x, y or z, so outU must not
        // be this or v.
        outU.x = y * v.z - z * v.y;
        outU.y = z * v.x - x * v.z;
        outU.z = x * v.y - y * v.x;
    }

    /**
     * Stores b - this into this vector and checks its length against epsilon
     * @param b Value to be checked with
     * @param epsilon depth of envelope
     * @return <br/> 1 if within envelope <br/> 0 if it isn't
     */
    public int isWithinRadius(Vector32 b, float epsilon) {
        // Overwrites this with b - this before measuring, so the original value is lost. The bound
        // is inclusive: a length of exactly epsilon returns 1.
        b.subtractInto(this, this);
        return dot(this) <= epsilon * epsilon ? 1 : 0;
    }

    /**
     * Length Algorithm
     * @return Returns the length as a float
     */
    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Squared length
     * @return (x * x + y * y + z * z)
     */
    public float lengthSquared() {
        return x * x + y * y + z * z;
    }

    /**
     * Normalize the vector
     * @return the length before normalizing
     **/
    public float normalize() {
        // Example: (3, 4, 0) becomes (0.6, 0.8, 0) and 5 is returned. A zero vector stays zero and
        // returns 0 instead of producing NaN.
        float w;
        float f = length();
        if(f != 0.0f) {
            w = 1.0F / f;
        } else {
            w = 0.0f;
        }

        x *= w;
        y *= w;
        z *= w;
        return f;
    }

    /**
     * Subtract the vector, then output result into new vector
     * @param out receives this - b
     * @param b vector to be subtracted
     */
    public void subtractInto(Vector32 out, Vector32 b) {
        // Each component reads its inputs before writing, so out may be this or b.
        out.x = x - b.x;
        out.y = y - b.y;
        out.z = z - b.z;
    }
}
