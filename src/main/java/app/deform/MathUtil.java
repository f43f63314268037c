package app.deform;

/**
 * Angle helpers of the deformers: rotations are kept in degrees, angles are measured in radians.
 */
public abstract class MathUtil {
    /**
     * Multiply degrees by this to get radians for the trigonometric functions.
     */
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    /** Radians to degrees, for angles from calcAngle added to a rotation. */
    public static final float RAD_TO_DEG = (float) (180 / Math.PI);

    /**
     * Angle in radians that turns v2 onto v1, in [-PI, PI]; a positive value means v2 lies
     * clockwise of v1.
     */
    public static float calcAngle(float[] v1, float[] v2) {
        // The difference of two atan2 values lies in (-2PI, 2PI); the loops fold it back. For
        // example, 170 deg minus -170 deg is 340 deg, which becomes -20 deg.
        double d = Math.atan2(v1[1], v1[0]) - Math.atan2(v2[1], v2[0]);
        while (d < -Math.PI) d += 2 * Math.PI;
        while (d > Math.PI) d -= 2 * Math.PI;
        return (float) d;
    }
}
