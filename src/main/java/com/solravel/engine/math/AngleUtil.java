/*
 * Turns a direction vector into a pitch (x) or yaw (y) angle in degrees and writes it into an
 * angles vector. Some methods blend toward the target through MathUtil.lerp and others set it
 * outright. Each method converts the asin or acos result from radians by dividing by
 * MathUtils.degreesToRadians. It then shifts the target by 360 when the target is more than 180
 * from the current angle, so that a blend takes the shorter way, and wraps the result. The
 * rotateToward methods without an amount take their blend factor from World.getCurrentSpeed().
 */
package com.solravel.engine.math;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.MathUtil;
import com.solravel.engine.World;

/**
 * Angles are in degrees. Every result gets one wrap into the range -180 (exclusive) to 180
 * (inclusive).
 */
public class AngleUtil {

    private static Vector32 scratch = new Vector32();

    //    /    Methods     /    //
    public static void rotateTowardX(Vector32 direction, Vector32 angles) {
        // The pitch target is asin(y) in degrees, negated whenever acos(z) is above zero, which
        // holds for every z below 1; components must lie in -1 to 1, or asin and acos return NaN.
        float sine = (float) Math.asin(direction.y);
        float target = ((float) Math.acos(direction.z) > 0.0F ? -sine : sine) / MathUtils.degreesToRadians;
        float delta = target - angles.x;
        // With a current angle of 170 and a target of -170, delta is -340, so the target becomes
        // 190 and the blend moves 20 degrees up instead of 340 down.
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }

        // MathUtil.lerp gets world speed times 0.0025 as its factor, so a speed of 4 gives 0.01.
        angles.x = MathUtil.lerp(angles.x, target, World.getCurrentSpeed() * 0.05F * 0.05F);
        // Two one-step wraps: 185 becomes -175, and exactly 180 becomes -180 and then 180 again,
        // so 180 is kept and -180 is not.
        if (angles.x >= 180.0F) {
            angles.x -= 360.0F;
        }

        if (angles.x <= -180.0F) {
            angles.x += 360.0F;
        }

    }

    public static void rotateTowardXBy(Vector32 direction, Vector32 angles, float amount) {
        // Same target and wrapping as rotateTowardX, with the caller's amount as the blend factor
        // instead of the speed-based one.
        float sine = (float) Math.asin(direction.y);
        float target = ((float) Math.acos(direction.z) > 0.0F ? -sine : sine) / MathUtils.degreesToRadians;
        float delta = target - angles.x;
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }

        angles.x = MathUtil.lerp(angles.x, target, amount);
        if (angles.x >= 180.0F) {
            angles.x -= 360.0F;
        }

        if (angles.x <= -180.0F) {
            angles.x += 360.0F;
        }

    }

    public static final boolean isZero(float value) {
        // Absolute threshold of 1e-8, used by Ray to detect zero direction components and a zero
        // plane denominator.
        return Math.abs(value) < 1.0E-8F;
    }

    public static final boolean isWithin(float value, float limit) {
        // Strict test: a value whose magnitude equals limit is not within it.
        return Math.abs(value) < limit;
    }

    public static void rotateTowardY(Vector32 direction, Vector32 angles) {
        // The yaw target is acos(z) in degrees, made negative when x is negative: direction (-1,
        // 0, 0) gives acos(0) = 90 degrees, which becomes -90.
        float cosine = (float) Math.acos(direction.z);
        float target = ((float) Math.asin(direction.x) < 0.0F ? -cosine : cosine) / MathUtils.degreesToRadians;
        float delta = target - angles.y;
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }

        angles.y = MathUtil.lerp(angles.y, target, World.getCurrentSpeed() * 0.05F * 0.05F);
        if (angles.y >= 180.0F) {
            angles.y -= 360.0F;
        }

        if (angles.y <= -180.0F) {
            angles.y += 360.0F;
        }

    }

    public static void rotateTowardYBy(Vector32 direction, Vector32 angles, float amount) {
        // Same target and wrapping as rotateTowardY, blended by the caller's amount.
        float cosine = (float) Math.acos(direction.z);
        float target = ((float) Math.asin(direction.x) < 0.0F ? -cosine : cosine) / MathUtils.degreesToRadians;
        float delta = target - angles.y;
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }

        angles.y = MathUtil.lerp(angles.y, target, amount);
        if (angles.y >= 180.0F) {
            angles.y -= 360.0F;
        }

        if (angles.y <= -180.0F) {
            angles.y += 360.0F;
        }

    }

    public static final boolean isNearlyEqual(float first, float second) {
        // Absolute difference below 1e-8; SequencePlayer compares against 0 with it to test for no
        // vertical velocity.
        return Math.abs(second - first) < 1.0E-8F;
    }

    public static void setYawFromVector(Vector32 direction, Vector32 angles) {
        // Yaw as in rotateTowardY but written directly, so the 360 shift is undone by the wrap: a
        // current angle of 170 and a target of -170 give 190, which wraps back to -170.
        float cosine = (float) Math.acos(direction.z);
        float target = ((float) Math.asin(direction.x) < 0.0F ? -cosine : cosine) / MathUtils.degreesToRadians;
        float delta = target - angles.y;
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }

        angles.y = target;
        if (angles.y >= 180.0F) {
            angles.y -= 360.0F;
        }

        if (angles.y <= -180.0F) {
            angles.y += 360.0F;
        }

    }

    public static void setPitchFromVector(Vector32 direction, Vector32 angles) {
        float cosine = (float) Math.acos(direction.z);
        // This pitch is acos(z), made negative when y is positive, unlike rotateTowardX, which
        // builds its pitch from asin(y).
        float target = ((float) Math.asin(direction.y) > 0.0F ? -cosine : cosine) / MathUtils.degreesToRadians;
        float delta = target - angles.x;
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }

        angles.x = target;
        if (angles.x >= 180.0F) {
            angles.x -= 360.0F;
        }

        if (angles.x <= -180.0F) {
            angles.x += 360.0F;
        }

    }

    public static void setRollFromVector(Vector32 direction, Vector32 angles) {
        // Same target as rotateTowardX, written to angles.x without blending.
        float sine = (float) Math.asin(direction.y);
        float target = ((float) Math.acos(direction.z) > 0.0F ? -sine : sine) / MathUtils.degreesToRadians;
        float delta = target - angles.x;
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }

        angles.x = target;
        if (angles.x >= 180.0F) {
            angles.x -= 360.0F;
        }

        if (angles.x <= -180.0F) {
            angles.x += 360.0F;
        }

    }

    public static void setAngleFromNormal(Vector32 direction, Vector32 angles) {
        // A fresh vector is built on each call, so normalizing leaves direction untouched.
        Vector32 normal = new Vector32();
        normal.set(direction.x, direction.y, direction.z);
        normal.normalize();
        // The target is read from the normalized copy, so acos and asin get components within -1
        // to 1 whatever the length of direction.
        float cosine = (float) Math.acos(normal.z);
        float target = ((float) Math.asin(normal.x) < 0.0F ? -cosine : cosine) / MathUtils.degreesToRadians;
        float delta = target - angles.y;
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }

        // Written directly, with the same sign rule and wrap as setYawFromVector.
        angles.y = target;
        if (angles.y >= 180.0F) {
            angles.y -= 360.0F;
        }

        if (angles.y <= -180.0F) {
            angles.y += 360.0F;
        }

    }
}
