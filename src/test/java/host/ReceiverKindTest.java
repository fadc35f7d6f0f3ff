/*
 * Connects to a receiver set up as a DLNA renderer, then checks the resulting session and grid.
 * The connected device keeps the receiver's name, connectSession for it yields a DlnaHandler, and
 * the grid shows Media but no camera.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask.ServiceType;
import app.session.DlnaHandler;
import testsupport.HttpClientTestRunner;

/**
 * A receiver of another kind: a DLNA renderer picked in the device list gets the DLNA session,
 * whose services the main screen offers (no camera or photo, which DLNA cannot show).
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ReceiverKindTest {

    @Test
    public void aDlnaRendererGetsTheDlnaSession() throws Exception {
        Map<String, String> options = new HashMap<>();
        // Sets up the receiver as a DLNA renderer instead of its default kind.
        options.put("kind", "dlna");
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            Context context = RuntimeEnvironment.getApplication();
            String web = context.getString(ServiceType.SERVICE_WEB.getTextRes());
            // The web label appearing marks the grid as built before the grid's texts are read
            // below.
            assertTrue(host.runUntil(h -> h.onScreen("IEzVuActivity") && h.findText(web) != null, 30_000));
            assertEquals(AppHost.RECEIVER_NAME, MediaPlayerManager.getInstance().getDeviceInfo().getName());
            // Asks the manager for the session of the connected device and checks its type, which
            // the device info alone does not show.
            assertTrue(MediaPlayerManager.getInstance().connectSession(host.current, MediaPlayerManager.getInstance().getDeviceInfo()) instanceof DlnaHandler);
            List<String> shown = host.visibleTexts();
            assertTrue(shown.contains(context.getString(ServiceType.SERVICE_MEDIA.getTextRes())));
            // Camera is the service checked as absent; Media above must be present.
            assertFalse("no camera on a DLNA renderer", shown.contains(context.getString(ServiceType.SERVICE_CAMERA.getTextRes())));
        }
    }
}
