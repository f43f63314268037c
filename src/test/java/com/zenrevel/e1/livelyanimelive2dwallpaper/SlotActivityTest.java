/*
 * Robolectric tests of the slot purchase screen: a grid of six slots with lock icons, buying more
 * slots through BillingClient, and a pending purchase. BillingClient here exposes static testPrice
 * and testPurchases. Tests add purchases before clicking buy, and with the list empty a click
 * changes nothing. tearDown clears the list because it is static and would otherwise carry into
 * the next test.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.wallpaper.core.SlotStore;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SlotActivityTest {
    /**
     * Built anew for each test, since JUnit makes a new test instance per method. One test
     * replaces it to see a reopened screen, and locks() reads whatever it currently holds.
     */
    SlotActivity activity = Robolectric.buildActivity(SlotActivity.class).setup().get();

    @After
    public void tearDown() {
        BillingClient.testPurchases.clear();
    }

    /** Which of the six grid slots show their lock, as "LLLLLL" / "--LLLL"; one cell is recycled through all. */
    String locks() {
        // Feeding the previous cell back as convertView checks that each bind sets both the label
        // and the lock. Labels are one-based: cell 0 shows "1".
        GridView grid = activity.findViewById(R.id.mainGrid);
        String locks = "";
        View cell = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            cell = grid.getAdapter().getView(i, cell, grid);
            assertEquals("" + (i + 1), ((TextView) cell.findViewById(R.id.numberLabel)).getText().toString());
            locks += cell.findViewById(R.id.lockIcon).getVisibility() == View.VISIBLE ? "L" : "-";
        }
        return locks;
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void showsPriceBuysUnpaidThenUnlocksSixSlotsWithATestPurchase() throws Exception {
        // The price label shows testPrice as given.
        assertEquals(BillingClient.testPrice, ((TextView) activity.findViewById(R.id.price_text)).getText().toString());
        // Two free slots are open and four are locked.
        assertEquals("--LLLL", locks());

        activity.findViewById(R.id.buy_button).performClick(); // nobody pays: user canceled
        // With no purchase the count stays at 2.
        assertEquals(2, SlotStore.getSlotCount(activity));
        assertEquals("--LLLL", locks());

        // purchaseState 1 is the billing library's purchased state; the product id is the
        // activity's own.
        BillingClient.testPurchases.add(new Purchase(
                "{\"productIds\":[\"" + activity.sku6Slots2 + "\"],\"purchaseState\":1}"));
        activity.findViewById(R.id.buy_button).performClick();
        assertEquals(6, SlotStore.getSlotCount(activity));
        assertEquals("------", locks());
        assertEquals(activity.getString(R.string.state_bought), status());
        // Once bought, the status shows the bought text and the price is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.price_text).getVisibility());
        activity = Robolectric.buildActivity(SlotActivity.class).setup().get(); // reopened: owned as upgrade 62
        assertTrue(SlotStore.isUpgradeUnlocked(62, activity));
        assertEquals("------", locks());
    }

    @Test
    public void aRecycledCellTurnsFromCoinBackToLock() throws Exception {
        // Free slot 3 unlocked with coins, stored as SlotStore stores it.
        activity.getSharedPreferences("com.example.wallpaperapp", 0).edit().putString(
                ReflectionHelpers.callStaticMethod(SlotStore.class, "encodePrefKey", ClassParameter.from(String.class, "freeSlot2")),
                ReflectionHelpers.callStaticMethod(SlotStore.class, "encodePrefKey", ClassParameter.from(String.class, "true"))).commit();
        // The preference written above uses SlotStore's private encodePrefKey through reflection,
        // so key and value match SlotStore's own format in the same file.
        GridView grid = activity.findViewById(R.id.mainGrid);
        // Slot index 2 is bound with no convertView.
        View cell = grid.getAdapter().getView(2, null, grid);
        ImageView icon = cell.findViewById(R.id.lockIcon);
        Drawable lock = icon.getDrawable();
        // The coin replaces the lock asynchronously; polls at most 250 times at 20 ms, about five
        // seconds.
        for (int i = 0; i < 250 && icon.getDrawable() == lock; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(lock, icon.getDrawable()); // the coin
        // Rebinding the same cell for slot index 3, which is locked, must swap the coin back to
        // the lock drawable.
        grid.getAdapter().getView(3, cell, grid);
        assertEquals(R.drawable.ic_lock, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pendingPurchaseShowsPendingSnackbar() throws Exception {
        BillingClient.testPurchases.add(new Purchase(
                "{\"productIds\":[\"" + activity.sku6Slots2 + "\"],\"purchaseState\":2}"));
        activity.findViewById(R.id.buy_button).performClick();
        // The snackbar appears only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingManagerTest.shows(activity.findViewById(android.R.id.content),
                activity.getString(R.string.purchase_pending)));
        // A pending purchase leaves the count at 2.
        assertEquals(2, SlotStore.getSlotCount(activity));
    }
}
