/*
 * Robolectric tests of the settings screen: the global seek bars and the sleep switch, the
 * per-slot rows of its list, and a quality change that downloads textures. Seek bar values are
 * stored only when a touch ends, so drag replays the listener calls a finger causes: start
 * tracking, set progress, stop tracking. The download test serves files from a temporary directory
 * through ContentServer and points the app at it with the "wallpaper.content.server" system
 * property. tearDown hands the server and directory to ModelDownloaderTest.stopServing after every
 * test; in the two tests that serve nothing, both are still null.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.wallpaper.core.ModelDownloader;
import app.wallpaper.core.ModelDownloaderTest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.SettingsActivity.SettingsActivity;
import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The same preferences file the settings are written to.
     */
    SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
    File served;
    ContentServer server;

    @After
    public void tearDown() {
        ModelDownloaderTest.stopServing(server, served);
    }

    /** Moves a bar as a finger does: progress changes from the user, then the touch ends. */
    static void drag(SeekBar bar, int progress) {
        // The listener is read from the shadow because SeekBar offers no public getter for it.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void barsShowDefaultsAndStoreWhenTouchEnds() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBar fps = activity.findViewById(R.id.seek_bar_fps);
        // Defaults when nothing is stored: fps 3, walk speed 2, quality 1, volume 4.
        assertEquals(3, fps.getProgress());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seek_bar_walk_speed)).getProgress());
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.seek_bar_model_quality)).getProgress());
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.seek_bar_volume_level)).getProgress());
        // A progress change outside a touch stores nothing.
        fps.setProgress(5);
        assertFalse(prefs.contains("fpsSetting"));
        drag(fps, 6);
        drag((SeekBar) activity.findViewById(R.id.seek_bar_volume_level), 9);
        assertEquals(6, prefs.getInt("fpsSetting", 0));
        assertEquals(9, prefs.getInt("volume", 0));
        drag((SeekBar) activity.findViewById(R.id.seek_bar_walk_speed), 2); // touched, not moved: the 2 shown is kept
        assertEquals(2, prefs.getInt("walkspeed", 0));
        ((Switch) activity.findViewById(R.id.switch_instant)).setChecked(true);
        // The switch stores "sleep_mode" as soon as it changes, with no touch-end step.
        assertTrue(prefs.getBoolean("sleep_mode", false));
    }

    @Test
    public void qualityChangeFetchesTexturesOfNamedSlots() throws Exception {
        // A temporary directory is the server root, and put places files under it by relative
        // path.
        served = Files.createTempDirectory("content").toFile();
        server = new ContentServer(served);
        System.setProperty("wallpaper.content.server", server.url());
        // A model file and a texture for the eve folder. Only slot 1 is named, so only eve's
        // texture is fetched.
        ModelDownloaderTest.put(served, "characters/eve/eve.bin3", "model");
        ModelDownloaderTest.put(served, "characters/eve/texture_00.2048.png", "2048 texture");
        prefs.edit().putString("model1", "eve").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Quality 2 stores the level, sets "textureChanged" and opens a dialog that stays up while
        // the download runs.
        drag((SeekBar) activity.findViewById(R.id.seek_bar_model_quality), 2);
        assertEquals(2, prefs.getInt("model_quality", 0));
        assertTrue(prefs.getBoolean("textureChanged", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls at most 500 times at 20 ms, about ten seconds, idling the looper so the finished
        // download can close the dialog.
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ModelDownloader.textureExists("eve", activity));
        // The texture is also checked directly on disk, at a path relative to the test's working
        // directory.
        assertTrue(new File("data/data/com.example.wallpaperapp/characters/eve/texture_00.2048.png").exists());
    }

    @Test
    public void slotRowShowsAndStoresItsSettingsAndResets() {
        // Slot 1 is given a model and a thumbnail base URL, so row 1 is that slot.
        prefs.edit().putString("model1", "eve").putString("thumbKeyBase1", "http://thumbs/eve").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.model_listview);
        assertEquals(2, list.getAdapter().getCount()); // the two free slots
        View row = list.getAdapter().getView(1, null, list);
        // The index label is one-based, so row 1 shows "2".
        assertEquals("2", ((TextView) row.findViewById(R.id.index)).getText().toString());
        // The thumbnail URI is the base URL with ".png" appended.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.thumb))
                .startsWith("http://thumbs/eve.png")); // the loader adds the target size
        // With nothing stored, the spinner selects false.
        assertEquals(Boolean.FALSE, ((Spinner) row.findViewById(R.id.show_button)).getSelectedItem());
        prefs.edit().putBoolean("showButtonSetting1", true).commit();
        // Passing the old row back as convertView rebinds it from preferences, so it now shows the
        // stored true.
        assertEquals(Boolean.TRUE, ((Spinner) list.getAdapter().getView(1, row, list).findViewById(R.id.show_button)).getSelectedItem());

        // Row settings are stored under keys that end in the slot index, here 1.
        drag((SeekBar) row.findViewById(R.id.sizeSeekBar), 7);
        drag((SeekBar) row.findViewById(R.id.posXSeekBar), 2);
        drag((SeekBar) row.findViewById(R.id.posYSeekBar), 0);
        ((SwitchCompat) row.findViewById(R.id.toggleRandom)).setChecked(false);
        // The random switch is stored as soon as it changes, like the sleep switch.
        assertEquals(7, prefs.getInt("sizeSetting1", 0));
        assertEquals(2, prefs.getInt("posXSetting1", 0));
        assertEquals(0, prefs.getInt("posYSetting1", 1));
        assertFalse(prefs.getBoolean("randomXYSetting1", true));

        row.findViewById(R.id.reset).performClick();
        // Reset stores size 3, x 1 and y 1, and turns random placement back on.
        assertEquals(3, prefs.getInt("sizeSetting1", 0));
        assertEquals(1, prefs.getInt("posXSetting1", 0));
        assertEquals(1, prefs.getInt("posYSetting1", 0));
        assertTrue(prefs.getBoolean("randomXYSetting1", false));
    }
}
