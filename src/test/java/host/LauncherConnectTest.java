/*
 * Drives the app through AppHost against a receiver and checks four things. The first is which
 * services the main screen's grid shows after a connect. The second is that a grid item opens the
 * cast screen with its service bit. The third is that a double tap on the announcement's skip
 * starts one activity. The last is that the receiver saved for the next connect is the one
 * answered YES after another was declined. Each test closes its AppHost through
 * try-with-resources, and the last one also starts and stops a second receiver of its own.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import com.teltetix.ezcastpro.R;
import com.teltetix.falcon.LanDiscovery;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask.ServiceType;
import standin.ReceiverStandIn;
import testsupport.HttpClientTestRunner;

/**
 * The launcher starts, the device list that the main screen's toolbar opens finds the receiver
 * stand-in, a tap on it connects, and the main screen's grid shows the services of the receiver's
 * session: its bitmask has no air control, so the session's own set, with photo, music and video
 * grouped under Media and mirroring left to the mirror button.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class LauncherConnectTest {

    @Test
    public void theLauncherConnectsToTheStandInAndShowsItsServices() throws Exception {
        try (AppHost host = new AppHost()) {
            host.launch();
            assertTrue("connected from the device list", host.connectFromDeviceList());
            // Polls up to 30 s until the main screen shows the receiver's name, so the grid's
            // texts are read only after that.
            assertTrue(host.runUntil(h -> h.onScreen("IEzVuActivity") && h.visibleTexts().contains(AppHost.RECEIVER_NAME), 30_000));
            assertEquals(AppHost.RECEIVER_NAME, MediaPlayerManager.getInstance().getDeviceInfo().getName());

            Context context = RuntimeEnvironment.getApplication();
            List<String> shown = host.visibleTexts();
            // Media, camera and web must each have a grid label; photo and mirroring, checked
            // below, must not.
            for (ServiceType type : new ServiceType[]{ServiceType.SERVICE_MEDIA, ServiceType.SERVICE_CAMERA, ServiceType.SERVICE_WEB}) {
                assertTrue(type + " in the grid", shown.contains(context.getString(type.getTextRes())));
            }
            assertFalse("photo is grouped under Media", shown.contains(context.getString(ServiceType.SERVICE_PHOTO.getTextRes())));
            assertFalse("mirroring has no grid item", shown.contains(context.getString(ServiceType.SERVICE_EZMIRROR.getTextRes())));
        }
    }

    @Test
    public void aGridItemOpensItsPluginOnTheCastScreen() throws Exception {
        try (AppHost host = new AppHost()) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            String web = RuntimeEnvironment.getApplication().getString(ServiceType.SERVICE_WEB.getTextRes());
            assertTrue(host.runUntil(h -> h.findText(web) != null, 30_000));
            host.click(web);
            assertTrue(host.runUntil(h -> h.onScreen("EzCastActivity"), 20_000));
            // The cast screen learns the chosen service from this extra; the default of 0 makes a
            // missing extra fail the comparison.
            assertEquals(ServiceType.SERVICE_WEB.getBitmask(),
                    host.current.getIntent().getIntExtra("ezcast.servicebit.ezcastactivity.bundle", 0));
        }
    }

    /** A second tap on the announcement's skip opens the main screen no second time. */
    @Test
    public void skippingTheAnnouncementTwiceOpensTheMainScreenOnce() throws Exception {
        try (AppHost host = new AppHost()) {
            host.launch();
            String skip = RuntimeEnvironment.getApplication().getString(R.string.open);
            assertTrue(host.runUntil(h -> h.findText(skip) != null, 10_000));
            host.click(skip);
            host.click(skip);
            // The first poll takes the one started activity off the shadow's queue, so the next
            // poll must find it empty; a second start would leave an entry there.
            assertNotNull(shadowOf(host.current).getNextStartedActivity());
            assertNull("the main screen is started again", shadowOf(host.current).getNextStartedActivity());
        }
    }

    /** "Connect next time" declined for one receiver and then accepted for another keeps the other. */
    @Test
    public void theReceiverToConnectNextTimeIsTheOneAccepted() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("name", "Board Room");
        options.put("out", Files.createTempDirectory("standin").toString());
        // A second receiver with its own name and temp output directory, started before the host
        // so its discovery port can be added to the search.
        ReceiverStandIn second = new ReceiverStandIn(options).start(0, 0, 0);
        try (AppHost host = new AppHost()) {
            // Appends this receiver's address to the comma-separated discovery target list that
            // AppHost set, before launch, so the device list finds both receivers.
            System.setProperty(LanDiscovery.TARGET_PROPERTY, System.getProperty(LanDiscovery.TARGET_PROPERTY)
                    + ",127.0.0.1:" + second.getDiscoveryPort());
            host.launch();
            assertTrue(host.connectFromDeviceList()); // answers "NO" for the first
            ((Toolbar) host.current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_arrow, 0);
            assertTrue(host.runUntil(h -> h.findText("Board Room") != null, 30_000));
            host.click("Board Room");
            // This time the connect-next-time prompt is answered YES.
            assertTrue(host.runUntil(h -> h.findText("YES") != null, 10_000));
            host.click("YES");
            Context context = RuntimeEnvironment.getApplication();
            // Polls until some preferred name is stored, then checks that it is Board Room and not
            // the declined first receiver.
            assertTrue(host.runUntil(h -> !EzCastPreferenceActivity.getPreferDeviceName(context).isEmpty(), 5_000));
            assertEquals("Board Room", EzCastPreferenceActivity.getPreferDeviceName(context));
        } finally {
            // The second receiver sits outside the host's try-with-resources, so it is stopped
            // here whatever the test's outcome.
            second.stop();
        }
    }
}
