package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask.ServiceType;
import testsupport.HttpClientTestRunner;

/**
 * Demo mode from the device list: its first row is the demo device; a tap on it opens the main
 * screen on the demo's services, and a service opens on the demo screen, which shows the demo panel;
 * the panel's More button opens the demo's web page on a demo screen that shows no panel.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class DemoModeTest {

    @Test
    public void theDemoRowOpensTheDemoScreen() throws Exception {
        try (AppHost host = new AppHost()) {
            Context context = RuntimeEnvironment.getApplication();
            String demoRow = context.getString(R.string.text_stop_connecting);
            host.launch();
            assertTrue("device list", host.openDeviceList());
            assertTrue(host.runUntil(h -> h.findText(demoRow) != null, 10_000));
            host.click(demoRow);
            String web = context.getString(ServiceType.SERVICE_WEB.getTextRes());
            assertTrue("demo services", host.runUntil(h -> h.onScreen("IEzVuActivity") && h.findText(web) != null, 20_000));
            assertTrue(MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo);

            host.click(web);
            assertTrue("demo screen", host.runUntil(h -> h.onScreen("DemoEZCastActivity"), 20_000));
            assertTrue("demo panel", host.runUntil(h -> h.findText(context.getString(R.string.demo_info_message)) != null, 5_000));
            assertEquals(ServiceType.SERVICE_WEB.getBitmask(),
                    host.current.getIntent().getIntExtra("ezcast.servicebit.ezcastactivity.bundle", 0));

            // the panel's More button opens the demo's web page on a demo screen without the panel
            android.app.Activity demo = host.current;
            assertTrue(host.click(context.getString(R.string.more)));
            assertTrue("more page", host.runUntil(h -> h.current != demo && h.onScreen("DemoEZCastActivity"), 20_000));
            assertTrue(host.current.getIntent().getStringExtra("com.teltetix.remote.TabActivity.default_url").contains("ac=demomode"));
            host.runUntil(h -> false, 1_000);
            assertNull(host.findText(context.getString(R.string.demo_info_message)));
        }
    }
}
