/*
 * Tests CharactersListActivity against a models.json served by a local ContentServer that setUp
 * starts for each test. MODELS holds four entries built by entry. open starts the store for slot 3
 * and waits until its progress bar is GONE, the sign that the background load has reported. The
 * tests cover the grid layout (a full-width banner plus one cell per entry), the extras sent to
 * CharacterActivity, the forwarding of its result, the per-type id sets saved to preferences, and
 * the error shown for an empty or missing list.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import app.wallpaper.core.ModelDownloaderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CharacterStoreTest {
    /**
     * Two HeadModel entries, one Chibi1 and one Chibi2, with mixed premium flags, coin costs and
     * links.
     */
    static final String MODELS = "[" + entry("eve", "HeadModel", false, 0, "https://youtu.be/eve")
            + "," + entry("iris", "HeadModel", true, 0, "") + "," + entry("kaya", "Chibi1", false, 50, "")
            + "," + entry("momo", "Chibi2", true, 120, "https://youtu.be/momo") + "]";
    File served;
    ContentServer server;

    /**
     * Builds one JSON object by string joining; values are not escaped, so ids and links must not
     * contain quotes.
     */
    static String entry(String id, String type, boolean premium, int coins, String youtube) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id.toUpperCase() + "\",\"type\":\"" + type + "\",\"premium\":"
                + premium + ",\"coins\":" + coins + ",\"youtube\":\"" + youtube + "\",\"thumb\":\"thumbs/" + id + "\"}";
    }

    /** Runs the main looper until {@code view} is gone (the background task has reported). */
    static void waitUntilGone(View view) throws InterruptedException {
        // Polls for up to about 10 seconds; the last idle runs anything the task posted after
        // hiding the bar.
        for (int i = 0; i < 500 && view.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether some TextView under {@code view} shows {@code text} (e.g. a Snackbar's). */
    static boolean shows(View view, String text) {
        // Returns at the first match, without searching the rest of the tree.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        served = Files.createTempDirectory("content").toFile();
        server = new ContentServer(served);
        System.setProperty("wallpaper.content.server", server.url());
    }

    @After
    public void tearDown() {
        ModelDownloaderTest.stopServing(server, served);
    }

    CharactersListActivity open() throws Exception {
        CharactersListActivity store = Robolectric.buildActivity(CharactersListActivity.class,
                new Intent().putExtra("curr_model_no", 3)).setup().get();
        waitUntilGone(store.findViewById(R.id.progressBarAcitityStore));
        return store;
    }

    @Test
    public void storeListsEntriesAndOpensDetail() throws Exception {
        ModelDownloaderTest.put(served, "models.json", MODELS);
        CharactersListActivity store = open();
        assertEquals(View.GONE, store.findViewById(R.id.progressBarAcitityStore).getVisibility());
        RecyclerView grid = store.findViewById(R.id.list_view);
        // 5 = the banner plus four entries.
        assertEquals(5, grid.getAdapter().getItemCount()); // the banner and four entries
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        // Position 0, the banner, spans every column; each entry takes one.
        assertEquals(Arrays.asList(columns, 1, 1), Arrays.asList(spans.getSpanSize(0), spans.getSpanSize(1), spans.getSpanSize(4)));

        // measure(0, 0) is UNSPECIFIED in both directions; the 4000-pixel layout height makes sure
        // position 4 is bound.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        // Position 4 is momo, the fourth entry after the banner, and the same position is sent as
        // model_position.
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        ShadowActivity.IntentForResult detail = shadowOf(store).getNextStartedActivityForResult();
        // The detail screen is started with request code 200.
        assertEquals(200, detail.requestCode);
        Intent sent = detail.intent;
        assertEquals(CharacterActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(Arrays.<Object>asList("momo", "MOMO", true, 120, "https://youtu.be/momo", 4, 3, "thumbs/momo", false),
                Arrays.<Object>asList(sent.getStringExtra("model_id"), sent.getStringExtra("model_name"),
                        sent.getBooleanExtra("premium", false), sent.getIntExtra("coins_cost", 0),
                        sent.getStringExtra("youtube_link"), sent.getIntExtra("model_position", 0),
                        sent.getIntExtra("curr_model_no", 0), sent.getStringExtra("thumb"), sent.getBooleanExtra("ad_shown", true)));

        Intent chosen = new Intent().putExtra("model_name", "momo");
        // A RESULT_OK from the detail screen makes the store finish and pass on the very same
        // intent, as assertSame checks.
        shadowOf(store).receiveResult(sent, Activity.RESULT_OK, chosen);
        assertTrue(store.isFinishing());
        assertSame(chosen, shadowOf(store).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
    }

    @Test
    public void storeGroupsIdsByType() throws Exception {
        ModelDownloaderTest.put(served, "models.json", MODELS);
        open();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        // Each type is stored under its lower-cased name as a set of ids.
        assertEquals(new HashSet<>(Arrays.asList("eve", "iris")), prefs.getStringSet("headmodel", null));
        assertEquals(new HashSet<>(Arrays.asList("kaya")), prefs.getStringSet("chibi1", null));
        assertEquals(new HashSet<>(Arrays.asList("momo")), prefs.getStringSet("chibi2", null));

        // a later list with no Chibi2 and an unknown type empties that set and leaves the stranger out
        ModelDownloaderTest.put(served, "models.json", "[" + entry("ren", "Chibi1", false, 0, "") + "," + entry("zed", "Robot", false, 0, "") + "]");
        open();
        // Types missing from the new list become empty sets rather than being removed, and the
        // Robot entry is stored under no type checked here.
        assertEquals(new HashSet<>(), prefs.getStringSet("headmodel", null));
        assertEquals(new HashSet<>(Arrays.asList("ren")), prefs.getStringSet("chibi1", null));
        assertEquals(new HashSet<>(), prefs.getStringSet("chibi2", null));
    }

    @Test
    public void emptyOrMissingListShowsConnectionError() throws Exception {
        ModelDownloaderTest.put(served, "models.json", "[]");
        CharactersListActivity store = open();
        assertTrue(shows(store.getWindow().getDecorView(), "Connection Error: Please Try Again Later"));
        // An empty list shows the error and sets no adapter.
        assertNull(((RecyclerView) store.findViewById(R.id.list_view)).getAdapter());

        new File(served, "models.json").delete(); // the server answers 404
        store = open();
        assertTrue(shows(store.getWindow().getDecorView(), "Connection Error: Please Try Again Later"));
    }
}
