/*
 * Receives Firebase Cloud Messaging messages and turns their data payload into a system
 * notification. onMessageReceived passes the data map to handleDataPayload. That method reads the
 * "payload" entry as a JSON string, parses it into a NotificationPayload and hands the result to
 * showNotification. showNotification builds the notification on the "Notification" channel,
 * creating that channel on Android 8.0 and later, and then posts it. onNewToken only logs the
 * refreshed token before passing it on.
 */
package com.teltetix.iezvu.cloudmessage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.teltetix.ezcastpro.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    private String logTag = "actions.FCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(logTag, "Message data payload: " + remoteMessage.getData());
            handleDataPayload(remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String newToken) {
        Log.d(logTag, "Refreshed token: " + newToken);
        handleToken(newToken);
    }
    /**
     * Handle data payload of FCM messages.
     */
    private void handleDataPayload(Map dataPayload) {
        Log.d(logTag, "Short lived task is done.");

        // The cast expects the value to be a String. A missing "payload" key gives null, which
        // NotificationPayload accepts, so the notification shows an empty title and body.
        String payload = (String) dataPayload.get("payload");
        NotificationPayload np = new NotificationPayload(this, payload);
        showNotification(np);
    }

    /**
     * Handle alert payload of FCM messages.
     */
    private void showNotification(NotificationPayload alert) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Notification")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(alert.getTitle())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(alert.getBody()))
                .setContentText(alert.getBody());
        // The intent is set only when the payload described a usable link action; otherwise
        // tapping just dismisses the notification because of setAutoCancel.
        if (alert.getContentIntent()!= null) {
            builder.setContentIntent(alert.getContentIntent());
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id created here must match the
        // id passed to the builder above, or the notification is not shown on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Notification", "Notification", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        // Because the id is fixed at 0, each new notification replaces the one this service posted
        // before.
        manager.notify(0, builder.build());
    }

    private void handleToken(String newToken) {
    }
}
