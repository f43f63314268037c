package app.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities.CharacterActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper.LiveWallpaperService;
import com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper.ModelManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import motion.ViewCamera;
import net.rbgrn.android.glwallpaperservice.GLWallpaperService;
import net.rbgrn.android.glwallpaperservice.RecordingGL;
import util.KeyStore;
import util.TextureLoader;
import wallpaper.settings.WallpaperSettings;

/** The wallpaper as the system runs it: service, engine, surface, frames and touches. */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", 0);
    TimeZone zone = TimeZone.getDefault();
    ServiceController<LiveWallpaperService> service;
    WallpaperService.Engine engine;
    RecordingGL gl;
    ModelManager scene;
    int w, h;
    long downTime;

    @After
    public void tearDown() throws IOException {
        TimeZone.setDefault(zone);
        Path data = Paths.get("data");
        if (Files.exists(data)) try (java.util.stream.Stream<Path> s = Files.walk(data)) {
            s.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    void start() throws Exception {
        service = Robolectric.buildService(LiveWallpaperService.class).create();
        engine = service.get().onCreateEngine();
        gl = (RecordingGL) field(GLWallpaperService.GLEngine.class, engine, "device");
        scene = (ModelManager) field(engine.getClass(), engine, "scene");
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        w = m.widthPixels;
        h = m.heightPixels;
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, 1, w, h);
    }

    List<Object[]> frame() {
        int n = gl.calls.size();
        engine.onSurfaceRedrawNeeded(null);
        return new ArrayList<>(gl.calls.subList(n, gl.calls.size()));
    }

    static List<Object> args(List<Object[]> calls, String name, int arg) {
        List<Object> found = new ArrayList<>();
        for (Object[] call : calls) if (call[0].equals(name)) found.add(call[arg]);
        return found;
    }

    /** The pixels a texture upload gets from an image. */
    static Object pixels(InputStream image) throws IOException {
        RecordingGL other = new RecordingGL();
        TextureLoader.load(other.gl, image, false);
        return other.calls("glTexImage2D").get(0)[9];
    }

    /** Creates the surface again; the background texture it uploads, if any (the models are kept). */
    Object created() {
        int n = gl.calls.size();
        engine.onSurfaceCreated(null);
        List<Object> uploads = args(gl.calls.subList(n, gl.calls.size()), "glTexImage2D", 9);
        return uploads.isEmpty() ? null : uploads.get(0);
    }

    /** A touch at a view point, sent as screen pixels. */
    void touch(int action, float x, float y, long at) {
        if (action == MotionEvent.ACTION_DOWN) downTime = at;
        engine.onTouchEvent(MotionEvent.obtain(downTime, at, action, (x + 1) * w / 2, h / 2f - y * w / 2, 0));
    }

    void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void surfaceCreatedLoadsTheSlotBackground() throws Exception {
        prefs.edit().putString("multiBG_2", "noncustom_3").putString("model0", "miku_chibi").apply();
        start();
        // Empty slots 0 and 1 are skipped: bundled image 3 from slot 2, which becomes current.
        assertEquals(pixels(app.getAssets().open("images/bg3.jpg")), gl.calls("glTexImage2D").get(0)[9]);
        assertEquals(2, prefs.getInt("currBgNO", 0));
        assertFalse(prefs.getBoolean("bgWasChanged", true));

        // A custom slot is not loaded until bgWasChanged asks for it, and only once.
        Files.copy(app.getAssets().open("images/bg7.jpg"), new File(app.getFilesDir(), "custom_0").toPath());
        prefs.edit().putString("multiBG_0", "custom_x").putInt("currBgNO", 0).apply();
        assertEquals(null, created());
        prefs.edit().putBoolean("bgWasChanged", true).apply();
        assertEquals(pixels(app.getAssets().open("images/bg7.jpg")), created());
        assertFalse(prefs.getBoolean("bgWasChanged", true));

        // Timer: after 10 minutes, a new hour or a new day the next slot (1 is empty, so 2) is shown.
        long now = System.currentTimeMillis();
        long[] ages = {11 * 60000, 3600000, 86400000};
        for (int setting = 0; setting < 3; setting++) {
            prefs.edit().putInt("timerSetting", setting).putInt("currBgNO", 0).putLong("timerTimeStamp", now - ages[setting]).apply();
            assertEquals(pixels(app.getAssets().open("images/bg3.jpg")), created());
            assertEquals(2, prefs.getInt("currBgNO", 0));
            assertTrue(prefs.getLong("timerTimeStamp", 0) >= now);
        }
        prefs.edit().putInt("timerSetting", 0).putInt("currBgNO", 0).putLong("timerTimeStamp", now - 9 * 60000).apply();
        assertEquals(null, created());
        assertEquals(0, prefs.getInt("currBgNO", 0));

        // All slots empty: the default portrait background.
        prefs.edit().remove("multiBG_0").remove("multiBG_2").putBoolean("bgWasChanged", true).apply();
        assertEquals(pixels(app.getAssets().open("images/bg5.jpg")), created());
    }
}
