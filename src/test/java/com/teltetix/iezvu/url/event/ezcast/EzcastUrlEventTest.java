package com.teltetix.iezvu.url.event.ezcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.teltetix.iezvu.InstallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * ezcast:// links from a page: "install" asks first and then has InstallService download the APK through
 * DownloadManager under the app's name; "download" fetches a receiver file into Downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class EzcastUrlEventTest {

    @Test
    public void installLinkAsksThenDownloadsTheApkThroughInstallService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String apk = "http://127.0.0.1:8080/apps/cast-2.1.apk";

        // The APK address is percent-encoded into the url query value, and the extra check below
        // expects the original string back, so the value is decoded before it reaches
        // InstallService.
        new EzcastUrlEvent("ezcast://ezcast.app/install?url=" + android.net.Uri.encode(apk)).handle(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that anything the click posted to the main thread has run
        // before the recorded service intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(InstallService.class.getName(), started.getComponent().getClassName());
        assertEquals(apk, started.getStringExtra("com.teltetix.iezvu.installservice.extralink"));

        // The service is built with the captured intent and given onStartCommand with flags 0 and
        // startId 1, because Robolectric does not run started services itself.
        Robolectric.buildService(InstallService.class, started).create().startCommand(0, 1);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(apk, request.getUri().toString());
        // The saved file is named after the app, not after the URL's cast-2.1.apk.
        assertTrue(request.getDestination().toString().endsWith("/Cast Pronew.apk"));
    }

    @Test
    public void downloadLinkWithSpacesIsFetchedAsAnEncodedHttpUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The encoded value has no scheme and holds a space.
        new EzcastUrlEvent("ezcast://ezcast.app/download?url=" + android.net.Uri.encode("127.0.0.1/disk/my file.mp4")).handle(activity);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("http://127.0.0.1/disk/my%20file.mp4", request.getUri().toString());
        // The title is "Airdisk" directly followed by the decoded last path segment "my file.mp4",
        // with no separator.
        assertEquals("Airdiskmy file.mp4", request.getTitle().toString());
    }
}
