package com.teltetix.iezvu.cloudmessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.teltetix.iezvu.activity.ShoppingHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** Job 25: a push message shows a notification; tapping it opens the message's link in the app. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    @Test
    public void aPushMessageShowsANotificationThatOpensItsLink() throws Exception {
        String link = "https://www.vendor.example/news/1";
        String payload = "{\"alert\":{\"title\":\"New firmware\",\"body\":\"Version 2.0 is out\","
                + "\"action\":{\"type\":\"link\",\"data\":\"" + link + "\"}}}";
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("payload", payload)));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("New firmware", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 2.0 is out", shown.extras.getString(Notification.EXTRA_TEXT));

        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ShoppingHelpActivity.class.getName(), tapped.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(ShoppingHelpActivity.class, tapped).setup().get();
        WebView page = ReflectionHelpers.getField(opened, "webView");
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }
}
