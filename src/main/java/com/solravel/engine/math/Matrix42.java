/*
 * Holds a 4x4 float matrix as a public row-major array and fills it in place with the identity,
 * single-axis, combined or axis-angle rotations, or sixteen raw values. Vectors are treated as
 * rows multiplied on the left: transformPoint adds row 3 as a translation, transformVector ignores
 * it, and the two rigid-inverse methods transpose the upper 3x3 block and negate row 3. multiply
 * composes two matrices through a per-thread scratch matrix and then copyTo. Every method writes
 * either into this or into a caller-supplied output object, so callers own and reuse all result
 * objects.
 */
package com.solravel.engine.math;

/**
 * 4x4 float matrix.
 */
public class Matrix42 {

    /**
     * One per thread, shared by every instance on it. multiply builds its result here before
     * copying it out, so out may be the same object as this or right.
     */
    private static final ThreadLocal<Matrix42> scratches = ThreadLocal.withInitial(Matrix42::new);

    /**
     * Indexed [row][column]. It is public, so other code may read or write entries directly, and
     * every method assumes it stays a 4x4 array.
     */
    public float[][] elements;

    /**
     * Java zero-fills the new array, so a fresh matrix is all zeros rather than the identity until
     * a setter runs.
     */
    public Matrix42() {
        elements = new float[4][4];
    }

    /**
     * Also the way to give row 3 and column 3 identity values before setRotationZXY, which leaves
     * them untouched.
     */
    public void setIdentity() {
        elements[0][0] = 1.0F;
        elements[0][1] = 0.0F;
        elements[0][2] = 0.0F;
        elements[0][3] = 0.0F;
        elements[1][0] = 0.0F;
        elements[1][1] = 1.0F;
        elements[1][2] = 0.0F;
        elements[1][3] = 0.0F;
        elements[2][0] = 0.0F;
        elements[2][1] = 0.0F;
        elements[2][2] = 1.0F;
        elements[2][3] = 0.0F;
        elements[3][0] = 0.0F;
        elements[3][1] = 0.0F;
        elements[3][2] = 0.0F;
        elements[3][3] = 1.0F;
    }

    /**
     * Writes all sixteen entries. Example: rotationX = π/2 gives row 1 = (0, 0, 1, 0) and row 2 =
     * (0, -1, 0, 0), up to float rounding, so transformVector maps (0, 1, 0) to (0, 0, 1).
     */
    public void setRotationX(float rotationX) {
        elements[0][0] = 1.0F;
        elements[0][1] = 0.0F;
        elements[0][2] = 0.0F;
        elements[0][3] = 0.0F;
        elements[1][0] = 0.0F;
        elements[1][1] = (float) Math.cos(rotationX);
        elements[1][2] = (float) Math.sin(rotationX);
        elements[1][3] = 0.0F;
        elements[2][0] = 0.0F;
        elements[2][1] = (float) -Math.sin(rotationX);
        elements[2][2] = (float) Math.cos(rotationX);
        elements[2][3] = 0.0F;
        elements[3][0] = 0.0F;
        elements[3][1] = 0.0F;
        elements[3][2] = 0.0F;
        elements[3][3] = 1.0F;
    }

    /**
     * Writes all sixteen entries, recomputing the sine and cosine for each term, and resets row 3
     * and column 3 to identity values. With all three angles zero, every product containing a sine
     * vanishes and the result is the identity.
     */
    public void setRotationXYZ(float rotationX, float rotationY, float rotationZ) {
        elements[0][0] = (float) (Math.cos(rotationX) * Math.cos(rotationY));
        elements[0][1] = (float) (Math.cos(rotationX) * -Math.sin(rotationY) * -Math.sin(rotationZ) - Math.cos(rotationZ) * -Math.sin(rotationX));
        elements[0][2] = (float) (-Math.sin(rotationX) * -Math.sin(rotationZ) + Math.cos(rotationX) * Math.cos(rotationZ) * -Math.sin(rotationY));
        elements[0][3] = 0.0F;
        elements[1][0] = (float) (Math.cos(rotationY) * -Math.sin(rotationX));
        elements[1][1] = (float) (Math.cos(rotationX) * Math.cos(rotationZ) + -Math.sin(rotationX) * -Math.sin(rotationY) * -Math.sin(rotationZ));
        elements[1][2] = (float) (Math.cos(rotationZ) * -Math.sin(rotationX) * -Math.sin(rotationY) - Math.cos(rotationX) * -Math.sin(rotationZ));
        elements[1][3] = 0.0F;
        elements[2][0] = -(float) -Math.sin(rotationY);
        elements[2][1] = (float) (Math.cos(rotationY) * -Math.sin(rotationZ));
        elements[2][2] = (float) (Math.cos(rotationY) * Math.cos(rotationZ));
        elements[2][3] = 0.0F;
        elements[3][0] = 0.0F;
        elements[3][1] = 0.0F;
        elements[3][2] = 0.0F;
        elements[3][3] = 1.0F;
    }

    /**
     * Into target it copies the diagonal, swaps each off-diagonal pair of the upper 3x3 block and
     * negates the row-3 translation; column 3 of target keeps its old values. target must be a
     * different object from this: otherwise the value written to [0][1] is read back into [1][0],
     * and the original [0][1] is lost.
     */
    public void invertRigidInto(Matrix42 target) {
        target.elements[0][0] = elements[0][0];
        target.elements[1][1] = elements[1][1];
        target.elements[2][2] = elements[2][2];
        target.elements[0][1] = elements[1][0];
        target.elements[1][0] = elements[0][1];
        target.elements[0][2] = elements[2][0];
        target.elements[2][0] = elements[0][2];
        target.elements[1][2] = elements[2][1];
        target.elements[2][1] = elements[1][2];
        target.elements[3][0] = -elements[3][0];
        target.elements[3][1] = -elements[3][1];
        target.elements[3][2] = -elements[3][2];
    }

    /**
     * Stores this matrix multiplied by {@code right} into {@code out}.
     */
    public synchronized void multiply(Matrix42 out, Matrix42 right) {
        // Entry [i][j] is the dot product of row i of this with column j of right. The whole
        // product is built before anything is written to out.
        Matrix42 scratch = scratches.get();
        scratch.elements[0][0] = right.elements[0][0] * elements[0][0] + right.elements[1][0] * elements[0][1] + right.elements[2][0] * elements[0][2] + right.elements[3][0] * elements[0][3];
        scratch.elements[0][1] = right.elements[0][1] * elements[0][0] + right.elements[1][1] * elements[0][1] + right.elements[2][1] * elements[0][2] + right.elements[3][1] * elements[0][3];
        scratch.elements[0][2] = right.elements[0][2] * elements[0][0] + right.elements[1][2] * elements[0][1] + right.elements[2][2] * elements[0][2] + right.elements[3][2] * elements[0][3];
        scratch.elements[0][3] = right.elements[0][3] * elements[0][0] + right.elements[1][3] * elements[0][1] + right.elements[2][3] * elements[0][2] + right.elements[3][3] * elements[0][3];
        scratch.elements[1][0] = right.elements[0][0] * elements[1][0] + right.elements[1][0] * elements[1][1] + right.elements[2][0] * elements[1][2] + right.elements[3][0] * elements[1][3];
        scratch.elements[1][1] = right.elements[0][1] * elements[1][0] + right.elements[1][1] * elements[1][1] + right.elements[2][1] * elements[1][2] + right.elements[3][1] * elements[1][3];
        scratch.elements[1][2] = right.elements[0][2] * elements[1][0] + right.elements[1][2] * elements[1][1] + right.elements[2][2] * elements[1][2] + right.elements[3][2] * elements[1][3];
        scratch.elements[1][3] = right.elements[0][3] * elements[1][0] + right.elements[1][3] * elements[1][1] + right.elements[2][3] * elements[1][2] + right.elements[3][3] * elements[1][3];
        scratch.elements[2][0] = right.elements[0][0] * elements[2][0] + right.elements[1][0] * elements[2][1] + right.elements[2][0] * elements[2][2] + right.elements[3][0] * elements[2][3];
        scratch.elements[2][1] = right.elements[0][1] * elements[2][0] + right.elements[1][1] * elements[2][1] + right.elements[2][1] * elements[2][2] + right.elements[3][1] * elements[2][3];
        scratch.elements[2][2] = right.elements[0][2] * elements[2][0] + right.elements[1][2] * elements[2][1] + right.elements[2][2] * elements[2][2] + right.elements[3][2] * elements[2][3];
        scratch.elements[2][3] = right.elements[0][3] * elements[2][0] + right.elements[1][3] * elements[2][1] + right.elements[2][3] * elements[2][2] + right.elements[3][3] * elements[2][3];
        scratch.elements[3][0] = right.elements[0][0] * elements[3][0] + right.elements[1][0] * elements[3][1] + right.elements[2][0] * elements[3][2] + right.elements[3][0] * elements[3][3];
        scratch.elements[3][1] = right.elements[0][1] * elements[3][0] + right.elements[1][1] * elements[3][1] + right.elements[2][1] * elements[3][2] + right.elements[3][1] * elements[3][3];
        scratch.elements[3][2] = right.elements[0][2] * elements[3][0] + right.elements[1][2] * elements[3][1] + right.elements[2][2] * elements[3][2] + right.elements[3][2] * elements[3][3];
        scratch.elements[3][3] = right.elements[0][3] * elements[3][0] + right.elements[1][3] * elements[3][1] + right.elements[2][3] * elements[3][2] + right.elements[3][3] * elements[3][3];
        // Replaces all sixteen entries of out, so nothing from its previous contents survives.
        scratch.copyTo(out);
    }

    /**
     * Reads column 0 of the upper 3x3 block, not row 0.
     */
    public void getXAxis(Vector32 out) {
        out.x = elements[0][0];
        out.y = elements[1][0];
        out.z = elements[2][0];
    }

    /**
     * Uses the axis components as given, without normalizing, so the result is a pure rotation
     * only when axis has unit length. Example: angle 0 gives c = 1 and s = 0, so every axis term
     * drops out and the identity results.
     */
    public void setAxisAngle(Vector32 axis, float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        elements[0][0] = axis.x * axis.x * (1.0F - c) + c;
        elements[0][1] = axis.x * axis.y * (1.0F - c) - axis.z * s;
        elements[0][2] = axis.x * axis.z * (1.0F - c) + axis.y * s;
        elements[0][3] = 0.0F;
        elements[1][0] = axis.y * axis.x * (1.0F - c) + axis.z * s;
        elements[1][1] = axis.y * axis.y * (1.0F - c) + c;
        elements[1][2] = axis.y * axis.z * (1.0F - c) - axis.x * s;
        elements[1][3] = 0.0F;
        elements[2][0] = axis.z * axis.x * (1.0F - c) - axis.y * s;
        elements[2][1] = axis.z * axis.y * (1.0F - c) + axis.x * s;
        elements[2][2] = c + axis.z * axis.z * (1.0F - c);
        elements[2][3] = 0.0F;
        elements[3][0] = 0.0F;
        elements[3][1] = 0.0F;
        elements[3][2] = 0.0F;
        elements[3][3] = 1.0F;
    }

    /**
     * Treats v as a row vector with an implied fourth component of 1, so row 3 is added as a
     * translation. out must not be v, because out.x is written before v.x is read again for out.y
     * and out.z.
     */
    public void transformPoint(Vector32 out, Vector32 v) {
        out.x = elements[0][0] * v.x + elements[1][0] * v.y + elements[2][0] * v.z + elements[3][0];
        out.y = elements[0][1] * v.x + elements[1][1] * v.y + elements[2][1] * v.z + elements[3][1];
        out.z = elements[0][2] * v.x + elements[1][2] * v.y + elements[2][2] * v.z + elements[3][2];
    }

    /**
     * Reads v[0] to v[15] row by row, so v[4] lands in [1][0]. An array shorter than 16 throws
     * ArrayIndexOutOfBoundsException part-way, leaving the earlier entries already written;
     * entries past index 15 are ignored.
     */
    public void setValues(float[] v) {
        elements[0][0] = v[0];
        elements[0][1] = v[1];
        elements[0][2] = v[2];
        elements[0][3] = v[3];
        elements[1][0] = v[4];
        elements[1][1] = v[5];
        elements[1][2] = v[6];
        elements[1][3] = v[7];
        elements[2][0] = v[8];
        elements[2][1] = v[9];
        elements[2][2] = v[10];
        elements[2][3] = v[11];
        elements[3][0] = v[12];
        elements[3][1] = v[13];
        elements[3][2] = v[14];
        elements[3][3] = v[15];
    }

    /**
     * This is the in-place counterpart of invertRigidInto. Each off-diagonal pair is swapped
     * through the temporary m, because writing one side first would lose its value. Column 3 and
     * [3][3] are untouched.
     */
    public void invertRigid() {
        float m;
        m = elements[0][1];
        elements[0][1] = elements[1][0];
        elements[1][0] = m;
        m = elements[0][2];
        elements[0][2] = elements[2][0];
        elements[2][0] = m;
        m = elements[1][2];
        elements[1][2] = elements[2][1];
        elements[2][1] = m;
        elements[3][0] = -elements[3][0];
        elements[3][1] = -elements[3][1];
        elements[3][2] = -elements[3][2];
    }

    /**
     * Writes all sixteen entries. Unlike setRotationX and setRotationZ, the negative sine sits
     * above the diagonal in [0][2], and the positive sine is in [2][0].
     */
    public void setRotationY(float rotationY) {
        elements[0][0] = (float) Math.cos(rotationY);
        elements[0][1] = 0.0F;
        elements[0][2] = (float) -Math.sin(rotationY);
        elements[0][3] = 0.0F;
        elements[1][0] = 0.0F;
        elements[1][1] = 1.0F;
        elements[1][2] = 0.0F;
        elements[1][3] = 0.0F;
        elements[2][0] = (float) Math.sin(rotationY);
        elements[2][1] = 0.0F;
        elements[2][2] = (float) Math.cos(rotationY);
        elements[2][3] = 0.0F;
        elements[3][0] = 0.0F;
        elements[3][1] = 0.0F;
        elements[3][2] = 0.0F;
        elements[3][3] = 1.0F;
    }

    /**
     * Writes only the upper 3x3 block; row 3 and column 3 keep whatever the matrix held before.
     * With all angles zero, the block becomes the identity (some entries are negative zero).
     */
    public void setRotationZXY(float rotationZ, float rotationX, float rotationY) {
        elements[0][0] = (float) (Math.cos(rotationZ) * Math.cos(rotationY) - Math.sin(rotationZ) * Math.sin(rotationX) * Math.sin(rotationY));
        elements[0][1] = (float) (-Math.cos(rotationX) * Math.sin(rotationZ));
        elements[0][2] = (float) (Math.cos(rotationZ) * Math.sin(rotationY) + Math.cos(rotationY) * Math.sin(rotationZ) * Math.sin(rotationX));
        elements[1][0] = (float) (Math.cos(rotationY) * Math.sin(rotationZ) + Math.cos(rotationZ) * Math.sin(rotationX) * Math.sin(rotationY));
        elements[1][1] = (float) (Math.cos(rotationZ) * Math.cos(rotationX));
        elements[1][2] = (float) (Math.sin(rotationZ) * Math.sin(rotationY) - Math.cos(rotationZ) * Math.cos(rotationY) * Math.sin(rotationX));
        elements[2][0] = (float) (-Math.cos(rotationX) * Math.sin(rotationY));
        elements[2][1] = (float) Math.sin(rotationX);
        elements[2][2] = (float) (Math.cos(rotationX) * Math.cos(rotationY));
    }

    /**
     * Copies entry by entry into target's existing array. Copying a matrix onto itself leaves it
     * unchanged.
     */
    public void copyTo(Matrix42 target) {
        target.elements[0][0] = elements[0][0];
        target.elements[0][1] = elements[0][1];
        target.elements[0][2] = elements[0][2];
        target.elements[0][3] = elements[0][3];
        target.elements[1][0] = elements[1][0];
        target.elements[1][1] = elements[1][1];
        target.elements[1][2] = elements[1][2];
        target.elements[1][3] = elements[1][3];
        target.elements[2][0] = elements[2][0];
        target.elements[2][1] = elements[2][1];
        target.elements[2][2] = elements[2][2];
        target.elements[2][3] = elements[2][3];
        target.elements[3][0] = elements[3][0];
        target.elements[3][1] = elements[3][1];
        target.elements[3][2] = elements[3][2];
        target.elements[3][3] = elements[3][3];
    }

    /**
     * Reads column 1 of the upper 3x3 block.
     */
    public void getYAxis(Vector32 out) {
        out.x = elements[0][1];
        out.y = elements[1][1];
        out.z = elements[2][1];
    }

    /**
     * Works like transformPoint but without row 3, so translation has no effect. All three sums
     * are evaluated before out.set runs, so out may be the same object as v.
     */
    public void transformVector(Vector32 out, Vector32 v) {
        out.set(
            elements[0][0] * v.x + elements[1][0] * v.y + elements[2][0] * v.z,
            elements[0][1] * v.x + elements[1][1] * v.y + elements[2][1] * v.z,
            elements[0][2] * v.x + elements[1][2] * v.y + elements[2][2] * v.z
        );
    }

    /**
     * Writes all sixteen entries. Example: rotationZ = π/2 makes transformVector map (1, 0, 0) to
     * (0, 1, 0), up to float rounding.
     */
    public void setRotationZ(float rotationZ) {
        elements[0][0] = (float) Math.cos(rotationZ);
        elements[0][1] = (float) Math.sin(rotationZ);
        elements[0][2] = 0.0F;
        elements[0][3] = 0.0F;
        elements[1][0] = (float) -Math.sin(rotationZ);
        elements[1][1] = (float) Math.cos(rotationZ);
        elements[1][2] = 0.0F;
        elements[1][3] = 0.0F;
        elements[2][0] = 0.0F;
        elements[2][1] = 0.0F;
        elements[2][2] = 1.0F;
        elements[2][3] = 0.0F;
        elements[3][0] = 0.0F;
        elements[3][1] = 0.0F;
        elements[3][2] = 0.0F;
        elements[3][3] = 1.0F;
    }
}
