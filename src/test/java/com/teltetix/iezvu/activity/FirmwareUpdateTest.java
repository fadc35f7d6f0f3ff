package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.CloudStandInProcess;
import standin.ReceiverStandIn;
import testsupport.HttpClientTestRunner;

/**
 * Forced firmware update (ota_enforce): once the main screen connects to a receiver of OTA vendor
 * "standin-forced" at 1.0.0 that offers fw_ota, its OTA config leads to the cloud stand-in's check (2.0.0,
 * forced), the app downloads the image unasked, serves it from its StreamServer and hands the URL to the
 * receiver (common.set_ota_ready), which fetches the file. The check names the receiver by the MAC
 * address of its OTA config. (The firmware menu item that offers an unforced
 * update is not reachable: ServiceOrder leaves SERVICE_FW_OTA out of the services the menus list.)
 */
@RunWith(HttpClientTestRunner.class)
public class FirmwareUpdateTest {
    private static final String NAME = "Meeting Room";
    private ReceiverStandIn receiver;
    private CloudStandInProcess cloud;
    private IEzVuActivity activity;
    /** The URLs the app asks over its HTTP client. */
    private final List<String> asked = new ArrayList<>();
    private final SimpleMiddleware recorder = new SimpleMiddleware() {
        @Override
        public void onRequest(OnRequestData data) {
            synchronized (asked) {
                asked.add(data.request.getUri().toString());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("name", NAME);
        options.put("vendor", "standin-forced");
        options.put("ezcast.service.android", "93b4cf");  // with air control: the receiver's own service list
        options.put("extra_services", "fw_ota");
        options.put("out", Files.createTempDirectory("standin").toString());
        receiver = new ReceiverStandIn(options).start(0, 0, 0);
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        cloud = CloudStandInProcess.start();
        AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        AsyncHttpClient.getDefaultInstance().insertMiddleware(recorder);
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
        AsyncHttpClient.getDefaultInstance().getMiddleware().remove(recorder);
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


    /** The text's view in the main window or in a dialog (the device list) over it. */
    private View find(String text) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                View found = find(((DialogFragment) f).getDialog().getWindow().getDecorView(), text);
                if (found != null) return found;
            }
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Taps the entry showing the text, as a user does (a list row through its list, else the clickable view holding it). */
    private void tap(String text) throws Exception {
        assertTrue(text, waitFor(() -> find(text) != null));
        View view = find(text);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    @Test
    public void aForcedNewerFirmwareIsDownloadedAndFetchedByTheReceiver() throws Exception {
        // the toolbar's device-list button, then the receiver in the list
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_arrow, 0);
        tap(NAME);
        assertTrue(waitFor(() -> receiver.getFirmware() != null));
        assertArrayEquals("firmware 2.0.0".getBytes(StandardCharsets.UTF_8), receiver.getFirmware());
        String check;
        synchronized (asked) {
            check = asked.stream().filter(u -> u.contains("/api/firmware/check/info")).findFirst().orElse("");
        }
        assertEquals("02:00:00:00:00:01", android.net.Uri.parse(check).getQueryParameter("device_id"));
    }
}
