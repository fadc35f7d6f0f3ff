package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.iezvu.devicelist.item.DeviceItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.CloudStandInProcess;
import testsupport.StandInReceiver;

/**
 * A push/web link to the EZChannel (https://www.ezcast.com/open/ezchannel/?state=..&fragment=..) opens
 * EZChannelActivity through the manifest; with no remembered receiver it shows the device list, and
 * the receiver picked there gets the EZChannel portal page, of the cloud stand-in, in the web viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class EZChannelActivityTest {
    /**
     * Static and shared by both tests: started once before the class and closed after it.
     */
    private static CloudStandInProcess cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandInProcess.start();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    @Test
    public void deepLinkOpensThePortalForTheReceiverPickedInTheList() throws Exception {
        try (StandInReceiver rx = new StandInReceiver("Meeting Room")) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ezcast.com/open/ezchannel/?state=from%20push&fragment=top"));
            // Resolving through the package manager checks that the manifest's intent filter
            // routes the link here, not just that the activity accepts it when built directly.
            assertEquals(EZChannelActivity.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
            EZChannelActivity activity = Robolectric.buildActivity(EZChannelActivity.class, link).setup().get();

            // the search for the last receiver finds none, so the list opens and lists the stand-in
            StandInReceiver.await(() -> row(activity, "Meeting Room") >= 0, 30_000);
            ListView list = activity.getDeviceListFragment().getView().findViewById(R.id.app_listview);
            // The same index serves as the child view, the position and the id of the click.
            int pos = row(activity, "Meeting Room");
            list.performItemClick(list.getChildAt(pos), pos, pos);

            StandInReceiver.await(() -> loadedUrl(activity) != null, 20_000);
            String url = loadedUrl(activity);
            // With "Meeting Room", the name is form-encoded as "Meeting+Room". The link's
            // "state=from%20push&fragment=top" comes out as "&state=from+push#top".
            assertTrue(url, url.startsWith("https://channel.ezcast.com?&ac=Meeting+Room&"));
            assertTrue(url, url.contains("&af=ezchannel&") && url.endsWith("&state=from+push#top"));
            // A receiver picked from the list gets the remote fragment in ezchannel_remote_place;
            // the demo-device case below expects none.
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.ezchannel_remote_place) != null);
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("EZChannel"));
            }
        }
    }

    /** Closing the list without a pick still opens the portal, for the demo device and without the remote. */
    @Test
    public void closingTheListOpensThePortalOnTheDemoDevice() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ezcast.com/open/ezchannel/"));
        EZChannelActivity activity = Robolectric.buildActivity(EZChannelActivity.class, link).setup().get();
        // Waits for the device list fragment and its dialog, since back must go to that dialog.
        StandInReceiver.await(() -> activity.getDeviceListFragment() != null && activity.getDeviceListFragment().getDialog() != null, 30_000);
        // A back key-down on the dialog closes the list without a pick.
        activity.getDeviceListFragment().getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        StandInReceiver.await(() -> loadedUrl(activity) != null, 20_000);
        assertTrue(loadedUrl(activity), loadedUrl(activity).startsWith("https://channel.ezcast.com?&ac=EZCastDemo&"));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.ezchannel_remote_place) == null);
    }

    private static int row(EZChannelActivity activity, String name) {
        // Returns -1 until the fragment and its view exist, so it can run inside await before the
        // list is shown.
        if (activity.getDeviceListFragment() == null || activity.getDeviceListFragment().getView() == null) return -1;
        ListView list = activity.getDeviceListFragment().getView().findViewById(R.id.app_listview);
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is cast to DeviceItem; the first row whose display name equals name wins.
            if (name.equals(((DeviceItem) list.getItemAtPosition(i)).getDisplayName())) return i;
        }
        return -1;
    }

    private static String loadedUrl(EZChannelActivity activity) {
        // The fragment is tagged with the class's toString, so that exact string is needed to find
        // it.
        WebViewerFragment f = (WebViewerFragment) activity.getFragmentManager().findFragmentByTag(WebViewerFragment.class.toString());
        WebView web = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.webView);
        // The URL comes from Robolectric's WebView shadow; null at any missing step.
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }
}
