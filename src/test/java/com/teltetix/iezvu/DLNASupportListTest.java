package com.teltetix.iezvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import app.common.EzCastUrls;
import testsupport.StandInReceiver;

/**
 * Job 32: the DLNA list (with the arguments the main screen gives it) shows the phone's DLNA apps
 * that the receiver's list names; a tapped app has its instruction page fetched through the
 * receiver and is launched.
 */
@RunWith(RobolectricTestRunner.class)
public class DLNASupportListTest {
    @Test
    public void anInstalledDlnaAppIsListedAndLaunched() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Activity main = Robolectric.buildActivity(Activity.class).setup().get();
            ShadowPackageManager apps = shadowOf(main.getPackageManager());
            PackageInfo vlc = new PackageInfo();
            vlc.packageName = "org.videolan.vlc";
            vlc.versionName = "3.5.4";
            vlc.applicationInfo = new android.content.pm.ApplicationInfo();
            vlc.applicationInfo.packageName = vlc.packageName;
            apps.installPackage(vlc);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(vlc.packageName);
            apps.addResolveInfoForIntent(launch, new android.content.pm.ResolveInfo() {{
                activityInfo = new android.content.pm.ActivityInfo();
                activityInfo.packageName = vlc.packageName;
                activityInfo.name = "org.videolan.vlc.StartActivity";
            }});

            DLNASupportListDialogFragment dialog = new DLNASupportListDialogFragment();
            Bundle args = new Bundle();
            args.putString("SupportListDialogFragment.devicetype", receiver.device.getParameter("type"));
            args.putString("server", EzCastUrls.getDeviceBaseUrl(receiver.device));
            dialog.setArguments(args);
            dialog.show(main.getFragmentManager(), DLNASupportListDialogFragment.TAG);
            StandInReceiver.await(() -> dialog.getView() != null, 5000);
            ListView list = dialog.getView().findViewById(R.id.app_listview);
            assertEquals(1, list.getAdapter().getCount());

            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            StandInReceiver.await(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
            assertEquals("org.videolan.vlc", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
            assertTrue(receiver.log("dlna/vlc.html").get(0).contains("http://www.vendor.example/dlna/vlc.html"));
        }
    }
}
