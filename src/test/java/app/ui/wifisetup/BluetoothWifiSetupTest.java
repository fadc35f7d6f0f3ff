/*
 * Runs WifiConnectFragment inside a minimal host activity against a Bluetooth socket whose far end
 * is served on a background thread by BluetoothWifiSetupStandIn. Each case loads Robolectric's
 * Wi-Fi shadows with a single WPA2 scan result and points the shared ConnectionManager singleton
 * at a remote device. It then adds the fragment, calls serveWith once the session's socket exists,
 * and polls with waitFor while idling the main looper. The first case checks the last JSON-RPC
 * request the receiver got and the final screen. The second recreates the activity twice: once
 * while the Wi-Fi list is showing and once on the last screen.
 */
package app.ui.wifisetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.bluetooth.ConnectionManager;
import app.setup.ProgressHost;
import standin.BluetoothWifiSetupStandIn;

/**
 * The Wi-Fi setup over Bluetooth: WifiConnectFragment sends the phone's network and the typed
 * password to the receiver (its stand-in behind Robolectric's Bluetooth socket), and shows the
 * receiver's connection result. The host here stands in for BluetoothSearchActivity, which waits on
 * BluetoothDeviceListFragment (app.analytics.DongleTracker).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothWifiSetupTest {

    /**
     * Gives the fragment a container with the id its transactions target, and records ProgressHost
     * calls so the first case can tell when the receiver has answered.
     */
    public static class Host extends AppCompatActivity implements ProgressHost {
        /**
         * Set by showProgress and cleared by hideProgress, both on the main thread; the test reads
         * it only after idling the main looper.
         */
        boolean progress;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The transactions below add the fragment to R.id.main_container, so the container
            // must carry that id before any fragment is committed.
            container.setId(R.id.main_container);
            setContentView(container);
        }

        @Override
        public void showProgress() {
            progress = true;
        }

        @Override
        public void hideProgress() {
            progress = false;
        }
    }

    @Test
    public void theChosenNetworkAndPasswordReachTheReceiverAndItsResultIsShown() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A single WPA2 scan result for "Office" is the only network on offer, and the request the
        // receiver gets must later carry security "WPA2".
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        // The phone reports being on "Office", which is the SSID the fragment is expected to show
        // at once (checked a few lines below).
        shadowOf(wifi).setConnectionInfo(info);

        BluetoothDevice receiver = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // ConnectionManager is a process-wide singleton, so the device set here stays in place
        // until release is called at the end of the case or in releaseLink.
        ConnectionManager.getInstance().setDevice(receiver);
        BluetoothWifiSetupStandIn standIn = new BluetoothWifiSetupStandIn();
        // Registers the credentials the receiver side accepts, so the later connect with
        // "secret1234" succeeds.
        standIn.addNetwork("Office", "secret1234");

        // setup() drives the activity through create, start and resume, so main_container exists
        // before commitNow runs.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        host.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, new WifiConnectFragment(receiver)).commitNow();
        assertEquals("Office", ((TextView) host.findViewById(R.id.tv_wifi_ssid)).getText().toString());
        // Right after attaching, the fragment has asked the host to show progress while it waits
        // for the receiver.
        assertTrue(host.progress);

        // the session opens 100 ms after the screen; the receiver's end of the socket goes to the stand-in
        serveWith(standIn);
        // the receiver lists the security types it can join: the progress ends
        waitFor(() -> host.progress ? null : Boolean.TRUE);

        ((EditText) host.findViewById(R.id.wifi_password_input)).setText("secret1234");
        // Clicking connect sends the typed password together with the shown SSID to the receiver.
        host.findViewById(R.id.btn_connect_wifi).performClick();

        // Returns only once the connected message view exists, meaning the receiver's result has
        // been shown.
        TextView done = waitFor(() -> (TextView) host.findViewById(R.id.tv_connected_msg));
        // Earlier requests belong to opening the session and listing security types, so only the
        // last one is the connect request.
        JSONRPC2Request sent = standIn.received.get(standIn.received.size() - 1);
        assertEquals("connect_network", sent.getMethod());
        assertEquals("Office", sent.getNamedParams().get("ssid"));
        assertEquals("secret1234", sent.getNamedParams().get("password"));
        assertEquals("WPA2", sent.getNamedParams().get("security"));
        // The message is formatted with whatever name the shadow device reports, since this case
        // sets none.
        assertEquals(host.getString(R.string.text_bt_device_connected, receiver.getName()), done.getText().toString());

        host.findViewById(R.id.btn_done).performClick();
        // The done button ends the setup with RESULT_OK and finishes the host.
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());
        ConnectionManager.getInstance().release();
    }

    @Test
    public void theSetupScreensComeBackWhenTheActivityIsRecreated() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        BluetoothDevice receiver = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The name is set so that both recreated screens can be checked against it, on the
        // connected message and the action bar title.
        shadowOf(receiver).setName("EZCast-5A000001");
        ConnectionManager.getInstance().setDevice(receiver);
        BluetoothWifiSetupStandIn standIn = new BluetoothWifiSetupStandIn();
        standIn.addNetwork("Office", "secret1234");

        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        // under the tag BluetoothSearchActivity gives it
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, new WifiConnectFragment(receiver), WifiConnectFragment.class.getSimpleName()).commitNow();
        serveWith(standIn);
        // Opens the Wi-Fi list over the receiver's screen; idling then runs the posted fragment
        // transaction.
        controller.get().findViewById(R.id.tv_switch_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreated with the Wi-Fi list over the receiver's screen: the network picked there is the one sent
        controller.recreate();
        Host host = controller.get();
        // The broadcast prompts the recreated list to read the scan results again; the probe below
        // returns the list only once its adapter holds at least one row.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        RecyclerView list = waitFor(() -> {
            RecyclerView view = host.findViewById(R.id.rv_wifilist);
            return view.getAdapter().getItemCount() > 0 ? view : null;
        });
        // A RecyclerView creates no child views until it is measured and laid out, so an exact
        // 1000 by 1000 pass makes row 0 exist for the click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        // Row 0 is "Office", the only scan result, and picking it is expected to put that SSID
        // back on the connect screen.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", ((TextView) host.findViewById(R.id.tv_wifi_ssid)).getText().toString());
        ((EditText) host.findViewById(R.id.wifi_password_input)).setText("secret1234");
        host.findViewById(R.id.btn_connect_wifi).performClick();
        waitFor(() -> (TextView) host.findViewById(R.id.tv_connected_msg));

        // recreated on the last screen: it names the receiver and ends the setup
        controller.recreate();
        TextView done = controller.get().findViewById(R.id.tv_connected_msg);
        assertEquals(app.getString(R.string.text_bt_device_connected, "EZCast-5A000001"), done.getText().toString());
        assertEquals("EZCast-5A000001", controller.get().getSupportActionBar().getTitle());
        controller.get().findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    /** The link is shared: a case that stops early must not leave it open for the next. */
    @After
    public void releaseLink() {
        ConnectionManager.getInstance().release();
    }

    /** Once the session has opened its socket, the stand-in answers on the receiver's end. */
    private static void serveWith(BluetoothWifiSetupStandIn standIn) throws Exception {
        // Each probe moves the main looper's clock 150 ms forward, which is past the session's 100
        // ms delay, and then reads the manager's socket; it yields null until the socket has been
        // opened.
        BluetoothSocket socket = waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
            return (BluetoothSocket) socketOf(ConnectionManager.getInstance());
        });
        ShadowBluetoothSocket link = shadowOf(socket);
        // serve blocks while it relays between the socket's two ends, so it runs on its own
        // thread; a daemon thread does not keep the JVM alive after the tests.
        Thread device = new Thread(() -> {
            try {
                standIn.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
            } catch (Exception ignored) {
            }
        });
        device.setDaemon(true);
        device.start();
    }

    /**
     * Reads the private "socket" field by reflection, so renaming that field makes every case fail
     * with NoSuchFieldException.
     */
    private static Object socketOf(ConnectionManager manager) throws Exception {
        Field field = ConnectionManager.class.getDeclaredField("socket");
        field.setAccessible(true);
        return field.get(manager);
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about five seconds plus idling time, and idles the
     * main looper first so work posted from the socket thread runs. A null from the probe means
     * not yet; the first non-null value is returned.
     */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
