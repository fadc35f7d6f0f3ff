/*
 * Posts a debug notification whose title and text come from a DebugInfo, under an id taken from
 * the NotificationId enum. On Android O and later it first registers a low-importance channel and
 * builds with the platform Notification.Builder. Older versions use NotificationCompat with an
 * expanded big-text style. Each enum constant has a fixed id, so posting again for the same
 * constant replaces the earlier notification instead of adding another.
 */
package com.teltetix.ezdisplay.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.teltetix.iezvu.debug.DebugInfo;

import com.teltetix.ezcastpro.R;

public class NotificationHelper {

    public static void showNotification(Context context, NotificationId n, DebugInfo info) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        // The channel is created on every call. Registering an existing channel id again only
        // updates its name and description, so the one shared channel shows the title of the most
        // recent info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = info.getTitle();// The user-visible name of the channel.
            String description = info.getTitle();  // The user-visible description of the channel.
            NotificationManager notificationManagerCompat = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("NotificationHelperNotifyID", name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            notificationManagerCompat.createNotificationChannel(channel);
            notification = new Notification.Builder(context, "NotificationHelperNotifyID")
                    .setAutoCancel(true)
                    .setContentTitle(info.getTitle())
                    .setContentText(info.getContent())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(context.getResources().getColor(android.R.color.holo_orange_dark))
                    .setChannelId("NotificationHelperNotifyID")
                    .build();
        } else {
            // The single-argument builder takes no channel id, since channels do not apply before
            // Android O.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(info.getTitle())
                            .bigText(info.getContent()))
                    .setContentTitle(info.getTitle())
                    .setContentText(info.getContent())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(context.getResources().getColor(android.R.color.holo_orange_dark))
                    .build();
            notification = builder.build();
        }
        // The enum id is the notification's identity here: ids 3001 through 3009 keep each kind of
        // debug notice in its own slot.
        notificationManager.notify(n.getId(), notification);
    }

    public enum NotificationId {
        NOTIFICATION_MEDIA_AD(3001, "Media AD"),
        NOTIFICATION_AD_CONFIG(3002, "AD Config"),
        NOTIFICATION_BT_AUDIO(3003, "BT AUDIO"),
        NOTIFICATION_DEVICE_CAPABILITY(3004, "Device Capability"),
        NOTIFICATION_AUTO_CONNECT(3005, "Auto Connect"),
        NOTIFICATION_AIUR_DEVELOP_OPTION(3006, "Aiur Develop Option"),
        NOTIFICATION_EZCAST_CONNECTIVITY(3007,"EZCast Connect Info"),
        NOTIFICATION_TOKEN_INFO(3008,"Token info"),
        NOTIFICATION_API_INFO(3009, "Api Info"),
        ;
        private final int id;

        private NotificationId(int id, String description) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
