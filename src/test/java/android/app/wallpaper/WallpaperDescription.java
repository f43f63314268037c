package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its methods; Android 15
 * (the SDK the tests run on) lacks it, so WallpaperManager could not load without this empty one.
 */
public final class WallpaperDescription {
}
