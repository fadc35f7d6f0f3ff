/*
 * Two independent Robolectric tests of push messaging. The first builds FCMService directly and
 * feeds it a RemoteMessage whose payload entry is a JSON alert with a link action. It then reads
 * the posted notification's title, text and tap intent, and starts ShoppingHelpActivity with that
 * intent to see the link loaded in its WebView. The second installs fake, suitably signed Play
 * services packages, launches the app twice through AppHost, and polls the host's cloud folder
 * until the stored token has been written there beside the phone's Android ID.
 */
package com.teltetix.iezvu.cloudmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.RemoteMessage;
import com.teltetix.iezvu.activity.ShoppingHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import host.AppHost;
import testsupport.HttpClientTestRunner;

/**
 * Job 25: starts from the launcher register the app's push token with the cloud; a push message shows a
 * notification, and tapping it opens the message's link in the app.
 */
@RunWith(HttpClientTestRunner.class)
public class FCMServiceTest {

    @Test
    public void aPushMessageShowsANotificationThatOpensItsLink() throws Exception {
        String link = "https://www.vendor.example/news/1";
        // The title and body become the notification's title and text; the action of type link
        // carries the URL the tap must open.
        String payload = "{\"alert\":{\"title\":\"New firmware\",\"body\":\"Version 2.0 is out\","
                + "\"action\":{\"type\":\"link\",\"data\":\"" + link + "\"}}}";
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("payload", payload)));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Expects the service to post under notification id 0; with any other id this lookup
        // yields null and the next line throws.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("New firmware", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 2.0 is out", shown.extras.getString(Notification.EXTRA_TEXT));

        // The shadow hands back the intent wrapped by the PendingIntent, that is, what a tap would
        // fire.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ShoppingHelpActivity.class.getName(), tapped.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(ShoppingHelpActivity.class, tapped).setup().get();
        // Reads the activity's private webView field by reflection; its shadow records the last
        // URL it was given.
        WebView page = ReflectionHelpers.getField(opened, "webView");
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void startsFromTheLauncherRegisterThePushTokenWithTheCloud() throws Exception {
        installPlayServices();
        Context context = RuntimeEnvironment.getApplication();
        try (AppHost host = new AppHost()) {
            host.launch(); // no token yet: one is asked for and kept
            assertTrue(host.runUntil(h -> FcmUtility.getStoredToken(context) != null, 10_000));
            String token = FcmUtility.getStoredToken(context);
            File registered = new File(host.cloudDir(), "push-tokens.txt");
            host.launch(); // with a token: it is sent to the cloud
            // The file must hold exactly one line: the Android ID set in installPlayServices, a
            // space, fcm: and the token, so any extra line fails the comparison.
            assertTrue("the cloud got the token", host.runUntil(h -> read(registered).equals("5a17e0c0ffee0001 fcm:" + token + "\n"), 15_000));
        }
    }

    /**
     * Returns an empty string when the file can't be read, such as before the cloud has created
     * it, so the polling condition stays false instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The phone's id, and its Google Play services and Play Store, signed with the certificate that the Play services library accepts. */
    private static void installPlayServices() throws Exception {
        // This ID is the prefix expected in the cloud's token line.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a17e0c0ffee0001");
        // Takes the first element of the static zza array on zzl and the bytes its zzc method
        // returns; those bytes sign both fake packages.
        Object[] known = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzl"), "zza");
        byte[] certificate = ReflectionHelpers.callInstanceMethod(known[0], "zzc");
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Using the library's own version constant keeps the installed version from being too
            // old for it.
            info.versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{new Signature(certificate)};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }
}
