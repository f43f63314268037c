/*
 * Tests CharacterActivity opened with the extras the store sends, which open reproduces. The first
 * test serves a model through a local ContentServer, presses Get, waits for the progress dialog to
 * close, then picks slot 0 and presses Select, checking the stored slot and the returned result.
 * It then reopens the already downloaded model with no slot chosen. The second test pays for a
 * model from the coin balance kept by SlotStore and, with too few coins, lands on
 * EarnCoinsActivity. It starts no server, so tearDown's stopServing sees null fields.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrevel.e1.livelyanimelive2dwallpaper.EarnCoinsActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity.MainActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import app.wallpaper.core.ModelDownloader;
import app.wallpaper.core.SlotStore;
import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;

import app.wallpaper.core.ModelDownloaderTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CharacterDetailTest {
    File served;
    ContentServer server;

    @After
    public void tearDown() {
        ModelDownloaderTest.stopServing(server, served);
    }

    /** The detail screen as the store opens it (the store's extras). */
    static CharacterActivity open(String id, boolean premium, int coins, String youtube, int slot) {
        // model_name is the upper-cased id, thumb is "thumbs/" plus the id, model_position is
        // fixed at 2, and curr_model_no is the slot passed in.
        return Robolectric.buildActivity(CharacterActivity.class, new Intent().putExtra("model_id", id)
                .putExtra("model_name", id.toUpperCase()).putExtra("premium", premium).putExtra("coins_cost", coins)
                .putExtra("youtube_link", youtube).putExtra("model_position", 2).putExtra("curr_model_no", slot)
                .putExtra("thumb", "thumbs/" + id).putExtra("ad_shown", false)).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void getDownloadsThenSelectStoresTheSlotAndReturns() throws Exception {
        // Only this test starts a server; the fields stay null in the other test.
        served = Files.createTempDirectory("content").toFile();
        server = new ContentServer(served);
        System.setProperty("wallpaper.content.server", server.url());
        ModelDownloaderTest.put(served, "characters/iris/iris.bin3", "model bytes");
        // Only the 1024 texture is served, and the download still succeeds, so with no quality
        // saved this is the texture fetched.
        ModelDownloaderTest.put(served, "characters/iris/texture_00.1024.png", "texture bytes");

        CharacterActivity detail = open("iris", true, 0, "", 1);
        assertEquals("Get", text(detail, R.id.watch));
        // An empty link hides the link view.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.link).getVisibility()); // no link
        detail.findViewById(R.id.watch).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Same 10-second polling as ModelDownloaderTest.download, until the progress dialog
        // closes.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        assertTrue(ModelDownloader.modelExists("iris") && ModelDownloader.textureExists("iris", detail));
        assertEquals("Select", text(detail, R.id.watch));

        RecyclerView slots = detail.findViewById(R.id.model_list); // the user picks slot 0, not the one they came from
        // The list is measured and laid out by hand at 1080x1920 px, so a view holder exists for
        // position 0.
        slots.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        slots.layout(0, 0, 1080, 1920);
        // Picking slot 0 overrides the curr_model_no of 1 the screen was opened with.
        slots.findViewHolderForAdapterPosition(0).itemView.performClick();
        detail.findViewById(R.id.watch).performClick();
        SharedPreferences prefs = detail.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        assertEquals("iris", prefs.getString("model0", null));
        assertEquals("thumbs/iris", prefs.getString("thumbKeyBase0", null));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("iris", shadowOf(detail).getResultIntent().getStringExtra("model_name"));
        assertEquals(0, shadowOf(detail).getResultIntent().getIntExtra("curr_model_no", -1));

        // downloaded already: Select at once; with no slot chosen it goes home and stores nothing
        detail = open("iris", false, 0, "", -1);
        assertEquals("Select", text(detail, R.id.watch));
        detail.findViewById(R.id.watch).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertFalse(detail.isFinishing());
        assertNull(prefs.getString("model-1", null));
    }

    @Test
    public void coinUnlockPaysFromTheBalanceAndTooFewCoinsOpenEarnCoins() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the starting balance to 80 coins.
        SlotStore.saveCoinSlot(80, context);
        CharacterActivity detail = open("kaya", false, 50, "https://youtu.be/kaya", 0);
        assertEquals("80", text(detail, R.id.balance_txt));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.coins).getVisibility());
        assertEquals("Unlock", text(detail, R.id.coins));
        detail.findViewById(R.id.coins).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation shows the arithmetic: 80 - 50 = 30.
        assertEquals("Balance 80, cost 50, left 30", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SlotStore.hasFreeModel("kaya", context));
        assertEquals(30, SlotStore.loadCoinSlotWithRetry(detail));
        assertEquals("30", text(detail, R.id.balance_txt));
        // After paying, the button reads Get because the model is not downloaded yet.
        assertEquals("Get", text(detail, R.id.coins)); // paid, not downloaded yet

        detail.findViewById(R.id.link).performClick();
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://youtu.be/kaya"), link.getData());

        // momo costs 120, more than the 30 left, so the button opens EarnCoinsActivity and nothing
        // is charged.
        detail = open("momo", false, 120, "", 0);
        detail.findViewById(R.id.coins).performClick();
        assertEquals(EarnCoinsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SlotStore.hasFreeModel("momo", context));
        assertEquals(30, SlotStore.loadCoinSlotWithRetry(detail));
    }
}
