package wallpaper.settings;

/**
 * Global state held in static fields; all values are zero or false until initDefaults runs.
 */
public abstract class WallpaperSettings {

    private static int speed;

    private static int tier;

    private static int quality;

    private static boolean enabled;

    private static int level;

    public static int getSpeed() {
        return speed;
    }
    /**
     * Returns -1 while disabled; any quality outside 0 to 2 falls back to 1024.
     */
    public static int getResolution() {

        if (!enabled) {
            return -1;
        }

        switch (quality) {
            case 0: return 512;
            case 1: return 1024;
            case 2: return 2048;
        }
        return 1024;
    }

    /**
     * Same mapping as getResolution except that an unknown index yields 512.
     */
    public static int resolutionFor(int index) {
        switch (index) {
            case 0:
                return 512;
            case 1:
                return 1024;
            case 2:
                return 2048;
        }
        return 512;
    }

    /**
     * Level is stored in tenths; the default 4 gives 0.4.
     */
    public static float getLevel() {

        new StringBuilder().append(level / 10f).append("");
        return level / 10f;
    }

    public static int getTier() {
        return tier;
    }

    /**
     * Tier 2, speed 3, quality 1 (1024) and level 4 (0.4) with resolution enabled.
     */
    public static void initDefaults() {

        tier = 2;
        speed = 3;
        quality = 1;
        level = 4;
        enabled = true;

    }

    public static void setSpeed(final int value) {
        speed = value;
    }

    public static void setQuality(final int value) {
        quality = value;
    }

    public static void setLevel(final int value) {
        level = value;
    }

    public static void setTier(final int value) {
        tier = value;
    }
}
