/*
 * Robolectric tests of NotificationHandler, the service that turns a delivered message into a
 * notification. deliver builds the intent the service receives, with a fixed "from" extra and key
 * and value pairs. It then runs create, one start command and destroy. The tests read notification
 * 0 from the shadow NotificationManager and the intent saved inside its content PendingIntent. The
 * cases are an update notice with a link, a new-model notice, a plain body that opens home, and
 * data that yields no notification.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities.CharacterActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {
    Context app = RuntimeEnvironment.getApplication();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowNotificationManager notifications = shadowOf(manager);

    /** Delivers a message as the messaging service does: extras "from", "notification.body", the rest data. */
    static void deliver(String... extras) {
        // Arguments alternate key and value; with an odd count, extras[i + 1] throws on the last
        // key. Every value arrives as a String extra, including "version".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationHandler.class).putExtra("from", "sender");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(NotificationHandler.class, intent).create().startCommand(0, 1).destroy();
    }

    static String text(Notification n) {
        // Throws a NullPointerException if the notification carries no text.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void updateNoticeOpensItsLink() {
        // Version 80 with a version name and a link gives an update notice: the update string,
        // then " v" and the name, so " v2.1".
        deliver("version", "80", "version_name", "2.1", "youtube", "https://youtu.be/abc");
        Notification n = notifications.getNotification(0);
        assertEquals(app.getString(R.string.update) + " v2.1", text(n));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://youtu.be/abc", opens.getDataString());
        // The handler also registers a channel whose id is the app name string.
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.app_name)));
    }

    @Test
    public void newModelNoticeOpensTheCharacter() {
        // Version 76 with "new_model" gives a new-model notice. The id sakura_miko is shown as
        // Sakura Miko.
        deliver("version", "76", "new_model", "sakura_miko");
        Notification n = notifications.getNotification(0);
        assertEquals(app.getString(R.string.newCharacter) + " Sakura Miko", text(n));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CharacterActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("sakura_miko", opens.getStringExtra("model_id"));
        // Both extras carry the raw id, not the spaced title.
        assertEquals("sakura_miko", opens.getStringExtra("model_name")); // the screen's title
        // The character screen is opened for slot 0.
        assertEquals(0, opens.getIntExtra("curr_model_no", -1));
    }

    @Test
    public void notificationBodyOpensHome() {
        // A body without version or data keys is shown as it is and opens the home screen.
        deliver("notification.body", "Hello there");
        Notification n = notifications.getNotification(0);
        assertEquals("Hello there", text(n));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataWithoutVersionOrTargetShowsNothing() {
        // Neither data with no version nor a version with no target produces any notification,
        // across both deliveries.
        deliver("promo", "x");
        deliver("version", "70", "promo", "x");
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
