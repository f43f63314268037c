/*
 * Robolectric tests of the coin screen, which shows the balance read from SlotStore's coin slot
 * when it is created and again on refresh. The first test stores 120 before building the activity,
 * then stores 150 and presses refresh. During a refresh the number is hidden behind a progress
 * view for roughly two seconds. The test waits with real sleeps and idles the main looper so that
 * work posted back to it runs.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.wallpaper.core.SlotStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EarnCoinsActivityTest {

    @Test
    public void showsBalanceAndRefreshesItAfterTwoSeconds() throws Exception {
        // The balance is read during setup, so it must be stored before the activity is built.
        SlotStore.saveCoinSlot(120, RuntimeEnvironment.getApplication());
        EarnCoinsActivity activity = Robolectric.buildActivity(EarnCoinsActivity.class).setup().get();
        TextView coins = activity.findViewById(R.id.coinsTxt);
        assertEquals("120", coins.getText().toString());
        assertTrue(activity.findViewById(R.id.claimButton).isEnabled());

        // The stored value changes before the click, so the 150 that appears later can only come
        // from a fresh read on refresh.
        SlotStore.saveCoinSlot(150, activity);
        activity.findViewById(R.id.refreshButton).performClick();
        assertEquals(View.GONE, coins.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshProgress).getVisibility());
        // After 1.5 seconds the refresh must still be pending, which shows the delay is longer
        // than that.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, coins.getVisibility()); // still waiting
        // Polls at most 100 times at 20 ms, about two more seconds, and stops once the number is
        // visible again. If it never reappears, the text assertion below fails.
        for (int i = 0; i < 100 && coins.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("150", coins.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.refreshProgress).getVisibility());
    }

    @Test
    public void unreadableBalanceShowsDashesAndDisablesClaim() {
        SlotStore.saveCoinSlot(-1, RuntimeEnvironment.getApplication()); // what the store answers when it cannot read
        EarnCoinsActivity activity = Robolectric.buildActivity(EarnCoinsActivity.class).setup().get();
        // A negative balance is shown as three dashes, and the claim button is disabled instead of
        // being left usable.
        assertEquals("---", ((TextView) activity.findViewById(R.id.coinsTxt)).getText().toString());
        assertFalse(activity.findViewById(R.id.claimButton).isEnabled());
    }
}
