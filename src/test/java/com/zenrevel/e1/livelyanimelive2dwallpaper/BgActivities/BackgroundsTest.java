/*
 * Drives the background screens under Robolectric on a tall 360x2400 dp screen, starting each
 * follow-on activity by hand. run builds whatever activity another one started for a result, and
 * answer feeds its finished result back and idles the looper. A slot's choice is stored as
 * multiBG_<slot>, holding either "noncustom_<n>" for a bundled image or "custom_<slot>" for a
 * cropped gallery image. The cropped image and its icon are saved in the app files directory under
 * names carrying the slot number. The tests check that those names and files follow a slot when it
 * is picked, moved, swapped or deleted, and the sizes saved with NPOT support off and on.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.BgActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BgListActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BgSelectActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class BackgroundsTest {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
    /**
     * Where the custom_<slot> and custom_icon_<slot> files are written and read.
     */
    File dir = context.getFilesDir();

    CurrBgListActivity list() {
        CurrBgListActivity list = Robolectric.buildActivity(CurrBgListActivity.class).setup().get();
        idle();
        return list;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(CurrBgListActivity list, int slot, int id) {
        RecyclerView rv = list.findViewById(R.id.recycler_view_currBgList);
        // findViewHolderForAdapterPosition only returns rows that are laid out, hence the tall
        // screen.
        return rv.findViewHolderForAdapterPosition(slot).itemView.findViewById(id);
    }

    /** The width of the slot's thumbnail once the image loader has shown it (16 = the blank image). */
    static int thumbnail(CurrBgListActivity list, int slot) throws InterruptedException {
        // Polls for about 5 seconds and returns 16 if the loader never replaced the blank image.
        // Test images have widths such as 8 or 2, so any change of width shows which image loaded.
        int width = 16;
        for (int i = 0; i < 250 && width == 16; i++) {
            Thread.sleep(20);
            idle();
            width = ((ImageView) row(list, slot, R.id.bg_icon)).getDrawable().getIntrinsicWidth();
        }
        return width;
    }

    static BackgroundListAdapter adapter(CurrBgListActivity list) {
        RecyclerView rv = list.findViewById(R.id.recycler_view_currBgList);
        // The adapter is wrapped by the drag-and-drop library; unwrapping it lets tests call
        // onMoveItem directly, as a finished drag would.
        return WrapperAdapterUtils.findWrappedAdapter(rv.getAdapter(), BackgroundListAdapter.class);
    }

    /** Runs the activity that {@code from} started for a result. */
    static Activity run(Activity from, Class<? extends Activity> type) {
        // Takes the next intent started for a result, checks its target, then builds that activity
        // with the same intent so it receives the extras.
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Feeds the finished activity's result back to the one that started it. */
    static void answer(Activity from, Activity to) {
        assertTrue(to.isFinishing());
        // Passing the original request intent lets the shadow find the request code it was started
        // with, so the result reaches from's onActivityResult.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        idle();
    }

    /**
     * Writes a solid red PNG of w by h pixels. Tests also use it for names without an extension,
     * such as custom_1, to preset saved slot images.
     */
    void write(String name, int w, int h) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    Bitmap decode(String name) {
        return BitmapFactory.decodeFile(new File(dir, name).getPath());
    }

    @Test
    public void bundledBackgroundIntoSlot3() throws InterruptedException {
        ActivityController<CurrBgListActivity> screen = Robolectric.buildActivity(CurrBgListActivity.class).setup();
        CurrBgListActivity list = screen.get();
        idle();
        // 14 slots, all laid out on the tall screen.
        assertEquals(14, ((RecyclerView) list.findViewById(R.id.recycler_view_currBgList)).getChildCount());
        Spinner timer = list.findViewById(R.id.timerSpinner);
        timer.setSelection(2);
        idle();
        // The spinner index is stored as timerSetting.
        assertEquals(2, prefs.getInt("timerSetting", -1));
        assertFalse(prefs.getBoolean("bgWasChanged", false)); // the current background did not change

        row(list, 3, R.id.select_btn).performClick();
        BgSelectActivity select = (BgSelectActivity) run(list, BgSelectActivity.class);
        // The list is recreated while the picker is open, and the result is later delivered to the
        // new instance.
        list = screen.recreate().get(); // e.g. rotated while the picker is open
        idle();
        GridView grid = select.findViewById(R.id.bg_gridView);
        // Grid position 4 is bundled background 5 (pose_bg5, "noncustom_5"): positions count from
        // 0, names from 1.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        Activity bg = run(select, BgActivity.class);
        ImageView pose = bg.findViewById(R.id.bg_pose);
        assertEquals(R.drawable.pose_bg5, shadowOf(pose.getDrawable()).getCreatedFromResId());
        bg.findViewById(R.id.setBuyButton).performClick();
        answer(select, bg);
        answer(list, select);
        // Setting slot 3 makes it the current background, marks the background as changed and
        // starts the timer.
        assertEquals("noncustom_5", prefs.getString("multiBG_3", null));
        assertEquals(3, prefs.getInt("currBgNO", -1));
        assertTrue(prefs.getBoolean("bgWasChanged", false));
        assertTrue(prefs.getLong("timerTimeStamp", 0) > 0);
        // The icon for bundled background 5 is 8 pixels wide.
        assertEquals(8, thumbnail(list, 3)); // assets/images/icon_bg5.jpg
    }

    /** Answers the gallery chooser that the custom button starts with gallery.png, then runs the crop. */
    static void cropGalleryImage(Activity select, File dir) {
        // The custom button opens a chooser. The test answers it with a file URI, then runs the
        // crop activity and returns its result to the picker.
        select.findViewById(R.id.customBgButton).performClick();
        Intent chooser = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(select).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(dir, "gallery.png"))));
        answer(select, run(select, CropImageActivity.class));
    }

    /** The saved background holds the user's (red) picture, not a blank one. */
    void assertSavedPicture(String name) {
        Bitmap saved = decode(name);
        // A red centre pixel shows the gallery picture itself was saved.
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    /** Picks a gallery image for the slot, crops it and returns to the list. */
    void pickCustom(CurrBgListActivity list, int slot) {
        row(list, slot, R.id.select_btn).performClick();
        BgSelectActivity select = (BgSelectActivity) run(list, BgSelectActivity.class);
        cropGalleryImage(select, dir);
        answer(list, select);
        assertEquals("custom_" + slot, prefs.getString("multiBG_" + slot, null));
        assertSavedPicture("custom_" + slot);
        assertEquals(slot, prefs.getInt("currBgNO", -1));
        Bitmap icon = decode("custom_icon_" + slot);
        // The icon is 96x171, whatever the gallery image's size (300x600 here).
        assertEquals(96, icon.getWidth());
        assertEquals(171, icon.getHeight());
        Bitmap shown = ((BitmapDrawable) ((ImageView) row(list, slot, R.id.bg_icon)).getDrawable()).getBitmap();
        assertEquals(96, shown.getWidth());
    }

    @Test
    public void customImageCroppedAndSavedWithNpotOffAndOn() throws IOException {
        write("gallery.png", 300, 600);
        CurrBgListActivity list = list();
        pickCustom(list, 2);
        // Without NPOT support the image is saved at 1024x1024.
        assertEquals(1024, decode("custom_2").getWidth()); // power of two without NPOT
        assertEquals(1024, decode("custom_2").getHeight());

        // The switch sets suppNPOT, so the next pick is saved at the 360x2400 screen size.
        list.findViewById(R.id.switchSuppNPOT).performClick();
        assertTrue(prefs.getBoolean("suppNPOT", false));
        pickCustom(list, 6);
        assertEquals(360, decode("custom_6").getWidth()); // screen-sized with NPOT
        assertEquals(2400, decode("custom_6").getHeight());
    }

    @Test
    public void bgListStartedDirectlyReturnsBundledAndCroppedPicks() throws IOException {
        write("gallery.png", 300, 600);
        // bg_position 4 is the slot whose custom name the crop returns, custom_4. This activity
        // reports the chosen name in its result intent under bg_ToBeSet_name.
        BgListActivity pick = Robolectric.buildActivity(BgListActivity.class, new Intent().putExtra("bg_position", 4)).setup().get();
        GridView grid = pick.findViewById(R.id.bg_gridView);
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        Activity bg = run(pick, BgActivity.class);
        assertEquals(R.drawable.pose_bg5, shadowOf(((ImageView) bg.findViewById(R.id.bg_pose)).getDrawable()).getCreatedFromResId());
        bg.findViewById(R.id.setBuyButton).performClick();
        answer(pick, bg);
        assertEquals("noncustom_5", shadowOf(pick).getResultIntent().getStringExtra("bg_ToBeSet_name"));

        cropGalleryImage(pick, dir);
        assertEquals("custom_4", shadowOf(pick).getResultIntent().getStringExtra("bg_ToBeSet_name"));
        assertSavedPicture("custom_4");
    }

    void presetSlots() throws IOException {
        // Slots 0 to 3, with one custom image in slot 1. Its 20x30 image and 2x3 icon have
        // distinct widths, which shows where the files moved.
        prefs.edit().putString("multiBG_0", "noncustom_1").putString("multiBG_1", "custom_1")
                .putString("multiBG_2", "noncustom_3").putString("multiBG_3", "noncustom_4").commit();
        write("custom_1", 20, 30);
        write("custom_icon_1", 2, 3);
    }

    void assertSlots(String... names) {
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], prefs.getString("multiBG_" + i, null));
        }
    }

    @Test
    public void insertMoveCarriesCustomFiles() throws IOException, InterruptedException {
        presetSlots();
        CurrBgListActivity list = list();
        assertEquals(2, thumbnail(list, 1)); // custom_icon_1
        // Insert mode: [n1, c1, n3, n4] with item 0 moved to 3 gives [c1, n3, n4, n1]. The custom
        // item, now at 0, has its files renamed to custom_0 and custom_icon_0, and custom_1 is
        // gone.
        adapter(list).onMoveItem(0, 3);
        assertSlots("custom_0", "noncustom_3", "noncustom_4", "noncustom_1");
        assertEquals(20, decode("custom_0").getWidth());
        assertEquals(2, decode("custom_icon_0").getWidth());
        assertFalse(new File(dir, "custom_1").exists());
        assertTrue(prefs.getBoolean("bgWasChanged", false));

        // Moving it back restores slot 1 and renames the file to custom_1 again.
        adapter(list).onMoveItem(3, 0);
        assertSlots("noncustom_1", "custom_1", "noncustom_3", "noncustom_4");
        assertEquals(20, decode("custom_1").getWidth());
        // Moving 1 to 2 gives [n1, n3, c, n4], stored as custom_2.
        adapter(list).onMoveItem(1, 2); // a step of one swaps
        assertSlots("noncustom_1", "noncustom_3", "custom_2", "noncustom_4");
        assertEquals(20, decode("custom_2").getWidth());
    }

    @Test
    public void swapModeSwapsTwoSlots() throws IOException {
        presetSlots();
        CurrBgListActivity list = list();
        list.findViewById(R.id.switchCurrBgList).performClick();
        // Read through reflection because dragDropManager is a private field; move mode 1 is what
        // the swap switch sets.
        RecyclerViewDragDropManager manager = ReflectionHelpers.getField(list, "dragDropManager");
        assertEquals(1, manager.getItemMoveMode());
        // Swap mode exchanges only the two slots: 1 and 3 give [n1, n4, n3, c3], and the icon
        // moves with the image.
        adapter(list).onMoveItem(1, 3);
        assertSlots("noncustom_1", "noncustom_4", "noncustom_3", "custom_3");
        assertEquals(2, decode("custom_icon_3").getWidth());
        // Swapping 3 and 0 carries the custom files on to slot 0.
        adapter(list).onMoveItem(3, 0);
        assertSlots("custom_0", "noncustom_4", "noncustom_3", "noncustom_1");
        assertEquals(20, decode("custom_0").getWidth());
    }

    @Test
    public void deleteClearsCustomSlotAndFiles() throws IOException {
        presetSlots();
        CurrBgListActivity list = list();
        // Slot 5 is empty, so nothing is deleted and the timer timestamp stays unset.
        row(list, 5, R.id.remove_select_btn).performClick(); // an empty slot: nothing to delete
        assertEquals(0, prefs.getLong("timerTimeStamp", 0));
        // Deleting slot 1 clears its preference and both files, restarts the timer, and leaves
        // slot 2 where it was rather than shifting it up.
        row(list, 1, R.id.remove_select_btn).performClick();
        assertNull(prefs.getString("multiBG_1", null));
        assertFalse(new File(dir, "custom_1").exists());
        assertFalse(new File(dir, "custom_icon_1").exists());
        assertTrue(prefs.getLong("timerTimeStamp", 0) > 0);
        assertTrue(prefs.getBoolean("bgWasChanged", false));
        assertEquals("noncustom_3", prefs.getString("multiBG_2", null));
    }
}
