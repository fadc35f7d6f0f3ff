package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.service2.ServiceBitmask;

/**
 * The launcher starts, the main screen's device list finds the receiver stand-in, a tap on it
 * connects, and the service grid shows the services the stand-in's bitmask allows, and no other.
 *
 * Moves to src/test/java/host/ once the start-up cycle is in the build (it names cycle classes).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherConnectTest {
    private static final int STAND_IN_MASK = 0x13b4cf; // ReceiverStandIn's default ezcast.service.android

    @Test
    public void theLauncherConnectsToTheStandInAndShowsItsServices() throws Exception {
        try (AppHost host = new AppHost()) {
            host.launch();
            assertTrue("the receiver is listed on the main screen",
                    host.runUntil(h -> h.findText(AppHost.RECEIVER_NAME) != null, 60_000));

            View row = host.findText(AppHost.RECEIVER_NAME);
            while (!(row.getParent() instanceof android.widget.ListView)) {
                row = (View) row.getParent();
            }
            android.widget.ListView list = (android.widget.ListView) row.getParent();
            list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), row.getId());

            Context context = RuntimeEnvironment.getApplication();
            List<String> allowed = new ArrayList<>();
            List<String> refused = new ArrayList<>();
            for (ServiceBitmask.ServiceType type : ServiceBitmask.getServices()) {
                if (type.getTextRes() == 0 || Integer.bitCount(type.getBitmask()) != 1) continue;
                String name = context.getString(type.getTextRes());
                if ((STAND_IN_MASK & type.getBitmask()) != 0) allowed.add(name); else refused.add(name);
            }
            String photo = context.getString(ServiceBitmask.ServiceType.SERVICE_PHOTO.getTextRes());
            assertTrue("the grid shows the photo service after connecting",
                    host.runUntil(h -> h.onScreen("IEzVuActivity") && h.visibleTexts().contains(photo), 30_000));
            List<String> shown = host.visibleTexts();
            assertTrue("connected to the stand-in", shown.contains(AppHost.RECEIVER_NAME));
            for (String name : refused) {
                assertFalse(name + " is not in the stand-in's bitmask", shown.contains(name) && !allowed.contains(name));
            }
            for (String name : new String[]{photo,
                    context.getString(ServiceBitmask.ServiceType.SERVICE_VIDEO.getTextRes()),
                    context.getString(ServiceBitmask.ServiceType.SERVICE_MUSIC.getTextRes())}) {
                assertTrue(name + " is in the stand-in's bitmask", shown.contains(name));
            }
        }
    }
}
