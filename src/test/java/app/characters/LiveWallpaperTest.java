package app.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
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
    /**
     * Saved because hour() changes the default time zone.
     */
    TimeZone zone = TimeZone.getDefault();
    ServiceController<LiveWallpaperService> service;
    WallpaperService.Engine engine;
    RecordingGL gl;
    ModelManager scene;
    int w, h;
    long downTime;

    /**
     * Restores the time zone and deletes the relative "data" tree that tests fill with character
     * files. Reverse order deletes children before their directories, because File.delete fails on
     * a non-empty directory.
     */
    @After
    public void tearDown() throws IOException {
        TimeZone.setDefault(zone);
        Path data = Paths.get("data");
        if (Files.exists(data)) try (java.util.stream.Stream<Path> s = Files.walk(data)) {
            s.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares the
     * field, e.g. GLEngine for "device".
     */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Preferences must be written before this call, since creation and the first surface read
     * them. The surface takes the display size so touch() maps onto it.
     */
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

    /**
     * Only the calls made by this one redraw.
     */
    List<Object[]> frame() {
        int n = gl.calls.size();
        engine.onSurfaceRedrawNeeded(null);
        return new ArrayList<>(gl.calls.subList(n, gl.calls.size()));
    }

    /**
     * Index 0 of each call is its name, so argument k is at index k.
     */
    static List<Object> args(List<Object[]> calls, String name, int arg) {
        List<Object> found = new ArrayList<>();
        for (Object[] call : calls) if (call[0].equals(name)) found.add(call[arg]);
        return found;
    }

    /** The pixels a texture upload gets from an asset image. */
    Object pixels(String asset) throws IOException {
        RecordingGL other = new RecordingGL();
        // A separate recorder keeps these uploads out of the engine's call list. Index 9 of
        // glTexImage2D is the pixel data.
        TextureLoader.load(other.gl, app.getAssets().open(asset), false);
        return other.calls("glTexImage2D").get(0)[9];
    }

    /** Creates the surface again; the background texture it uploads, if any (the models are kept). */
    Object created() {
        int n = gl.calls.size();
        engine.onSurfaceCreated(null);
        List<Object> uploads = args(gl.calls.subList(n, gl.calls.size()), "glTexImage2D", 9);
        // null when the new surface uploaded nothing.
        return uploads.isEmpty() ? null : uploads.get(0);
    }

    /** A touch at a view point, sent as screen pixels. */
    void touch(int action, float x, float y, long at) {
        // The down time is kept for the following MOVE and UP events.
        if (action == MotionEvent.ACTION_DOWN) downTime = at;
        // View x runs -1 to 1 across the width, and y uses the same w/2 pixels per unit, pointing
        // up. With w=320 and h=470, (0, 0.5) becomes (160, 155).
        engine.onTouchEvent(MotionEvent.obtain(downTime, at, action, (x + 1) * w / 2, h / 2f - y * w / 2, 0));
    }

    void later(long ms) {
        // Moves the clock only; no looper tasks run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void surfaceCreatedLoadsTheSlotBackground() throws Exception {
        prefs.edit().putString("multiBG_2", "noncustom_3").putString("model0", "miku_chibi").apply();
        start();
        // Empty slots 0 and 1 are skipped: bundled image 3 from slot 2, which becomes current.
        assertEquals(pixels("images/bg3.jpg"), gl.calls("glTexImage2D").get(0)[9]);
        assertEquals(2, prefs.getInt("currBgNO", 0));
        assertFalse(prefs.getBoolean("bgWasChanged", true));

        // Every new surface (a new GL context) uploads the current background again: here custom slot 0.
        Files.copy(app.getAssets().open("images/bg7.jpg"), new File(app.getFilesDir(), "custom_0").toPath());
        prefs.edit().putString("multiBG_0", "custom_x").putInt("currBgNO", 0).apply();
        assertEquals(pixels("images/bg7.jpg"), created());
        prefs.edit().putBoolean("bgWasChanged", true).apply();
        assertEquals(pixels("images/bg7.jpg"), created());
        assertFalse(prefs.getBoolean("bgWasChanged", true));

        // Timer: after 10 minutes, a new hour or a new day the next slot (1 is empty, so 2) is shown.
        long now = System.currentTimeMillis();
        // timerSetting 0, 1 and 2 with ages of 11 minutes, one hour and one day, each past its
        // period.
        long[] ages = {11 * 60000, 3600000, 86400000};
        for (int setting = 0; setting < 3; setting++) {
            prefs.edit().putInt("timerSetting", setting).putInt("currBgNO", 0).putLong("timerTimeStamp", now - ages[setting]).apply();
            assertEquals(pixels("images/bg3.jpg"), created());
            assertEquals(2, prefs.getInt("currBgNO", 0));
            // The timer restarts from now.
            assertTrue(prefs.getLong("timerTimeStamp", 0) >= now);
        }
        // 9 minutes is within the 10-minute period, so slot 0 stays.
        prefs.edit().putInt("timerSetting", 0).putInt("currBgNO", 0).putLong("timerTimeStamp", now - 9 * 60000).apply();
        assertEquals(pixels("images/bg7.jpg"), created());
        assertEquals(0, prefs.getInt("currBgNO", 0));

        // All slots empty: the default portrait background.
        prefs.edit().remove("multiBG_0").remove("multiBG_2").putBoolean("bgWasChanged", true).apply();
        assertEquals(pixels("images/bg5.jpg"), created());
    }

    /** Sets the default time zone so that the local hour is now the given one. */
    static void hour(int hour) {
        // The current UTC hour. The offset (hour - utc) is brought into -12 to +11. E.g. hour 7 at
        // UTC 22: (-15 + 36) % 24 - 12 = 9, so GMT+09:00.
        int utc = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", ((hour - utc) % 24 + 36) % 24 - 12)));
    }

    @Test
    public void eachSlotGetsItsCharacter() throws Exception {
        // Character files are looked up under this relative path; tearDown removes the tree.
        File dir = new File("data/data/com.example.wallpaperapp/characters/foo");
        dir.mkdirs();
        Files.copy(app.getAssets().open("miku_chibi/miku_chibi.bin3"), new File(dir, "foo.bin3").toPath());
        // The name carries the texture size; quality 2 selects the 2048 file.
        Files.copy(app.getAssets().open("miku_chibi/texture_00.png"), new File(dir, "texture_00.2048.png").toPath());
        prefs.edit().putString("model1", "foo").putInt("sizeSetting1", 5).putStringSet("headmodel", Collections.singleton("foo"))
                .putString("model0", "ghost").putBoolean("randomXYSetting0", false).putStringSet("chibi2", Collections.singleton("miku_chibi"))
                .putInt("walkspeed", 1).putInt("fpsSetting", 6).putInt("model_quality", 2).putInt("volume", 7).apply();
        start();
        // Quality 2 picks the 2048 texture that was downloaded for foo, also after slot 0's fallback; foo is a head model.
        BaseCharacter foo = scene.getModel(1), ghost = scene.getModel(0);
        assertEquals("foo", foo.getModelName());
        assertTrue(foo instanceof EnemyCharacter);
        assertEquals(1, WallpaperSettings.getWalkSpeed());
        assertEquals(6, WallpaperSettings.getFpsSetting());
        assertEquals(0.7f, WallpaperSettings.getVolume(), 1e-6);
        // ghost was never downloaded: the fallback, and a notification that opens its character screen.
        assertEquals("miku_chibi", ghost.getModelName());
        assertTrue(ghost instanceof NpcCharacter);
        // The missing model's notice is notification 0.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(CharacterActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ghost", open.getStringExtra("model_id"));
        assertEquals("ghost", open.getStringExtra("model_name")); // the screen's title
        // The default size 3 draws at 0.4, size 5 at 0.5 (after the background's two scalings), each with its texture.
        List<Object[]> f = frame();
        // 0.5 and 2 are the background's two scalings, then 0.4 for size 3 and 0.5 for size 5.
        assertEquals(Arrays.asList(0.5f, 2f, 0.4f, 0.5f), args(f, "glScalef", 1));
        assertEquals(Arrays.asList(1, 2, 3), args(f, "glBindTexture", 2));
        // Random off: a released character does not fall.
        ghost.startFall(0);
        assertEquals(0, ghost.getState());

        // A new surface (a new GL context) uploads every texture again and keeps foo unless textureChanged asks for a new one.
        int uploads = gl.calls("glTexImage2D").size();
        engine.onSurfaceCreated(null);
        assertSame(foo, scene.getModel(1));
        // Three uploads: the background and the two characters.
        assertEquals(uploads + 3, gl.calls("glTexImage2D").size());
        prefs.edit().putBoolean("textureChanged", true).apply();
        engine.onSurfaceCreated(null);
        assertNotSame(foo, scene.getModel(1));
        assertFalse(prefs.getBoolean("textureChanged", true));

        // Sleep mode rests a walking character outside 8-20 h.
        prefs.edit().putBoolean("sleep_mode", true).apply();
        foo = scene.getModel(1);
        // 8 and 20 count as daytime; 7 and 21 do not.
        for (int hour : new int[]{7, 8, 20, 21}) {
            hour(hour);
            foo.animState = 262;
            engine.onSurfaceCreated(null);
            assertEquals(hour == 7 || hour == 21 ? 0 : 262, foo.getState());
        }
    }

    @Test
    public void framesDrawTheBackgroundThenTheSortedCharacters() throws Exception {
        // The chibi1 set makes slot 1 a PlayerCharacter.
        prefs.edit().putString("model0", "miku_chibi").putString("model1", "miku_chibi").putInt("fpsSetting", 0)
                .putStringSet("chibi1", Collections.singleton("miku_chibi")).apply();
        start();
        BaseCharacter second = scene.getModel(1);
        assertTrue(second instanceof PlayerCharacter);
        // The background quad (texture 1), then slot 0's mesh (texture 2) and slot 1's (texture 3).
        List<Object[]> f = frame();
        assertEquals(Arrays.asList(1, 2, 3), args(f, "glBindTexture", 2));
        List<Object> draws = new ArrayList<>();
        for (Object[] call : f) if (call[0].toString().startsWith("glDraw")) draws.add(call[0]);
        assertEquals(Arrays.asList("glDrawArrays", "glDrawElements", "glDrawElements"), draws);
        // Higher up is further away, so drawn first; a dragged or falling character comes last.
        second.posY = 0.5f;
        // At posY 0.5 slot 1 is higher, so its texture 3 is bound before slot 0's texture 2.
        assertEquals(Arrays.asList(1, 3, 2), args(frame(), "glBindTexture", 2));
        second.posY = -0.5f;
        frame();
        second.drag(second.posX, 0.5f);
        assertEquals(Arrays.asList(1, 2, 3), args(frame(), "glBindTexture", 2));

        // Fps setting 0 waits out 100 ms frames; a waiting frame still steps the fall (2.33 times).
        long start = System.currentTimeMillis();
        second.onDragReleased(0);
        // Arg 2 of the third glTranslatef is the dragged character's y.
        float y = (Float) args(frame(), "glTranslatef", 2).get(2);
        // The frame waits out roughly 100 ms; 85 allows for timing slack.
        assertTrue(System.currentTimeMillis() - start >= 85);
        float y2 = (Float) args(frame(), "glTranslatef", 2).get(2);
        // One step plus the 2.33 steps taken while waiting: 0.06 × 3.33 ≈ 0.2.
        assertEquals(-0.06f * 3.33f, y2 - y, 1e-5);
        // Sleeping past the 100 ms interval means the next frame does not wait, so it moves
        // exactly one step of 0.06.
        Thread.sleep(150);
        assertEquals(-0.06f, (Float) args(frame(), "glTranslatef", 2).get(2) - y2, 1e-5);
        assertEquals(205, second.getState());
    }

    /** The x of the top-right corner of the last mesh drawn (the head turns it). */
    static float headX(List<Object[]> frame) {
        List<Object> meshes = args(frame, "glVertexPointer", 4);
        // Index 6 is x of the fourth point, the top-right corner in the quad order (-x,0), (x,0),
        // (-x,1), (x,1).
        return ((FloatBuffer) meshes.get(meshes.size() - 1)).get(6);
    }

    @Test
    public void touchesLookDragAndFlick() throws Exception {
        prefs.edit().putString("model0", "miku_chibi").putString("model1", "miku_chibi").putInt("fpsSetting", 6).apply();
        start();
        ViewCamera camera = (ViewCamera) field(engine.getClass(), engine, "camera");
        BaseCharacter under = scene.getModel(0), top = scene.getModel(1);
        // Both characters at x 0, so a touch hits both; slot 1 is the one on top.
        under.posX = top.posX = 0;
        // The camera eases to the touch point in view coordinates, and the heads turn toward it.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, -1, 0.5f, t);
        // 30 frames let the easing settle within 0.01.
        for (int i = 0; i < 30; i++) frame();
        assertEquals(-1, camera.getX(), 0.01);
        assertEquals(0.5f, camera.getY(), 0.01);
        float left = headX(frame());
        touch(MotionEvent.ACTION_UP, -1, 0.5f, t);
        touch(MotionEvent.ACTION_DOWN, 1, 0.5f, t);
        for (int i = 0; i < 30; i++) frame();
        assertTrue(headX(frame()) > left + 0.1f);

        // A slow move past 150 px from a body drags the top character there.
        touch(MotionEvent.ACTION_DOWN, 0, -0.4f, t);
        later(1000);
        // The move covers 0.2 and 1.0 view units at w/2 pixels per unit, after 1000 ms, so it
        // counts as slow.
        touch(MotionEvent.ACTION_MOVE, 0.2f, 0.6f, t + 1000);
        assertTrue(top.isHeld() && !under.isHeld());
        List<Object> moved = args(frame(), "glTranslatef", 2);
        assertEquals(0.6f, (Float) moved.get(2), 1e-4);
        // The other character keeps its ground y of -0.5.
        assertEquals(-0.5f, (Float) moved.get(1), 1e-4);
        // Lifting re-centres the camera and lets it fall back to the ground.
        touch(MotionEvent.ACTION_UP, 0.2f, 0.6f, t + 1000);
        assertEquals(205, top.getState());
        for (int i = 0; i < 30; i++) frame();
        assertEquals(0, camera.getX(), 0.01);
        assertEquals(0, top.getState());
        assertEquals(-0.5f, top.posY, 1e-5);

        // A fast swipe over 100 px flicks and starts the swipe over, so going on past 150 px does not drag.
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, top.posX, -0.4f, t);
        // 240/w view units is 120 pixels with no time elapsed, so this is a fast swipe over 100
        // px.
        touch(MotionEvent.ACTION_MOVE, top.posX + 240f / w, -0.4f, t);
        // Each character got the flick at the swipe's start.
        assertEquals(top.posX, (Float) field(BaseCharacter.class, under, "lastHitX"), 1e-3);
        assertEquals(top.posX, (Float) field(BaseCharacter.class, top, "lastHitX"), 1e-3);
        // 225 px from the down point but only 105 px from the restarted swipe, below 150, so no
        // drag starts.
        touch(MotionEvent.ACTION_MOVE, top.posX + 450f / w, -0.4f, t);
        assertFalse(top.isHeld() || under.isHeld());
    }

    @Test
    public void brokenModelAndMissingCustomBackgroundStillDrawTheRest() throws Exception {
        File dir = new File("data/data/com.example.wallpaperapp/characters/bad");
        dir.mkdirs();
        // Text bytes instead of a model file, with a valid texture beside it.
        Files.write(new File(dir, "bad.bin3").toPath(), "not a model".getBytes());
        Files.copy(app.getAssets().open("miku_chibi/texture_00.png"), new File(dir, "texture_00.1024.png").toPath());
        // custom_0 names a background file that is never created in the files directory.
        prefs.edit().putString("model0", "bad").putString("model1", "miku_chibi").putString("multiBG_0", "custom_0").apply();
        start();
        // The corrupt model is tried twice, then its slot stays empty; no background, and the other character draws.
        assertEquals(null, scene.getModel(0));
        List<Object[]> f = frame();
        // Only the remaining character's texture is bound, and there is no background quad to draw
        // with glDrawArrays.
        assertEquals(Arrays.asList(1), args(f, "glBindTexture", 2));
        assertEquals(Arrays.asList(), args(f, "glDrawArrays", 1));
    }

    /** A tap (or two) at a view point, the double-tap timeout, then a frame 100 ms into a single tap's motion. */
    float tap(float x, float y, boolean twice, String param) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t);
        touch(MotionEvent.ACTION_UP, x, y, t + 50);
        if (twice) {
            touch(MotionEvent.ACTION_DOWN, x, y, t + 100);
            touch(MotionEvent.ACTION_UP, x, y, t + 150);
        }
        // Idling past the double-tap timeout lets a single tap be reported as single.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        frame();
        return scene.getModel(0).model.getParamFloat(param);
    }

    @Test
    public void tapsAndPatsPlayMotions() throws Exception {
        prefs.edit().putString("model0", "miku_chibi").putInt("fpsSetting", 6).apply();
        start();
        BaseCharacter c = scene.getModel(0);
        // The same head and body offsets as CharacterTest.hitTestFindsHeadAndBody.
        float x = c.posX, head = c.posY + 0.3f, body = c.posY + 0.1f;
        // tap_head and tap_body lean the body one way, their double-tap variants the other.
        assertTrue(tap(x, head, false, "PARAM_BODY_ANGLE_Y") > 0);
        assertTrue(tap(x, head, true, "PARAM_BODY_ANGLE_Y") < 0);
        assertTrue(tap(x, body, false, "PARAM_BODY_ANGLE_X") > 0);
        // Slightly left of centre, so the tap registers as left.
        assertTrue(tap(x - 0.05f, body, true, "PARAM_BODY_ANGLE_X") < 0);
        assertTrue(c.isTappedLeft());

        // Stroking the head pats it once the strokes are more than 750 ms apart.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, head, t);
        // 40/w view units is 20 pixels. The event times are only 10 ms apart, so the sleeps are
        // what space the strokes.
        touch(MotionEvent.ACTION_MOVE, x + 40f / w, head, t + 10);
        Thread.sleep(400);
        touch(MotionEvent.ACTION_MOVE, x, head, t + 20);
        later(100);
        frame();
        // The two strokes are about 400 ms apart, under 750, so there is no pat yet.
        assertEquals(0, c.model.getParamFloat("PARAM_BODY_ANGLE_Z"), 0);
        Thread.sleep(400);
        touch(MotionEvent.ACTION_MOVE, x + 40f / w, head, t + 30);
        later(100);
        frame();
        // About 800 ms since the first stroke, so the pat plays.
        assertTrue(c.model.getParamFloat("PARAM_BODY_ANGLE_Z") > 0);
    }

    @Test
    public void destroyingReleasesAndAnnounces() throws Exception {
        start();
        // Creating the service starts it once.
        assertEquals(LiveWallpaperService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A start command makes the service stop itself.
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Visible, the engine draws a frame every 16 ms; destroyed, it stops and lets go of the models.
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 100 ms at 16 ms per frame is about six frames.
        assertTrue(gl.calls("glClear").size() >= 5);
        engine.onSurfaceDestroyed(null);
        engine.onDestroy();
        int calls = gl.calls.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // No GL calls are recorded after destroy.
        assertEquals(calls, gl.calls.size());
        assertEquals(0, scene.getModelCount());
        assertFalse(KeyStore.isInitialized());

        service.get().onTaskRemoved(new Intent());
        service.destroy();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // onTaskRemoved and destroy together send two broadcasts, both IWillStartAuto.
        assertEquals(2, sent.size());
        for (Intent intent : sent) assertEquals("IWillStartAuto", intent.getAction());
    }
}
