/*
 * Robolectric tests of the contacts screen, which opens outside links from its buttons. The
 * activity is built and set up in field initializers, so each test method gets its own resumed
 * instance. The tests click buttons and read the intents the shadow activity recorded. The second
 * test makes the shadow application refuse starts that nothing can handle, which exposes the
 * screen's error path: a toast, then recreation.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
    /**
     * setup() runs create, start and resume. The controller is kept so the second test can tell
     * whether the activity was replaced.
     */
    ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class).setup();
    ContactsActivity activity = controller.get();

    @Test
    public void eachButtonOpensItsLink() {
        int[] buttons = {R.id.button_youtube, R.id.button_deviantart, R.id.button_pixiv};
        String[] links = {"https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", "http://example-artist.example/",
                "https://pixiv.me/example-artist"};
        // The bound of 3 must match both arrays, which are paired by index; a new button needs an
        // entry at the same position in each.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each click records exactly one started intent, so reading right after the click
            // pairs it with the matching link.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[i], intent.getDataString());
        }
    }

    @Test
    public void withNoAppForTheLinkShowsErrorAndRecreates() {
        shadowOf(activity.getApplication()).checkActivities(true); // nothing on this device opens a web link
        activity.findViewById(R.id.button_pixiv).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.link_open_error1), ShadowToast.getTextOfLatestToast());
        // Recreation is posted to the main looper and happens only when the looper is idled;
        // controller.get() then returns a different instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
    }
}
