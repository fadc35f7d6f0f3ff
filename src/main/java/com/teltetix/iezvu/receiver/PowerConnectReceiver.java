/*
 * Reacts to the charger being plugged in or out. When the wire preference says the cable is
 * attached but USB tethering is off, it warns the user, and on unplug it closes the warning. The
 * warning is a floating window when overlays are allowed; otherwise it is a notification on older
 * releases, and a toast appears in both cases. The floating window is shown and closed under the
 * same window id 0, so the close on disconnect removes the window opened on connect.
 */
package com.teltetix.iezvu.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.service.TetheringAlertWindow;
import com.teltetix.iezvu.activity.IEzVuActivity;

import app.util2.PendingIntentCompat;
import app.util2.MirrorPreferences;

import app.util.Logger;
import app.util.UsbTethering;

import wei.mark.standout.StandOutWindow;

public class PowerConnectReceiver extends BroadcastReceiver {

    private final static String TAG = PowerConnectReceiver.class
            .getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive = " + intent
                .getAction());
        // Queried for every broadcast, though only the connect branch uses the result.
        boolean isTethered = UsbTethering.isUsbTethered(context);
        Logger.debug(TAG, "isUsbTethered = " + isTethered);

        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {

            // Without a recorded wire connection, a plain charger plug-in is ignored.
            if (!MirrorPreferences.isWireConnected(context)) {
                Logger.debug(TAG, "EZCast wire not connected yet");
                return;
            }

            // When tethering is already on, there is nothing to warn about.
            if (!isTethered) {

                if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {

                    // No overlay permission: fall back to a notification below API 26
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(context.NOTIFICATION_SERVICE);

                    int ICON = R.drawable.ic_notification;
                    String title = context.getResources().getString(R.string.wire_notification_title);
                    String subTitle = context.getResources().getString(R.string.wire_notification_title);

                    // On API 26 and later this branch posts nothing, and only the toast below
                    // appears.
                    if (Build.VERSION.SDK_INT < 26) {
                        Notification notification;
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setSmallIcon(ICON);
                        notificationBuilder.setContentTitle(title);
                        notificationBuilder.setContentText(subTitle);

                        Intent i = new Intent();
                        i.setClass(context, IEzVuActivity.class);
                        // NEW_TASK is required when starting an activity from a receiver's
                        // context; CLEAR_TASK clears any existing task so the activity starts
                        // fresh.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        i.putExtra("com.teltetix.iezvu.mode_selection", 4);
                        PendingIntent intent000 = PendingIntentCompat.getActivityCompat(context,0,i,0);

                        notificationBuilder.setContentIntent(intent000);
                        notification = notificationBuilder.build();
                        // With a fixed id, a repeated plug-in replaces the earlier notification
                        // instead of stacking a new one.
                        notificationManager.notify(
                                7001, notification);
                    }
                    Toast.makeText(context, R.string.wire_notification_toast_hint, Toast.LENGTH_SHORT).show();

                } else {
                    // Popup warning on screen
                    StandOutWindow.show(context, TetheringAlertWindow.class, 0);
                    Toast.makeText(context, R.string.wire_notification_toast_hint, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            Logger.debug(TAG, "close tethering window ");
            //Close the floating warning window after disconnect cable.
            StandOutWindow.close(context, TetheringAlertWindow.class, 0);
        }

    }

}
