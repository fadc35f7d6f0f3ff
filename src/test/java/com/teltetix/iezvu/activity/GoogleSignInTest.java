package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.ezcastpro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CloudStandInProcess;
import testsupport.HttpClientTestRunner;

/**
 * Google sign-in from the account page: its "Sign in with Google" button asks the app for Google tokens,
 * AppAuth sends the authorization request to the browser, the test is the browser on the cloud stand-in's
 * consent page and brings its redirect back, the app exchanges the code with the stand-in and answers the
 * page. The WebView runs no script under Robolectric, so the test makes the button's bridge call itself.
 */
@RunWith(HttpClientTestRunner.class)
public class GoogleSignInTest {
    private static final String BROWSER = "org.example.browser";
    private static final Pattern BUTTON = Pattern.compile("onclick=\"EzJsBridge\\.send\\('(\\w+)','([^']*)','(\\w+)'\\)\">Sign in with Google<");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ActivityController<? extends Activity>> running = new HashMap<>();
    private CloudStandInProcess cloud;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandInProcess.start();
        // a browser on the phone: AppAuth opens the request in it
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
        pm.getInternalMutablePackageInfo(BROWSER).signatures = new Signature[]{new Signature("0102")};
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    @Test
    public void theGoogleButtonSignsInAndThePageGetsTheTokens() throws Exception {
        Uri request = tapGoogleButton();
        assertEquals("accounts.google.com", request.getHost());
        assertEquals(app.getString(R.string.google_auth_client_id), request.getQueryParameter("client_id"));

        JSONObject answer = bringBack(consent(request, "email=demo%40example.com&password=demo&action=allow"));
        String access = answer.getString("accessToken"), refresh = answer.getString("refreshToken");
        assertTrue(answer.toString(), access.matches("[0-9a-f]{32}"));
        assertTrue(refresh.matches("[0-9a-f]{32}"));
        assertNotEquals(access, refresh);
    }

    @Test
    public void aDeniedConsentReachesThePageAsTheAppsError() throws Exception {
        String back = consent(tapGoogleButton(), "action=deny");
        assertTrue(back, back.contains("error=access_denied"));

        JSONObject answer = bringBack(back);
        assertTrue(answer.toString(), answer.has("error"));
        assertFalse(answer.has("accessToken"));
    }

    /** Opens the account page, taps its Google button and returns the page that the app opens in the browser. */
    private Uri tapGoogleButton() throws Exception {
        Activity login = start(new Intent(app, AccountLoginActivity.class));
        page = login.findViewById(R.id.webview);
        String html;
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher button = BUTTON.matcher(html);
        assertTrue(html, button.find());
        ((JsBridge) shadowOf(page).getJavascriptInterface("EzJsBridge")).send(button.group(1), button.group(2), button.group(3));

        Intent[] browser = new Intent[1];
        assertTrue("no page opened in the browser", run(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && next.getComponent() == null && BROWSER.equals(next.getPackage())) browser[0] = shadowOf(app).getNextStartedActivity();
            return browser[0] != null;
        }));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        return browser[0].getData();
    }

    /** The browser: shows the consent page, posts the user's answer and returns where the provider sends it back. */
    private static String consent(Uri request, String form) throws Exception {
        try (InputStream in = new URL(request.toString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Allow"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(request.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** The browser follows the redirect to the app's URI (as Android resolves it); returns the account page's answer. */
    private JSONObject bringBack(String location) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull(location, target);
        assertEquals(net.openid.appauth.RedirectUriReceiverActivity.class.getName(), target.activityInfo.name);
        start(view.setClassName(app, target.activityInfo.name));
        assertTrue("the page got no answer", run(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("EzJsBridgeCallback(\"google\"")));
        String js = shadowOf(page).getLastEvaluatedJavascript();
        JSONArray args = new JSONArray("[" + js.substring(js.lastIndexOf("EzJsBridgeCallback(") + 19, js.length() - 1) + "]");
        return new JSONObject(args.getString(1));
    }

    /** Starts an activity, or hands the intent to the running one (the launch modes of these activities). */
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = running.get(type);
        if (c != null && !c.get().isFinishing()) {
            c.pause().newIntent(intent).resume(); // as Android does: paused, the new intent, resumed
        } else {
            c = Robolectric.buildActivity(type, intent).setup();
            running.put(type, c);
        }
        return c.get();
    }

    /** Runs the main looper and starts what the app starts until done holds (false after 20 s). */
    private boolean run(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) start(next);
        }
        return false;
    }
}
