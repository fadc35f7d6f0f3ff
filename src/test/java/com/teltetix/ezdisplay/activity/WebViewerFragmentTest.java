/*
 * Runs EzCastActivity with a chosen service bit against a StandInReceiver and checks three paths.
 * The first is which receiver page the browser loads. The second is a sign-in and bookmark flow
 * through the page's JS bridge to a cloud process. The third is page drawing turning into frames
 * that the receiver logs. setUp hands the receiver's device to MediaPlayerManager and pre-binds
 * MediaPlayListService, and tearDown resets the player and closes the receiver. Robolectric only
 * records started services, so runStartedServices creates and starts each one the app asks for,
 * and runUntil alternates looper idling and that service pumping until a condition holds.
 */
package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.EzCastActivity;
import com.teltetix.iezvu.media.MediaPlayListService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import java.util.concurrent.Callable;
import java.util.List;
import java.util.Map;

import app.analytics.Analytics;
import app.auth.AppStorage;
import app.common.AccountStore;
import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask;
import standin.CloudStandInProcess;
import testsupport.HttpClientTestRunner;
import testsupport.StandInReceiver;

/**
 * The browser (a web plugin on EzCastActivity) on the receiver stand-in.
 */
@RunWith(HttpClientTestRunner.class)
public class WebViewerFragmentTest {
    private StandInReceiver receiver;
    /**
     * Controllers keyed by service class, so a service started repeatedly gets further
     * onStartCommand calls on the same instance. MediaPlayListService is put here up front so its
     * bound instance is also the one that receives starts.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        receiver = new StandInReceiver("Meeting Room");
        MediaPlayerManager.getInstance().setDeviceInfo(receiver.device);
        // Reports the draw-over-other-apps permission as granted for code that checks it.
        ShadowSettings.setCanDrawOverlays(true);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), MediaPlayListService.class);
        ServiceController<MediaPlayListService> list = Robolectric.buildService(MediaPlayListService.class, bind).create();
        services.put(MediaPlayListService.class, list);
        // Tells Robolectric what bindService returns for this intent: the IBinder from the created
        // service's onBind, so the activity's binding reaches that same instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), list.get().onBind(bind));
    }

    @After
    public void tearDown() {
        MediaPlayerManager.getInstance().resetPlayer();
        receiver.close();
    }

    /**
     * Puts the chosen service's bitmask under the extra key the activity reads, then takes the
     * activity through create, start and resume via setup.
     */
    private EzCastActivity open(ServiceBitmask.ServiceType service) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EzCastActivity.class)
                .putExtra("ezcast.servicebit.ezcastactivity.bundle", service.getBitmask());
        return Robolectric.buildActivity(EzCastActivity.class, intent).setup().get();
    }

    /** Runs the services the app started, as Android does. */
    private void runStartedServices() throws Exception {
        // Drains the application's queue of started services; each intent's component class names
        // the service, which is created once and then receives onStartCommand with that intent.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, started).create();
                services.put(type, controller);
            }
            controller.withIntent(started).startCommand(0, 1);
        }
    }

    /** Runs the main looper and the services the app starts until the condition holds. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // At most 300 rounds, each sleeping 20 ms, so at least six seconds pass before the final
        // assert fails on a condition that never holds.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void aReceiverPagePluginOpensThatReceiversPage() {
        // The air-view service must open the receiver's web root followed by cbv.html, so the
        // expected URL is built from the device's webroot parameter.
        EzCastActivity activity = open(ServiceBitmask.ServiceType.SERVICE_AIR_VIEW);
        WebViewerFragment browser = (WebViewerFragment) activity.getFragmentManager().findFragmentById(R.id.ezcast_main);
        WebView page = browser.getView().findViewById(R.id.webView);
        assertEquals(receiver.device.getParameter("webroot") + "cbv.html", shadowOf(page).getLastLoadedUrl());
    }

    /** The sign-in the cloud's SSO page performs: its answer is what the page hands the app. */
    private static String signIn() throws Exception {
        // Posts form-encoded demo credentials and extracts the first JSON object that begins with
        // ugcToken, matched lazily up to the first closing brace; the assert prints the whole body
        // when nothing matches.
        HttpURLConnection c = (HttpURLConnection) new URL("https://auth.ezcast.com/v2/ezcast").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("email=demo%40example.com&password=demo".getBytes(StandardCharsets.UTF_8));
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("(\\{\"ugcToken\".*?\\})").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    @Test
    public void aBookmarkReachesTheCloudForTheSignedInUser() throws Exception {
        try (CloudStandInProcess cloud = CloudStandInProcess.start()) {
            // Makes the async client check hostnames with HttpsURLConnection's default verifier,
            // the same check the test's own requests get.
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware()
                    .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            EzCastActivity activity = open(ServiceBitmask.ServiceType.SERVICE_WEB);
            WebViewerFragment browser = (WebViewerFragment) activity.getFragmentManager().findFragmentById(R.id.ezcast_main);
            WebView page = browser.getView().findViewById(R.id.webView);
            JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("EzJsBridge");
            String signedIn = signIn();
            // Feeds the sign-in JSON into the bridge under ssoOnUserSignIn, as the page would.
            // After the looper runs, AccountStore must hold the token from that JSON.
            bridge.send("ssoOnUserSignIn", signedIn, "2");
            shadowOf(Looper.getMainLooper()).idle();
            String ugc = new JSONObject(signedIn).getString("ugcToken");
            assertEquals(ugc, AccountStore.getUgcToken(activity));

            // Consent is set before bookmarking, and the tracker assertions below depend on it.
            AppStorage.setPrivacyAgreed(activity, true);
            page.loadUrl("https://news.example/today");
            // Calls the menu handler directly with a fake item. The test then waits for a toast as
            // the sign that the request finished, and lists the account's bookmarks with the same
            // token.
            browser.onOptionsItemSelected(new RoboMenuItem(R.id.add_to_favorites));
            runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            HttpURLConnection list = (HttpURLConnection) new URL("https://cloud.ezcast.com/cloud/api/bookmark/list/?token=" + ugc).openConnection();
            String bookmarks = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(bookmarks, bookmarks.contains("\"link\":\"https://news.example/today\""));
            // the app's tracker (its stand-in keeps the hits) heard of it, the user having agreed
            Map<String, String> hit = Analytics.getTracker().getHits().get(0);
            assertEquals("Add bookmark", hit.get("action"));
            assertEquals("https://news.example/today", hit.get("label"));
        }
    }

    @Test
    public void theMirroredPageReachesTheReceiverAsFrames() throws Exception {
        EzCastActivity activity = open(ServiceBitmask.ServiceType.SERVICE_WEB);
        // Waits for the receiver to authorize the player before any drawing.
        runUntil(() -> MediaPlayerManager.getInstance().getPlayer().isAuthorized());
        // each time the page is drawn, its capture view hands the picture to the engine
        View root = activity.getWindow().getDecorView();
        // Each round redraws the whole window into a bitmap of the decor view's size until the
        // receiver logs a line containing " frame ". That first line must name a .jpg file.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        runUntil(() -> {
            root.draw(new Canvas(screen));
            return !receiver.log(" frame ").isEmpty();
        });
        assertTrue(receiver.log(" frame ").get(0).contains(".jpg"));
    }
}
