package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.teltetix.ezcastpro.R;
import com.teltetix.falcon.LanDiscovery;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;

import app.control.MediaPlayerManager;
import testsupport.HttpClientTestRunner;

/**
 * Connect by address (job 4): the address typed into the device list's direct-link field is asked
 * for the receiver there, which is connected; where no receiver answers, the main screen says that
 * the address is wrong and goes on with the demo device.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class IpConnectTest {

    private static void submit(AppHost host, String address) {
        ((EditText) host.findView(R.id.mira_code_edit_text)).setText(address);
        host.findView(R.id.mira_code_button).performClick();
    }

    @Test
    public void theStandInsAddressConnects() throws Exception {
        try (AppHost host = new AppHost()) {
            host.launch();
            assertTrue(host.openDeviceList());
            submit(host, "127.0.0.1");
            if (host.runUntil(h -> h.findText("NO") != null, 15_000)) host.click("NO"); // remember it? no
            assertTrue(host.runUntil(h -> h.onScreen("IEzVuActivity") && h.visibleTexts().contains(AppHost.RECEIVER_NAME), 20_000));
            assertEquals(AppHost.RECEIVER_NAME, MediaPlayerManager.getInstance().getDeviceInfo().getName());
            assertEquals("127.0.0.1", MediaPlayerManager.getInstance().getDeviceInfo().getIpAddress().getHostAddress());
        }
    }

    @Test
    public void anAddressWithoutAReceiverIsReported() throws Exception {
        try (AppHost host = new AppHost()) {
            host.launch();
            assertTrue(host.openDeviceList());
            int unused;
            try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                unused = socket.getLocalPort();
            }
            // the receivers' discovery port of this network is one where nothing answers
            System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + unused);
            submit(host, "127.0.0.1");
            assertTrue(host.runUntil(h -> ShadowToast.showedToast("Enter wrong IP ."), 15_000));
            assertTrue(host.runUntil(h -> MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo, 5_000));
            assertTrue("the progress is hidden", host.current.findViewById(R.id.iezvu_main_progress_view).getVisibility() != View.VISIBLE);
        }
    }
}
