/*
 * Holds wallpaper settings in static fields shared by the whole process, with no storage of its
 * own. Until initDefaults runs, every field is 0 or false, so getResolution returns -1 and
 * getVolume returns 0.
 */
package wallpaper.settings;

public abstract class WallpaperSettings {

    private static int fpsSetting;

    private static int walkSpeed;

    private static int quality;

    private static boolean enabled;

    private static int volume;

    public static int getFpsSetting() {
        return fpsSetting;
    }
    public static int getResolution() {

        if (!enabled) {
            return -1;
        }

        // Quality 0, 1 and 2 map to 512, 1024 and 2048; any other value, such as 5, falls back to
        // 1024.
        switch (quality) {
            case 0: return 512;
            case 1: return 1024;
            case 2: return 2048;
        }
        return 1024;
    }

    public static int resolutionFor(int index) {
        switch (index) {
            case 0:
                return 512;
            case 1:
                return 1024;
            case 2:
                return 2048;
        }
        // Unlike getResolution, an unknown index here gives 512: resolutionFor(3) returns 512.
        return 512;
    }

    /**
     * Volume is stored in tenths; the default 4 gives 0.4.
     */
    public static float getVolume() {

        new StringBuilder().append(volume / 10f).append("");
        // Dividing by 10f keeps the fraction: volume 7 gives 0.7, and no clamp applies, so 15
        // gives 1.5.
        return volume / 10f;
    }

    public static int getWalkSpeed() {
        return walkSpeed;
    }

    /**
     * Walk speed 2, fps setting 3, quality 1 (1024) and volume 4 (0.4) with resolution enabled.
     */
    public static void initDefaults() {

        walkSpeed = 2;
        fpsSetting = 3;
        quality = 1;
        volume = 4;
        enabled = true;

    }

    public static void setFpsSetting(final int value) {
        fpsSetting = value;
    }

    public static void setQuality(final int value) {
        quality = value;
    }

    public static void setVolume(final int value) {
        volume = value;
    }

    public static void setWalkSpeed(final int value) {
        walkSpeed = value;
    }
}
