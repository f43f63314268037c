/*
 * Shows the main screen: a grid of six wallpaper slots, buttons that open the live wallpaper
 * chooser, a rate prompt and a slot shop. Each onResume starts a RefreshSlotsTask. In the
 * background it calls queryPurchases, which opens a BillingManager connection. The chain then runs
 * through BillingReadyCallback, PurchaseUpdateListener and PurchaseHandler, and ends in
 * unlockSlots. When the task finishes on the main thread, it grants a free slot if one is due and
 * re-syncs every slot's locked state and name from SlotStore and the preferences. The slots list,
 * unlockedSlots and prefs are shared by all of these steps and by the adapter that draws the grid.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wallpaper.core.SlotStore;
import app.wallpaper.core.UiTints;

import com.android.billingclient.api.BillingResult;
import com.google.android.material.snackbar.Snackbar;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BaseMenuActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BillingManager;
import com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities.CharactersListActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper.LiveWallpaperService;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;
import com.zenrevel.e1.livelyanimelive2dwallpaper.SlotActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import app.wallpaper.core.ModelItem;
import h0.PurchasesUpdatedListener;
import models.ModelListAdapter;

public class MainActivity extends BaseMenuActivity implements View.OnClickListener, PurchasesUpdatedListener {

    SharedPreferences prefs;
    /**
     * Number of usable slots as last read from SlotStore; openSlot sends any slot index at or
     * above it to the shop.
     */
    private int unlockedSlots;
    private Button setWallpaperButton, rateButton, lockscreenButton, shopButton;
    private TextView titleView;
    WallpaperManager wallpaperManager;
    /**
     * Always holds six ModelItem entries, filled in onCreate; slot index equals list position, and
     * the adapter is handed this same list.
     */
    private ArrayList slots = new ArrayList();
    private RecyclerView slotList;
    private ModelListAdapter slotAdapter;
    private RecyclerView.Adapter wrappedSlotAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    BillingManager billing;

    // Marks every slot up to the current slot count as unlocked
    final void unlockSlots() {
        // Unlocks only and never locks a slot, and it redraws just the items whose state changed;
        // locking is left to RefreshSlotsTask.
        unlockedSlots = SlotStore.getSlotCount(this);
        for (int i = 0; i < unlockedSlots; i++) {
            if (!((ModelItem) slots.get(i)).isUnlocked()) {
                ((ModelItem) slots.get(i)).setUnlocked(true);
                slotAdapter.notifyItemChanged(i);
            }
        }
    }

    public void openSlot(int slotNum) {
        // Indexes are zero-based, so with 4 unlocked slots, slots 0 to 3 open the character list
        // and slot 4 goes to the shop.
        if (slotNum >= unlockedSlots) {
            Intent shopIntent = new Intent(this, SlotActivity.class).putExtra("ad_shown", adShown);
            // When an interstitial ad is loaded, it is shown before the target screen opens;
            // otherwise the screen opens directly.
            if (interstitialAd != null) {
                showInterstitialThenLaunch(shopIntent);
            } else {
                startActivity(shopIntent);
            }
            return;
        }
        Intent intent = new Intent(this, CharactersListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("curr_model_no", slotNum)
                .putExtra("ad_shown", adShown);
        if (interstitialAd != null) {
            showInterstitialThenLaunch(intent);
        } else {
            // Request code 200 is matched in onActivityResult; the ad path goes through
            // showInterstitialThenLaunch instead.
            startActivityForResult(intent, 200);
        }
    }

    public void maybeShowRatePrompt() {
        if (prefs.getBoolean("dontshowagain", false)) return;
        // Two preferences decide this: a user who opted out is never asked, and otherwise the
        // dialog appears once launch_count has reached 3.
        if (prefs.getInt("launch_count", 0) >= 3) showRateDialog();
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only a successful return from the character list started with code 200 in openSlot is
        // handled here.
        if (reqCode == 200 && resultCode == RESULT_OK) {
            String modelName = data.getStringExtra("model_name");
            int modelNum = data.getIntExtra("curr_model_no", -1);
            new StringBuilder().append("onActivityResult model_num: ").append(modelNum);
            // The -1 default catches a result that carries no slot number, so the list is never
            // indexed with a missing value.
            if (modelNum != -1) {
                new StringBuilder().append("onActivityResult inside if block; model_num: ").append(modelNum);
                ((ModelItem) slots.get(modelNum)).setName(modelName);
                slotAdapter.setModels(slots);
                slotAdapter.notifyItemChanged(modelNum);
                // The very first successful pick clears the firstlaunch flag and rebuilds the
                // activity once; later picks only redraw the changed slot.
                if (prefs.getBoolean("firstlaunch", true)) {
                    prefs.edit().putBoolean("firstlaunch", false).apply();
                    recreate();
                }
            }
        }
    }

    /**
     * Purchase updates are not acted on here; slot unlocking comes from the query path started in
     * queryPurchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {}

    public void onClick(View view) {
        try {
            // Both wallpaper buttons open the system live wallpaper chooser with
            // LiveWallpaperService preselected; the lockscreen button also adds the
            // SET_LOCKSCREEN_WALLPAPER extra.
            if (view == setWallpaperButton) {
                Intent setWallpaperIntent = new Intent();
                setWallpaperIntent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                setWallpaperIntent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, LiveWallpaperService.class));
                startActivity(setWallpaperIntent);
            } else if (view == lockscreenButton) {
                Intent lockIntent = new Intent();
                lockIntent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                lockIntent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, LiveWallpaperService.class));
                lockIntent.putExtra("SET_LOCKSCREEN_WALLPAPER", true);
                startActivity(lockIntent);
            }
        } catch (ActivityNotFoundException e) {
            Snackbar.make(findViewById(android.R.id.content), getString(2131689547), Snackbar.LENGTH_SHORT).show();
            e.printStackTrace();
            recreate();
        }
        // The rate and shop buttons are checked outside the try block because their actions do not
        // use the wallpaper chooser.
        if (view == rateButton) {
            showRateDialog();
        } else if (view == shopButton) {
            startActivity(new Intent(this, SlotActivity.class).putExtra("ad_shown", adShown));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427363);
        prefs = getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(2131689654);
        titleView = findViewById(R.id.themeText);
        titleView.setTextColor(ContextCompat.getColor(this, 2131034176));
        titleView.setBackgroundResource(2131165357);
        titleView.setTypeface(null, Typeface.BOLD);
        wallpaperManager = WallpaperManager.getInstance(this);
        slotList = findViewById(R.id.wallpaper_list);
        dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setInitiateOnTouch(false);
        dragDropManager.setInitiateOnLongPress(true);
        int spanCount;
        int pixelsX = screenWidthDp(getApplicationContext());
        // Wide screens get one column per 150 units of width, for example 900 gives 6 columns; 820
        // or less always gives 3.
        if (pixelsX > 820) {
            spanCount = pixelsX / 150;
        } else {
            spanCount = 3;
        }
        new StringBuilder().append("SpanCount: ").append(spanCount).append(" | Width: ").append(pixelsX);
        slotList.setLayoutManager(new GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false));
        slotAdapter = new ModelListAdapter(this, slots, ImageLoader.getInstance(), -1);
        // The RecyclerView must receive the wrapped adapter, not slotAdapter itself, or drag and
        // drop cannot reorder items.
        wrappedSlotAdapter = dragDropManager.createWrappedAdapter(slotAdapter);
        slotList.setAdapter(wrappedSlotAdapter);
        slotList.setItemAnimator(new DraggableItemAnimator());
        // Dragging starts only after a 250 ms long press, since touch-start is off, and a dropped
        // item swaps places with the target slot.
        dragDropManager.setLongPressTimeout(250);
        dragDropManager.setDraggingItemAlpha(0.7f);
        dragDropManager.setDraggingItemScale(1.1f);
        dragDropManager.attachRecyclerView(slotList);
        dragDropManager.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_SWAP);
        setWallpaperButton = findViewById(R.id.set_wallpaper);
        rateButton = findViewById(R.id.show_ad);
        lockscreenButton = findViewById(R.id.set_lockscreen_wallpaper);
        setWallpaperButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        lockscreenButton.setOnClickListener(this);
        setWallpaperButton.setTransformationMethod(null);
        rateButton.setTransformationMethod(null);
        lockscreenButton.setTransformationMethod(null);
        UiTints.tintButton(this, setWallpaperButton, 2131034170);
        UiTints.tintButton(this, lockscreenButton, 2131034165);
        UiTints.tintButton(this, rateButton, 2131034165);
        shopButton = findViewById(R.id.slotButton);
        shopButton.setOnClickListener(this);
        shopButton.setTransformationMethod(null);
        UiTints.tintButton(this, shopButton, 2131034169);
        maybeShowRatePrompt();
        unlockedSlots = SlotStore.getSlotCount(this);
        // Slot ids are spaced by 100 (0, 100, ..., 500); unlocked slots take their saved model
        // name from the preference "model" plus the index, and locked ones have no name.
        for (int i = 0; i < 6; i++) {
            if (i < unlockedSlots) {
                slots.add(new ModelItem(prefs.getString("model" + i, null), i * 100, true));
            } else {
                slots.add(new ModelItem(null, i * 100, false));
            }
        }
        // Billing is created last, after the slot list exists, because its callbacks end in
        // unlockSlots, which reads that list.
        billing = new BillingManager(this, this);
    }

    public void onDestroy() {
        super.onDestroy();
        // The billing connection is released together with the activity.
        billing.release();
    }

    protected void onResume() {
        super.onResume();
        // A new task runs on every resume, so purchases and unlocks made on other screens show up
        // when the user returns.
        new RefreshSlotsTask(this).execute();
    }

    private void queryPurchases() {
        List skuList = new ArrayList();
        // These three product ids are carried through BillingReadyCallback to PurchaseHandler as
        // the products to check.
        skuList.add("com.zenrevel.e1.livelyanimelive2dwallpaper.upgradeto4slots");
        skuList.add("com.zenrevel.e1.livelyanimelive2dwallpaper.upgradeto6slots");
        skuList.add("com.zenrevel.e1.livelyanimelive2dwallpaper.upgradeto6slots_2");
        billing.startConnection(new BillingReadyCallback(this, skuList));
    }

    public void grantFreeSlotIfBought() {
        SharedPreferences gifts = getApplicationContext().getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        // The gift applies only to users who paid for a model before and hold neither upgrade 6
        // nor upgrade 62; once 62 is set it cannot repeat.
        if (gifts.getBoolean("boughtModelWithMoney", false) && !SlotStore.isUpgradeUnlocked(6, getApplicationContext()) && !SlotStore.isUpgradeUnlocked(62, getApplicationContext())) {
            SlotStore.setUpgradeUnlocked(62, getApplicationContext());
            // commit writes synchronously, so the flags are stored before the dialog appears.
            gifts.edit().putBoolean("giftFreeSlot", true).commit();
            // The thank-you dialog is shown at most once, guarded by its own preference flag.
            if (!gifts.getBoolean("dontShowFreeSlotsMessage", false)) {
                gifts.edit().putBoolean("dontShowFreeSlotsMessage", true).commit();
                new android.app.AlertDialog.Builder(this)
                        .setMessage("Thank you for supporting the app in the past. Please enjoy your free slots.")
                        .create().show();
            }
        }
    }

    /**
     * A WeakReference holds the activity so that a pending task does not keep a closed activity
     * alive; both steps give up if it is gone or finishing.
     */
    private static class RefreshSlotsTask extends AsyncTask {
        private final WeakReference activityRef;

        RefreshSlotsTask(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        /**
         * Runs on the background thread and only starts the billing connection; the purchase
         * results arrive later through the listener chain.
         */
        protected Boolean runRefresh(Void... voids) {
            MainActivity activity = (MainActivity) activityRef.get();
            if (activity == null || activity.isFinishing()) return false;
            activity.queryPurchases();
            return true;
        }

        /**
         * Runs on the main thread after runRefresh, and it is skipped when runRefresh returned
         * false.
         */
        protected void onRefreshDone(Boolean result) {
            if (!result) return;
            MainActivity activity = (MainActivity) activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.grantFreeSlotIfBought();
            activity.unlockedSlots = SlotStore.getSlotCount(activity.getApplicationContext());
            // Unlike unlockSlots, this sets every one of the six slots, locking those at or above
            // the count and reloading the names of the unlocked ones.
            for (int i = 0; i < 6; i++) {
                if (i < activity.unlockedSlots) {
                    ((ModelItem) activity.slots.get(i)).setUnlocked(true);
                    ((ModelItem) activity.slots.get(i)).setName(activity.prefs.getString("model" + i, null));
                } else {
                    ((ModelItem) activity.slots.get(i)).setUnlocked(false);
                }
            }
            activity.slotAdapter.setModels(activity.slots);
        }

        /**
         * Bridges the untyped AsyncTask signature to runRefresh.
         */
        protected Object doInBackground(Object[] voids) {
            return runRefresh();
        }

        /**
         * The cast is safe because doInBackground only returns the Boolean from runRefresh.
         */
        protected void onPostExecute(Object result) {
            onRefreshDone((Boolean) result);
        }
    }
}
