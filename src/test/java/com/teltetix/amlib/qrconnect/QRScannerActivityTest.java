/*
 * Starts QRScannerActivity with camera and location permissions granted and with connectivity and
 * Wi-Fi shadows saying the phone is connected to the receiver's access point. scan then passes a
 * decoded QR result straight to BarcodeView's private callback, skipping the camera. The cases
 * check which page becomes visible and what result goes back to the caller. The first case uses a
 * code that names the joined access point and carries a P parameter; the second uses the same code
 * without P.
 */
package com.teltetix.amlib.qrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.teltetix.ezcastpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;

/**
 * The QR scanner (zxing-android-embedded) on a scanned receiver code: a code naming the receiver's
 * access point, with the phone on that network, ends in the connected page and hands the access
 * point back to the caller; a code without the payload is refused with the failure page.
 */
@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {
    private QRScannerActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the permissions before the activity is built means it can start the scanner
        // without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as connected and the connection info names the same SSID as the
        // scanned codes, so the phone appears to be on the receiver's network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("EZCast-5A000001");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        Intent intent = new Intent(app, QRScannerActivity.class);
        // The activity reads its setup object from this extra key, so a default QrCustomObject is
        // passed in as a parcelable.
        intent.putExtra("qr.custom.object.bundle.key", new QrCustomObject().getParcelable());
        // setup() runs through resume, so the scanner view and its decode callback are in place
        // before any scan.
        activity = Robolectric.buildActivity(QRScannerActivity.class, intent).setup().get();
    }

    private void scan(String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // The private "callback" field holds the callback the activity gave the BarcodeView for
        // decoding; invoking it directly feeds a result without a camera frame.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Runs any main-thread work the activity posted while handling the result, so the pages
        // below are final.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCodeNamingTheJoinedAccessPointHandsItBack() throws Exception {
        // The softap_ssid matches the SSID the phone is on, and the P parameter supplies the
        // payload this case needs.
        scan("http://qr.example/connect?softap_ssid=EZCast-5A000001&P=c2VjcmV0");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_layout).getVisibility());
        assertEquals(activity.getString(R.string.string_connect_result, "EZCast-5A000001"),
                ((TextView) activity.findViewById(R.id.status_title)).getText().toString());
        // Clicking done returns RESULT_OK with the access point's SSID under qrcode.result.key.
        activity.findViewById(R.id.done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("EZCast-5A000001", shadowOf(activity).getResultIntent().getStringExtra("qrcode.result.key"));
    }

    @Test
    public void aCodeWithoutThePayloadIsRefused() throws Exception {
        // The same SSID without the P parameter must be refused, even though the phone is on that
        // network.
        scan("http://qr.example/connect?softap_ssid=EZCast-5A000001");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.failed_layout).getVisibility());
        // The failure page hides both the pick-Wi-Fi button and the status page, and no result
        // intent is set.
        assertEquals(View.GONE, activity.findViewById(R.id.pick_wifi_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.status_layout).getVisibility());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
