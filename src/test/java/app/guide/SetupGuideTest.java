package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.falcon.LanDiscovery;
import com.teltetix.iezvu.activity.IEzVuActivity;
import com.teltetix.iezvu.config.FeatureFlags;
import com.teltetix.iezvu.media.MediaPlayListService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import standin.CloudStandInProcess;
import standin.ReceiverStandIn;
import testsupport.HttpClientTestRunner;

/**
 * The first-run guide in IEzVuActivity's guide container: "add a receiver" opens the QR page; a scanned
 * receiver code is looked up on the cloud stand-in and, with the phone on the receiver's access point,
 * "done" searches the LAN and the receiver stand-in of that name (family, vendor and service flag as the
 * guide's filter wants) is selected; a code the cloud does not know is refused with the app's message.
 */
@RunWith(HttpClientTestRunner.class)
public class SetupGuideTest {
    private static final String AP = "EZCast-5A000001";
    private ReceiverStandIn receiver;
    private CloudStandInProcess cloud;
    private ActivityController<IEzVuActivity> controller;
    private IEzVuActivity activity;

    @Before
    public void setUp() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("name", AP);
        options.put("family", FeatureFlags.getFamily());
        options.put("vendor", "ezcast");
        options.put("ezcast.service.android", "33b4cf");  // bit 21 set: a receiver the guide may set up
        options.put("out", Files.createTempDirectory("standin").toString());
        receiver = new ReceiverStandIn(options).start(0, 0, 0);
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        cloud = CloudStandInProcess.start();
        AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + AP + "\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        for (Class<?> type : new Class<?>[]{ScreenCastService.class, MediaPlayListService.class}) {
            Intent intent = new Intent(app, type);
            android.app.Service service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        // as StartUpActivity starts it
        Intent main = new Intent(app, IEzVuActivity.class).putExtra("com.teltetix.iezvu.mode_selection", 0);
        controller = Robolectric.buildActivity(IEzVuActivity.class, main).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        receiver.stop();
        cloud.close();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment guidePage() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.guide_gragment);
    }

    /** Opens the QR page from the first-run page and hands the scanner a code. */
    private Fragment scan(String text) throws Exception {
        assertTrue(guidePage() instanceof AddDeviceGuideFragment);
        activity.findViewById(R.id.iv_adddevice).performClick();
        idle();
        Fragment page = guidePage();
        BarcodeView view = ((DecoratedBarcodeView) page.getView().findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        return page;
    }

    private boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        return done.getAsBoolean();
    }

    @Test
    public void aReceiverCodeOnItsAccessPointLeadsToTheReceiver() throws Exception {
        Fragment page = scan("http://qr.example/connect?softap_ssid=" + AP + "&P=c2VjcmV0");
        assertTrue(page instanceof QrConnectFragment2);
        TextView status = page.getView().findViewById(R.id.text_connect_status);
        String connected = activity.getString(R.string.string_connect_result, AP);
        assertTrue(waitFor(() -> connected.equals(status.getText().toString())));

        page.getView().findViewById(R.id.button_done).performClick();
        TextView name = activity.findViewById(R.id.device_name);
        assertTrue(waitFor(() -> AP.equals(name.getText().toString())));
    }

    @Test
    public void aCodeTheCloudDoesNotKnowIsRefused() throws Exception {
        scan("not a receiver code");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.text_not_supported_dongle), message.getText().toString());
    }

    @Test
    public void theSignInPageStillWorksWhenTheActivityIsRecreated() throws Exception {
        Fragment page = scan("http://qr.example/connect?softap_ssid=" + AP + "&P=c2VjcmV0");
        TextView status = page.getView().findViewById(R.id.text_connect_status);
        String connected = activity.getString(R.string.string_connect_result, AP);
        assertTrue(waitFor(() -> connected.equals(status.getText().toString())));
        page.getView().findViewById(R.id.button_done).performClick();
        assertTrue(waitFor(() -> guidePage() instanceof SetupEzchannelFragment));

        // recreated on the sign-in page: it comes back, and its skip still closes the whole guide
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(guidePage() instanceof SetupEzchannelFragment);
        guidePage().getView().findViewById(R.id.tv_skip).performClick();
        idle();
        assertNull(guidePage());
    }
}
