/*
 * Drives the app under Robolectric the way a host would. The first test builds MainActivity
 * through its lifecycle and lets the main looper run its queued work. It then walks the window's
 * view tree and prints every visible TextView that has text. The second test creates the wallpaper
 * service's engine, gives it a 320 by 470 surface, and keeps it visible for 50 ms of looper time
 * so frames get drawn. It then reads the engine's recording GL object by reflection and prints the
 * texture binds, translations and draw calls that come after the final glClear.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper.LiveWallpaperService;
import com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;
import net.rbgrn.android.glwallpaperservice.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host's part. Robolectric creates the manifest's application (UILApplication)
 * and its launcher screen, MainActivity, and this prints what the screen shows; then it starts the live
 * wallpaper as the system does (service, engine, surface, frames) and prints what the last frame drew.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main thread during setup, so the printed tree shows their
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + home.getClass().getSimpleName());
        print(home.getWindow().getDecorView(), "  ");
    }

    @Test
    public void wallpaper() throws Exception {
        // create() runs the service's onCreate before the engine is made, so the engine belongs to
        // a created service.
        WallpaperService.Engine engine = Robolectric.buildService(LiveWallpaperService.class).create().get().onCreateEngine();
        // The surface holder is null; created, changed and then visible follows the order in which
        // the system calls an engine.
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, 1, 320, 470);
        engine.onVisibilityChanged(true);
        // At 16 ms per frame, 50 ms of looper time covers frames at about 16, 32 and 48 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame every 16 ms
        engine.onVisibilityChanged(false);
        Field device = GLWallpaperService.GLEngine.class.getDeclaredField("device"); // the GL10 stand-in
        device.setAccessible(true);
        // The cast succeeds only if the engine's device field holds a RecordingGL; anything else
        // throws ClassCastException.
        RecordingGL gl = (RecordingGL) device.get(engine);
        // Ends as the index of the final glClear; with no glClear it stays 0 and the whole call
        // list is printed.
        int last = 0;
        for (int i = 0; i < gl.calls.size(); i++) {
            if (gl.calls.get(i)[0].equals("glClear")) last = i;
        }
        System.out.println("wallpaper: " + gl.calls("glClear").size() + " frames; the last one drew:");
        for (Object[] call : gl.calls.subList(last, gl.calls.size())) {
            // Each match prints as its call name followed by its recorded arguments.
            if (call[0].toString().matches("glBindTexture|glTranslatef|glDraw.*")) System.out.println("  " + Arrays.toString(call));
        }
    }

    /**
     * A view that is INVISIBLE or GONE cuts off its whole subtree, and children get the same
     * indent, so the output is flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
