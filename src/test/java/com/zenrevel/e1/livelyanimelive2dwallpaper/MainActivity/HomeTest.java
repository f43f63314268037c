/*
 * Robolectric tests of app start-up and the home screen. They cover launch counting and
 * image-loader setup, the six wallpaper slots, the live-wallpaper chooser buttons, characters
 * chosen in the list screen, the rate prompt, free slots for an earlier paid purchase, and menu
 * and tab navigation around an interstitial ad. Each test starts MainActivity through start(),
 * which idles the main looper so posted start-up work finishes. Tests read and write the same
 * preferences file the app uses. InterstitialAd.failLoadsWith is a static hook that makes ad loads
 * fail with a given code; resetHooks sets it back to -1, which lets loading succeed.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities.CharactersListActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper.LiveWallpaperService;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;
import com.zenrevel.e1.livelyanimelive2dwallpaper.SettingsActivity.SettingsActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.SlotActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.UILApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.wallpaper.core.SlotStore;
import app.wallpaper.dialog.RateDialog;

/** App start, home, menu and tabs, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The application Robolectric created for this test; it has already run its own start-up
     * before any test method runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file name the app uses, so values written here are what MainActivity
     * reads when it starts.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);

    @Before
    public void runTasksInline() {
        // AsyncTask work runs on the calling thread, so its results exist as soon as the activity
        // starts. Without this, tests would need to wait on a background executor. reset() in
        // resetHooks undoes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetHooks() {
        ShadowPausedAsyncTask.reset();
        InterstitialAd.failLoadsWith = -1;
    }

    private MainActivity start() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start-up posts work to the main looper, and idling runs it before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private View slot(MainActivity home, int i) {
        // The list is measured and laid out at a full 1080 by 1920 screen so that view holders
        // exist. Without layout, findViewHolderForAdapterPosition finds none, and .itemView
        // throws. The layout is repeated on each call so that rebinding after data changes shows
        // up.
        RecyclerView list = home.findViewById(R.id.wallpaper_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void appStartCountsLaunchAndSetsUpImageLoader() {
        assertTrue(app instanceof UILApplication);
        // By the time the test runs, the application's start-up has counted one launch.
        assertEquals(1, prefs.getInt("launch_count", 0));
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void homeShowsSixSlotsAndOpensThem() {
        // Ad loading fails with no fill for the whole of this test.
        InterstitialAd.failLoadsWith = AdRequest.ERROR_CODE_NO_FILL;
        MainActivity home = start();
        assertEquals(6, ((RecyclerView) home.findViewById(R.id.wallpaper_list)).getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) {
            // Slots 0 and 1 are free and show no lock; slots 2 to 5 show the lock.
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, slot(home, i).findViewById(R.id.slot_lock).getVisibility());
        }
        slot(home, 1).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(CharactersListActivity.class.getName(), list.getComponent().getClassName());
        // The list screen learns which slot it fills through "curr_model_no".
        assertEquals(1, list.getIntExtra("curr_model_no", -1));
        // A locked slot opens the slot-purchase screen instead of the character list.
        slot(home, 4).performClick();
        assertEquals(SlotActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wallpaperButtonsSendTheLiveWallpaperChooser() {
        MainActivity home = start();
        home.findViewById(R.id.set_wallpaper).performClick();
        Intent set = shadowOf(home).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, set.getAction());
        assertEquals(new ComponentName(home, LiveWallpaperService.class), set.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The plain button sends no lockscreen extra, while the lockscreen button sets it to true.
        assertFalse(set.hasExtra("SET_LOCKSCREEN_WALLPAPER"));
        home.findViewById(R.id.set_lockscreen_wallpaper).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("SET_LOCKSCREEN_WALLPAPER", false));
    }

    @Test
    public void returnedCharacterFillsItsSlot() {
        prefs.edit().putBoolean("firstlaunch", false).apply();
        InterstitialAd.failLoadsWith = AdRequest.ERROR_CODE_NO_FILL;
        MainActivity home = start();
        slot(home, 1).performClick();
        Intent data = new Intent().putExtra("model_name", "yandere_chan_chibi").putExtra("curr_model_no", 1);
        // -1 is Activity.RESULT_OK. The result carries the chosen model id and the slot number it
        // belongs to.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), -1, data);
        shadowOf(Looper.getMainLooper()).idle();
        // The id is shown as a title: yandere_chan_chibi becomes Yandere Chan Chibi.
        assertEquals("Yandere Chan Chibi", ((TextView) slot(home, 1).findViewById(R.id.slot_name)).getText().toString());
    }

    @Test
    public void characterChosenAfterAnInterstitialShowsOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        slot(home, 0).performClick();
        assertEquals(CharactersListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // No result is delivered here; the choice reaches the home screen only through the
        // "model0" preference.
        prefs.edit().putString("model0", "yandere_chan_chibi").apply();
        // The pause and resume cycle is what makes the home screen reread the slot preferences.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yandere Chan Chibi", ((TextView) slot(home, 0).findViewById(R.id.slot_name)).getText().toString());
    }

    @Test
    public void ratePromptOnThirdLaunchUntilRemindLater() {
        // Written after the application has counted its launch, so MainActivity sees 3 and shows
        // the rate prompt.
        prefs.edit().putInt("launch_count", 3).apply();
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt instanceof RateDialog && prompt.isShowing());
        // The negative button resets the count to 0, so the next start shows no prompt.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("launch_count", -1));
        ShadowAlertDialog.reset();
        MainActivity home = start();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The show_ad button opens the rate dialog whatever the launch count is.
        home.findViewById(R.id.show_ad).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof RateDialog);
    }

    @Test
    public void pastMoneyPurchaseGrantsFreeSlotsOnce() {
        // With this flag set, start-up raises the slot count to 6 and shows a dialog.
        prefs.edit().putBoolean("boughtModelWithMoney", true).apply();
        MainActivity home = start();
        assertEquals(6, SlotStore.getSlotCount(app));
        assertEquals(View.GONE, slot(home, 5).findViewById(R.id.slot_lock).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.reset();
        // A second start shows no dialog, so the grant is recorded and not repeated.
        start();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuAndTabsStartScreensThroughALoadedInterstitial() {
        MainActivity home = start();
        // Without the failure hook, the interstitial has loaded by the end of start-up.
        assertTrue(home.interstitialAd != null);
        home.findViewById(R.id.characters).performClick();
        assertEquals(CharactersListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Leaving through the tab uses up the loaded ad, which clears the field, and home stays
        // open.
        assertEquals(null, home.interstitialAd);
        assertFalse(home.isFinishing());
        shadowOf(home).clickMenuItem(R.id.settings3);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsStartScreensDirectlyWhenTheAdFailedToLoad() {
        InterstitialAd.failLoadsWith = AdRequest.ERROR_CODE_NO_FILL;
        MainActivity home = start();
        home.findViewById(R.id.creatures).performClick();
        assertEquals("com.zenrevel.e1.livelyanimelive2dwallpaper.BgActivities.CurrBgListActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // When the ad failed, the tab starts its screen and also finishes home, unlike the
        // loaded-ad path above.
        assertTrue(home.isFinishing());
    }
}
