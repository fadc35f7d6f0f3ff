/*
 * Three Robolectric tests for DLNASupportListDialogFragment, run in name order. Two build the
 * dialog directly from a device type and server address, with one DLNA app installed in the shadow
 * package manager. The first expects that app to be listed, its page to be fetched through the
 * StandInReceiver and the app to be launched. The second points the server at a socket that holds
 * its answer until the dialog is closed, and expects no launch. The third drives the whole app
 * through AppHost and checks that Help opens EzCastActivity with the help service's bitmask.
 */
package com.teltetix.iezvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.teltetix.ezcastpro.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import app.common.EzCastUrls;
import app.service2.ServiceBitmask.ServiceType;
import host.AppHost;
import testsupport.HttpClientTestRunner;
import testsupport.StandInReceiver;

/**
 * Job 32: the DLNA list (with the arguments the main screen gives it) shows the phone's DLNA apps
 * that the receiver's list names; a tapped app has its instruction page fetched through the
 * receiver and is launched. Its Help, on the main screen, opens the help service.
 */
@RunWith(HttpClientTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the launch first: the other case leaves its stand-in as the app's receiver
public class DLNASupportListTest {
    /** VLC on the phone, with its launcher entry: a DLNA app that the receiver's list names. */
    private static void installVlc(Activity main) {
        // Installs the package, then adds a resolve entry so a MAIN/LAUNCHER intent for it finds a
        // named activity.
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
    }

    @Test
    public void anInstalledDlnaAppIsListedAndLaunched() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Activity main = Robolectric.buildActivity(Activity.class).setup().get();
            installVlc(main);

            DLNASupportListDialogFragment dialog = new DLNASupportListDialogFragment();
            Bundle args = new Bundle();
            // The device type and base URL come from the receiver's device, so the list and the
            // page fetch go to the StandInReceiver.
            args.putString("SupportListDialogFragment.devicetype", receiver.device.getParameter("type"));
            args.putString("server", EzCastUrls.getDeviceBaseUrl(receiver.device));
            dialog.setArguments(args);
            dialog.show(main.getFragmentManager(), DLNASupportListDialogFragment.TAG);
            // show() commits the fragment later, so the test polls for its view instead of reading
            // it at once.
            StandInReceiver.await(() -> dialog.getView() != null, 5000);
            ListView list = dialog.getView().findViewById(R.id.app_listview);
            // Only the one installed app matches, so the adapter holds exactly one row.
            assertEquals(1, list.getAdapter().getCount());

            // A freshly built row view at position 0 fires the list's item listener as a tap
            // would.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // Up to 15 s is allowed because the page is fetched over HTTP before the launch; peek
            // leaves the intent for the get that follows.
            StandInReceiver.await(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
            assertEquals("org.videolan.vlc", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
            // The receiver's log for the page path must show the app page's full address, so the
            // fetch went through the receiver.
            assertTrue(receiver.log("dlna/vlc.html").get(0).contains("http://www.vendor.example/dlna/vlc.html"));
        }
    }

    /** Closed (Back, then "Yes") while the tapped app's page is still fetched: the app is not launched. */
    @Test
    public void anAppIsNotLaunchedOnceTheListIsClosed() throws Exception {
        // slowReceiver is a plain socket on a free port acting as this test's receiver; it and the
        // StandInReceiver both close at the end of the try.
        try (StandInReceiver receiver = new StandInReceiver(); ServerSocket slowReceiver = new ServerSocket(0)) {
            Activity main = Robolectric.buildActivity(Activity.class).setup().get();
            installVlc(main);
            // the receiver answers the page only once the list is closed
            CountDownLatch closed = new CountDownLatch(1);
            // Accepts the single page fetch, waits for the latch, then writes an empty 200 reply.
            Thread answer = new Thread(() -> {
                try (Socket fetch = slowReceiver.accept()) {
                    closed.await();
                    fetch.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            DLNASupportListDialogFragment dialog = new DLNASupportListDialogFragment();
            Bundle args = new Bundle();
            args.putString("SupportListDialogFragment.devicetype", receiver.device.getParameter("type"));
            // Only host and port are given, which points the fetch at slowReceiver.
            args.putString("server", "127.0.0.1:" + slowReceiver.getLocalPort());
            dialog.setArguments(args);
            dialog.show(main.getFragmentManager(), DLNASupportListDialogFragment.TAG);
            StandInReceiver.await(() -> dialog.getView() != null, 5000);
            ListView list = dialog.getView().findViewById(R.id.app_listview);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

            // Back raises a confirmation dialog, taken as the latest dialog shown; no other dialog
            // may open before its positive button is clicked.
            dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The fragment must be detached before the latch opens, so the late page meets a
            // closed list.
            StandInReceiver.await(() -> !dialog.isAdded(), 5000);
            closed.countDown(); // the page comes after all, and the fetch ends
            answer.join(5000);
            // One more second gives any launch the late reply might cause time to happen before
            // the check.
            long settled = System.currentTimeMillis() + 1000;
            StandInReceiver.await(() -> System.currentTimeMillis() > settled, 5000);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /** The list's Help, from the main screen's DLNA, opens the help service on the cast screen. */
    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    public void aHelpTapOnTheListOpensTheHelpService() throws Exception {
        try (AppHost host = new AppHost()) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            ((DrawerLayout) host.current.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            Context context = RuntimeEnvironment.getApplication();
            // The DLNA entry is found by its visible label, the service type's text resource.
            String dlna = context.getString(ServiceType.SERVICE_DLNA.getTextRes());
            assertTrue(host.runUntil(h -> h.findText(dlna) != null, 30_000));
            host.click(dlna);
            assertTrue(host.runUntil(h -> h.findView(R.id.buttonHelp) != null, 10_000));
            host.findView(R.id.buttonHelp).performClick();
            assertTrue(host.runUntil(h -> h.onScreen("EzCastActivity"), 20_000));
            // 0 is the default when the extra is absent, so a missing extra fails the check as
            // well.
            assertEquals(ServiceType.SERVICE_HELP.getBitmask(),
                    host.current.getIntent().getIntExtra("ezcast.servicebit.ezcastactivity.bundle", 0));
        }
    }
}
