/*
 * Receives Firebase Cloud Messaging pushes and turns each into one tappable notification.
 * onMessageReceived logs the sender and payload, then showNotification chooses a target from the
 * data fields. A "version" above 76 opens the "youtube" URL or the app's store page as an update
 * notice. A lower version opens CharacterActivity for "new_model", or else the "youtube" URL. A
 * message without data opens MainActivity and shows the notification body. If no target is chosen,
 * nothing is shown.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities.CharacterActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity.MainActivity;

import java.util.Map;

public class NotificationHandler extends FirebaseMessagingService {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("NotificationHandler", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("NotificationHandler", "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("NotificationHandler", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        showNotification(remoteMessage);
    }

    /**
     * Called with a refreshed token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("NotificationHandler", "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }


    /**
     * Does nothing with the token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message received.
     */
    private void showNotification(RemoteMessage message) {
        Intent intent = null;
        String msg = "";

        // Data fields take priority: once any are present, the notification body is ignored. A
        // data message without "version" gets no intent and therefore no notification.
        if (message.getData().size() > 0) {
            Map<String, String> data = message.getData();
            String version = data.get("version");
            if (version != null) {
                // For example, version "80" with version_name "2.1" and no "youtube" field opens
                // the store page with the update string followed by "v2.1". Version "76" goes to
                // the else branch instead.
                if (Integer.parseInt(version) > 76) {
                    if (data.get("youtube") != null) {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(data.get("youtube")));
                    } else
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.zenrevel.e1.livelyanimelive2dwallpaper"));
                    String verStr = "";
                    if (data.get("version_name") != null)
                        verStr = "v" + data.get("version_name");
                    msg = getString(R.string.update) + " " + verStr;

                } else {
                    // Both model extras carry the same "new_model" value, and curr_model_no is 0.
                    // If neither "new_model" nor "youtube" is present, intent stays null.
                    if (data.get("new_model") != null) {
                        intent = new Intent(getApplicationContext(), CharacterActivity.class)
                                .putExtra("model_name", data.get("new_model"))
                                .putExtra("model_id", data.get("new_model"))
                                .putExtra("curr_model_no", 0);
                        msg = getString(R.string.newCharacter) + " " + AppUtils.formatModelName((data.get("new_model")));
                    } else if (data.get("youtube") != null) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("youtube")));
                        String verStr = "";
                        if (data.get("version_name") != null)
                            verStr = "v" + data.get("version_name");
                        msg = getString(R.string.update) + " " + verStr;
                    }
                }
            }
        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            if (message.getNotification() != null)
                msg = message.getNotification().getBody();
        }

        if (intent == null) {
            return;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means that a new intent matching an earlier one
        // (same action, data and target) updates that PendingIntent's extras instead of creating
        // another.
        PendingIntent  pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name serves as both the channel id and the channel name.
        String channelId = getString(R.string.app_name);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels are required from Android O on. This runs for every message, and an existing
        // channel with the same id is kept rather than duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }
        // The fixed id 0 makes each new notification replace the one still showing.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
