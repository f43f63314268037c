// Stands in for the Live2D runtime: global switches and the last error code.
package jp.telvifen;

public class Live2D {
    public static boolean DEBUG = false;
    /** Box grids clamp points to the unit square (used when extrapolateGridPoints is off). */
    public static boolean clampGridPoints = false;
    /** Box grids extrapolate points outside the unit square. */
    public static boolean extrapolateGridPoints = true;
    public static final int ERROR_DRAW_UPDATE = 1;
    private static int error;
    private static DrawMethodVersion drawMethodVersion = DrawMethodVersion.DEFAULT_2_1;

    public enum DrawMethodVersion {
        DEFAULT_2_0, DEFAULT_2_1, FORCE_2_0, FORCE_2_1
    }

    public static void init() {
        error = 0;
    }

    public static void setError(int code) {
        error = code;
    }

    public static DrawMethodVersion getDrawMethodVersion() {
        return drawMethodVersion;
    }
}
