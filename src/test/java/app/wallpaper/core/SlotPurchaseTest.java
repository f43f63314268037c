/*
 * Tests SlotStore's slot counting and tamper checks, and PurchaseHandler.processPurchases. The
 * tests write straight into the preferences file that SlotStore reads, so they can fake or corrupt
 * entries with keys and values made by enc. The slot count traced in the first test is the
 * unlocked upgrade tier (or 2 with none) plus the free slots, capped at 6. The purchase test feeds
 * hand-built Purchase objects and checks which upgrades end up unlocked, what is removed from the
 * product list, and the flags a bought model leaves.
 */
package app.wallpaper.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlotPurchaseTest {
    /**
     * Prefix of every product id; upgrade and model ids are made by appending a name to it.
     */
    static final String SKU = "com.zenrevel.e1.livelyanimelive2dwallpaper.";
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The file SlotStore keeps slots, coins and free-model keys in, so changes made here are what
     * SlotStore sees.
     */
    SharedPreferences store = context.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);

    /** SlotStore's key and value encoding: "abc" + Base64. */
    static String enc(String s) {
        // Base64.DEFAULT wraps lines and ends with a line break, so this must use the same flag as
        // SlotStore for the keys to match exactly.
        return "abc" + Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
    }

    @Test
    public void slotCountFromUpgradesAndFreeSlots() {
        // No upgrades and no free slots give the base count of 2.
        assertEquals(2, SlotStore.getSlotCount(context));
        store.edit().putString(enc("freeSlot2"), enc("true")).commit();
        // Adding freeSlot2 gives 2 + 1 = 3.
        assertEquals(3, SlotStore.getSlotCount(context));
        SlotStore.setUpgradeUnlocked(4, context);
        // With tier 4 unlocked: 4 + 1 free slot = 5.
        assertEquals(5, SlotStore.getSlotCount(context));
        store.edit().putString(enc("freeSlot3"), enc("true")).putString(enc("freeSlot4"), enc("true")).commit();
        assertEquals(6, SlotStore.getSlotCount(context)); // 4 + 3 free, at most 6
        SlotStore.setUpgradeLocked(4, context);
        // Tier 4 relocked: back to 2 + 3 free slots = 5.
        assertEquals(5, SlotStore.getSlotCount(context));
        SlotStore.setUpgradeUnlocked(6, context);
        // Tier 6 plus 3 free slots is 9, capped at 6.
        assertEquals(6, SlotStore.getSlotCount(context));
        SlotStore.setUpgradeLocked(6, context);
        SlotStore.setUpgradeUnlocked(62, context);
        // Tier 62 alone, with the 3 free slots still set, also reaches the cap of 6.
        assertEquals(6, SlotStore.getSlotCount(context));
    }

    @Test
    public void tamperedCoinsAndFreeModelsAreRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // After this call the coin balance reads 120 and only eve counts as a free model.
        SlotStore.grantFreeModel("eve", 120, activity);
        assertEquals(120, SlotStore.loadCoinSlotWithRetry(activity));
        assertTrue(SlotStore.hasFreeModel("eve", activity));
        assertFalse(SlotStore.hasFreeModel("iris", activity));

        // Only the stored value changes; loading then returns 0 instead of the tampered 9999.
        store.edit().putString(enc("coinSlot"), enc("9999")).commit(); // value changed, hash kept
        assertEquals(0, SlotStore.loadCoinSlotWithRetry(activity));
        String eveKey = store.getString(enc("eve_FreeKey"), null);
        // Copies eve's key under iris and puts a bare "true" under eve. Both are refused, so a key
        // counts only for the model it was made for and a plain value without a hash counts for
        // nothing.
        store.edit().putString(enc("iris_FreeKey"), eveKey).putString(enc("eve_FreeKey"), "true").commit();
        assertFalse(SlotStore.hasFreeModel("iris", activity)); // another model's key
        assertFalse(SlotStore.hasFreeModel("eve", activity)); // no hash at all
    }

    /**
     * Builds a Purchase from minimal JSON, e.g. purchase(1, "a", "b") gives
     * {"productIds":["a","b"],"purchaseState":1}. Only product ids and purchase state are set.
     */
    static Purchase purchase(int state, String... products) throws Exception {
        return new Purchase("{\"productIds\":[\"" + String.join("\",\"", products) + "\"],\"purchaseState\":" + state + "}");
    }

    @Test
    public void purchasesUnlockBoughtUpgradesAndRelockTheRest() throws Exception {
        // Unlocked beforehand but missing from the purchases below, so processing must relock it.
        SlotStore.setUpgradeUnlocked(4, context); // no longer owned
        // A mutable list, because processPurchases removes bought products from it in place.
        List skus = new ArrayList(Arrays.asList(SKU + "upgradeto4slots", SKU + "upgradeto6slots", SKU + "upgradeto6slots_2"));
        PurchaseHandler.processPurchases(skus, Arrays.asList(
                purchase(Purchase.PurchaseState.PURCHASED, SKU + "upgradeto6slots", SKU + "eve"),
                purchase(Purchase.PurchaseState.PENDING, SKU + "upgradeto6slots_2")), context, null);

        // Only the bought upgradeto6slots is removed. The unbought 4-slot upgrade and the pending
        // 6_2 remain.
        assertEquals(Arrays.asList(SKU + "upgradeto4slots", SKU + "upgradeto6slots_2"), skus);
        // The purchased upgradeto6slots unlocks tier 6; with no free slots set in this test, that
        // alone gives the count of 6 checked below.
        assertTrue(SlotStore.isUpgradeUnlocked(6, context));
        assertFalse(SlotStore.isUpgradeUnlocked(4, context));
        assertFalse(SlotStore.isUpgradeUnlocked(62, context)); // pending is not bought
        assertEquals(6, SlotStore.getSlotCount(context));
        // A model bought with money stores the plain key "eve_key" and sets boughtModelWithMoney
        // in the other preferences file.
        assertNotNull(store.getString("eve_key", null));
        assertTrue(context.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE)
                .getBoolean("boughtModelWithMoney", false));
    }
}
