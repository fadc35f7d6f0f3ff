/*
 * Parses a JSON string of the form {"alert":{"title","body","action":{"type","data"}}} into a
 * notification's title, body and tap action. The constructor fills the fields in that order.
 * buildAction turns a "link" action into a PendingIntent: mailto URIs open with ACTION_VIEW, and
 * any other link goes to ShoppingHelpActivity as a string extra.
 */
package com.teltetix.iezvu.cloudmessage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltetix.iezvu.activity.ShoppingHelpActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload {
    private String title = "";
    private String body = "";
    private PendingIntent contentIntent = null;
    private Context context;
    public NotificationPayload(Context context, String payload) {
        this.context = context;
        // A null payload keeps the empty title and body and leaves contentIntent null.
        if (payload != null) {
            try {
                JSONObject object = new JSONObject(payload);
                object = object.getJSONObject("alert");
                title = object.getString("title");
                body = object.getString("body");
                contentIntent = buildAction(object.getJSONObject("action"));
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

    private PendingIntent buildAction(JSONObject object) {
        PendingIntent contentIntent = null;
        try {
            // A type other than "link" (compared case-insensitively), or empty data, leaves the
            // result null.
            if (object.getString("type").compareToIgnoreCase("link")==0 && !object.getString("data").isEmpty()) {
                Uri uri = Uri.parse(object.getString("data"));
                if(uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    contentIntent =  PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                else {
                    Intent intent = new Intent(context, ShoppingHelpActivity.class);
                    intent.putExtra("actions.ezcast.notification.intent,data", object.getString("data"));
                    // Intent extras do not count when matching pending intents. With request code
                    // 0 and FLAG_CANCEL_CURRENT, each new link notification therefore cancels and
                    // replaces the pending intent of the previous one.
                    contentIntent =  PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentIntent;
    }
}
