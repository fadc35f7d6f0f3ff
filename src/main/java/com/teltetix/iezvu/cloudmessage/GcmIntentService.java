/*
 * Turns incoming cloud messages into a system notification. onHandleIntent reads the message type,
 * and for data messages it passes the "aps" extra to NotificationPayload, which parses the JSON
 * into a title, a body and an optional tap action. showNotification then builds and posts the
 * notification. After the type checks, the intent is handed back to GcmBroadcastReceiver.
 */
package com.teltetix.iezvu.cloudmessage;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.EZChannelActivity;
import com.teltetix.iezvu.activity.ShoppingHelpActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

  private NotificationManager notificationManager;

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) {
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        // If the "aps" extra is absent, getString gives null and the payload keeps an empty title
        // and body, so a blank notification is still posted.
        showNotification(new NotificationPayload(extras.getString("aps")));
      }
    }
    // Placed after the branches so it runs for every message type, not only data messages.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  private void showNotification(NotificationPayload payload) {
    notificationManager = (NotificationManager) this
        .getSystemService(Context.NOTIFICATION_SERVICE);
    String channelId = "gcm_messages";
    // Notification channels exist only from API 26, and creating a channel that already exists
    // with the same id is allowed, so this can run on every message.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(new NotificationChannel(channelId,
          "Messages", NotificationManager.IMPORTANCE_DEFAULT));
    }

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
        this, channelId).setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(payload.getTitle())
        .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.getBody()))
        .setContentText(payload.getBody());

    // Without a parsed action, no content intent is set and tapping the notification opens
    // nothing.
    if (payload.getContentIntent() != null) {
      mBuilder.setContentIntent(payload.getContentIntent());
    }
    // A fixed id means each new message replaces the previous notification instead of stacking.
    int NOTIFICATION_ID = 1;
    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

  }

  private class NotificationPayload {
    private String title = "";
    private String body = "";
    private PendingIntent contentIntent = null;

    /**
     * A missing key throws JSONException and parsing stops there, keeping what was already set;
     * for example, if "body" is missing, the title is kept, the body stays "" and the action is
     * never parsed.
     */
    public NotificationPayload(String aps) {
      if (aps != null) {
        try {
          JSONObject json = new JSONObject(aps);
          JSONObject alert = json.getJSONObject("alert");
          title = alert.getString("title");
          body = alert.getString("body");
          JSONObject action = alert.getJSONObject("action");
          parseAction(action);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }

    public PendingIntent getContentIntent() {
      return contentIntent;
    }

    /**
     * The "type" is matched ignoring case: "link" opens ShoppingHelpActivity and "ezchannel#link"
     * opens EZChannelActivity, each only when "data" is non-empty; any other type leaves
     * contentIntent null.
     */
    private void parseAction(JSONObject action) {
      try {
        if (action.getString("type").compareToIgnoreCase("link") == 0
            && action.getString("data").isEmpty() == false) {
          Intent intent = new Intent(GcmIntentService.this, ShoppingHelpActivity.class);
          intent.putExtra("actions.ezcast.notification.intent,data", action.getString("data"));
          // With request code 0 and FLAG_CANCEL_CURRENT, a new intent for the same activity
          // cancels the earlier one, so only the latest data stays live.
          contentIntent = PendingIntent.getActivity(GcmIntentService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }else if (action.getString("type").compareToIgnoreCase("ezchannel#link") == 0
            && action.getString("data").isEmpty() == false) {
          Intent intent = new Intent(GcmIntentService.this, EZChannelActivity.class);
          intent.putExtra("ezchannel.notify.intent.data.key", action.getString("data"));
          contentIntent = PendingIntent.getActivity(GcmIntentService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

}
