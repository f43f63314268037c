/*
 * Runs ModelDownloader under Robolectric against files served from a temporary directory by a
 * local ContentServer, whose URL is put in the system property "wallpaper.content.server" before
 * the activity is built. setUp creates the directory, the server and a plain activity. tearDown
 * calls stopServing, which other test classes reuse along with put, to stop the server and delete
 * both the served files and the downloaded ones. download starts a download and pumps the main
 * looper until its progress dialog closes, collecting every onComplete result in results so a test
 * can tell success, failure and silence apart.
 */
package app.wallpaper.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloaderTest {
    /**
     * Temporary directory whose contents the server serves; tests fill it with put before
     * downloading.
     */
    File served;
    ContentServer server;
    Activity activity;
    /**
     * One entry per onComplete call, in call order; stays empty when the listener is never called.
     */
    List<Boolean> results = new ArrayList<>();

    /**
     * Writes content to root/path, creating any missing parent directories, and returns the same
     * bytes so a test can compare them with what was downloaded. Both getBytes calls use the
     * platform default charset, so the returned array matches the file.
     */
    public static byte[] put(File root, String path, String content) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return content.getBytes();
    }

    /**
     * listFiles returns null for a plain file or a missing path, so the loop condition covers both
     * cases and recursion stops there. Children go first, so the final delete meets an empty
     * directory; deleting a missing path just returns false.
     */
    public static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    @Before
    public void setUp() throws IOException {
        served = Files.createTempDirectory("content").toFile();
        server = new ContentServer(served);
        // Set before the activity is built, so the downloads in every test fetch from this local
        // server.
        System.setProperty("wallpaper.content.server", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Stops a started server and removes what it served, and what ModelDownloader wrote under the working directory (target/). */
    public static void stopServing(ContentServer server, File served) {
        // server is null when a test never started one, as in CharacterDetailTest's coin test. The
        // property is cleared and "data" removed either way.
        if (server != null) {
            server.stop();
            delete(served);
        }
        System.clearProperty("wallpaper.content.server");
        // Relative path, resolved against the working directory, where downloads land (see the
        // path in the first test). Removing it makes modelExists false again for the next test.
        delete(new File("data"));
    }

    @After
    public void tearDown() {
        stopServing(server, served);
    }

    /** Starts the download and runs the main looper until its progress dialog closes. */
    void download(String model) throws InterruptedException {
        // The anonymous listener only records the result; the download itself runs off the main
        // thread.
        new ModelDownloader(activity).downloadModel(model, new ModelDownloader.OnDownloadListener() {
            @Override
            public void onComplete(boolean result) {
                results.add(result);
            }
        });
        // Read straight after downloadModel, so this is the dialog that this download showed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls at most 500 times at 20 ms, about 10 seconds. The sleep gives the background
        // transfer time, and idle runs what it posted to the main thread, such as closing the
        // dialog. If the dialog never closes, the loop just ends and the test's assertions report
        // the failure.
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fetchesMissingModelAndTextureAtChosenQuality() throws Exception {
        byte[] model = put(served, "characters/eve/eve.bin3", "model bytes");
        byte[] texture = put(served, "characters/eve/texture_00.2048.png", "2048 texture");
        put(served, "characters/eve/texture_00.1024.png", "1024 texture");
        // Quality 2 in this preferences file selects the 2048 texture. The 1024 file is served as
        // a decoy and must not be fetched (see the last assertion).
        activity.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE)
                .edit().putInt("model_quality", 2).commit();
        // Precondition: neither the model nor the texture is present before the download.
        assertFalse(ModelDownloader.modelExists("eve") || ModelDownloader.textureExists("eve", activity));

        download("eve");
        // Exactly one callback, and it reported success.
        assertEquals(Collections.singletonList(true), results);
        assertTrue(ModelDownloader.modelExists("eve") && ModelDownloader.textureExists("eve", activity));
        File local = new File("data/data/com.example.wallpaperapp/characters/eve");
        assertArrayEquals(model, Files.readAllBytes(new File(local, "eve.bin3").toPath()));
        assertArrayEquals(texture, Files.readAllBytes(new File(local, "texture_00.2048.png").toPath()));
        assertFalse(new File(local, "texture_00.1024.png").exists());
    }

    @Test
    public void failsCleanlyOnAMissingFile() throws Exception {
        // The download fails: onComplete is never called, so results stays empty, and no texture
        // is left behind.
        put(served, "characters/iris/iris.bin3", "model bytes"); // no texture on the server
        download("iris");
        assertTrue(results.isEmpty());
        assertFalse(ModelDownloader.textureExists("iris", activity));

        // A screen that goes away mid-download closes the progress dialog.
        ModelDownloader downloader = new ModelDownloader(activity);
        // results::add works as the listener because OnDownloadListener has the single method
        // onComplete(boolean).
        downloader.downloadModel("iris", results::add);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Closes the progress dialog right away, while the download is still running.
        downloader.dismissDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
