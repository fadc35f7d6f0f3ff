package host;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import com.teltetix.ezcastpro.R;
import com.teltetix.falcon.LanDiscovery;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask.ServiceType;
import app.session.DemoHandler;
import standin.ReceiverStandIn;
import testsupport.HttpClientTestRunner;

/**
 * Demo mode (job 7): the device list's first row ("Stop connecting") leaves the receiver for the
 * demo device, whose session offers the app's services without a receiver.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class DemoModeTest {

    @Test
    public void theDemoRowLeavesTheReceiver() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("name", AppHost.RECEIVER_NAME);
        options.put("out", Files.createTempDirectory("standin").toString());
        ReceiverStandIn receiver = new ReceiverStandIn(options).start(0, 0, 0);
        try (AppHost host = new AppHost()) {
            System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
            host.launch();
            assertTrue(host.connectFromDeviceList());
            assertTrue(host.runUntil(h -> h.onScreen("IEzVuActivity") && h.visibleTexts().contains(AppHost.RECEIVER_NAME), 30_000));

            ((Toolbar) host.current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_arrow, 0);
            Context context = RuntimeEnvironment.getApplication();
            String demo = context.getString(R.string.text_stop_connecting);
            assertTrue(host.runUntil(h -> h.findView(R.id.mira_code_edit_text) != null && h.findText(demo) != null, 10_000));
            host.click(demo);
            assertTrue(host.runUntil(h -> MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo, 10_000));
            assertTrue("the main screen names the demo device", host.runUntil(h -> h.visibleTexts().contains(demo) && !h.visibleTexts().contains(AppHost.RECEIVER_NAME), 10_000));
            assertTrue(MediaPlayerManager.getInstance().connectSession(host.current, MediaPlayerManager.getInstance().getDeviceInfo()) instanceof DemoHandler);
            String web = context.getString(ServiceType.SERVICE_WEB.getTextRes());
            assertTrue("the demo session offers the services", host.visibleTexts().contains(web));
        } finally {
            receiver.stop();
        }
    }
}
