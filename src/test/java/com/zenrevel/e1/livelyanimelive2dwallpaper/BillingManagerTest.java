/*
 * Tests BillingManager.isResultOk with hand-made BillingResults: response codes 0, 1 and 7 are
 * accepted and show no server error, 2 and -2 are refused and each shows its own message in the
 * activity's content view, and 99 is refused. shows searches the view tree for a TextView with
 * exactly the given text.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Depth-first search that visits every child; |= keeps a match once any branch has found one.
     */
    static boolean shows(View v, String text) {
        boolean found = v instanceof TextView && ((TextView) v).getText().toString().equals(text);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found |= shows(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void isResultOkAcceptsOkCancelAndOwnedAndExplainsErrors() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with a plain activity and null for the second argument; only isResultOk is used.
        BillingManager billing = new BillingManager(activity, null);
        View content = activity.findViewById(android.R.id.content);

        assertTrue(billing.isResultOk(new BillingResult(0, "")));
        assertTrue(billing.isResultOk(new BillingResult(1, "user canceled")));
        assertTrue(billing.isResultOk(new BillingResult(7, "item already owned")));
        // Runs anything posted to the main looper, so a message would be on screen before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(content, activity.getString(R.string.error_server)));

        assertFalse(billing.isResultOk(new BillingResult(2, "service unavailable")));
        shadowOf(Looper.getMainLooper()).idle();
        // Code 2 shows error_server.
        assertTrue(shows(content, activity.getString(R.string.error_server)));
        assertFalse(billing.isResultOk(new BillingResult(-2, "feature not supported")));
        shadowOf(Looper.getMainLooper()).idle();
        // Code -2 shows error_bill_unsupp.
        assertTrue(shows(content, activity.getString(R.string.error_bill_unsupp)));
        // No message is checked for an unknown code; it is only refused.
        assertFalse(billing.isResultOk(new BillingResult(99, "unknown")));
    }
}
