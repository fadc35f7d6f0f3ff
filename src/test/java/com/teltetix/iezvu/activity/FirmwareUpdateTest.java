package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.falcon.LanDiscovery;
import com.teltetix.iezvu.media.MediaPlayListService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.CloudStandInProcess;
import standin.ReceiverStandIn;
import testsupport.HttpClientTestRunner;

/**
 * Firmware update from the main screen: connected to a receiver of OTA vendor "standin" at 1.0.0, the
 * firmware item checks the cloud stand-in (2.0.0 held), offers the update, downloads it, serves it from
 * the app's StreamServer and hands its URL to the receiver (common.set_ota_ready), which fetches the file.
 */
@RunWith(HttpClientTestRunner.class)
public class FirmwareUpdateTest {
    private static final String NAME = "Meeting Room";
    private ReceiverStandIn receiver;
    private CloudStandInProcess cloud;
    private IEzVuActivity activity;

    @Before
    public void setUp() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("name", NAME);
        options.put("vendor", "standin");
        options.put("ezcast.service.android", "13f4cf");  // with the firmware-update service bits
        options.put("out", Files.createTempDirectory("standin").toString());
        receiver = new ReceiverStandIn(options).start(0, 0, 0);
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        cloud = CloudStandInProcess.start();
        AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[]{ScreenCastService.class, MediaPlayListService.class}) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        // not the first run: no setup guide
        app.getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE).edit()
                .putBoolean("com.teltetix.iezvu.need_connect_guide", false).putBoolean("com.teltetix.iezvu.launch", true).commit();
        Intent main = new Intent(app, IEzVuActivity.class).putExtra("com.teltetix.iezvu.mode_selection", 0);
        activity = Robolectric.buildActivity(IEzVuActivity.class, main).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        receiver.stop();
        cloud.close();
    }

    private static boolean waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list entry showing the text, as a user does (the entry is the clickable row holding it). */
    private void tap(String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        assertTrue(text, waitFor(() -> find(root, text) != null));
        View view = find(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void aNewerFirmwareIsOfferedDownloadedAndFetchedByTheReceiver() throws Exception {
        tap(NAME);
        TextView name = activity.findViewById(R.id.device_name);
        assertTrue(waitFor(() -> NAME.equals(name.getText().toString())));

        tap(activity.getString(R.string.fw_ota_text));
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().endsWith(":2.0.0"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> receiver.getFirmware() != null));
        assertArrayEquals("firmware 2.0.0".getBytes(StandardCharsets.UTF_8), receiver.getFirmware());
    }
}
