package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.AppHost;
import testsupport.HttpClientTestRunner;

/**
 * Google sign-in from the account page (reached from the launcher): its "Sign in with Google" button asks the
 * app for Google tokens, AppAuth sends the authorization request to the browser, the test is the browser on the
 * cloud stand-in's consent page and brings its redirect back, the app exchanges the code with the stand-in and
 * answers the page. The WebView runs no script under Robolectric, so the test makes the button's bridge call itself.
 */
@RunWith(HttpClientTestRunner.class)
public class GoogleSignInTest {
    private static final String BROWSER = "org.example.browser";
    private static final Pattern BUTTON = Pattern.compile("onclick=\"EzJsBridge\\.send\\('(\\w+)','([^']*)','(\\w+)'\\)\">Sign in with Google<");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Activity> running = new HashMap<>();
    private AppHost host;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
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
        host.close();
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

    /**
     * From the launcher (the announcement and the first-run guide skipped) the side bar's "Sign in" opens the
     * account page; its Google button is tapped. Returns the page that the app opens in the browser.
     */
    private Uri tapGoogleButton() throws Exception {
        host.launch();
        String open = app.getString(R.string.open), skip = app.getString(R.string.text_guide_skip), signIn = app.getString(R.string.login);
        if (host.runUntil(h -> h.findText(open) != null, 10_000)) host.click(open);
        assertTrue(host.runUntil(h -> h.onScreen("IEzVuActivity") && h.findText(skip) != null, 20_000));
        host.click(skip);
        ((DrawerLayout) host.current.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // signed out, the side bar's account picture shows no name; it is described as "Sign in"
        View[] account = new View[1];
        assertTrue(host.runUntil(h -> (account[0] = described(signIn)) != null, 5_000));
        account[0].performClick();
        assertTrue(host.runUntil(h -> h.onScreen("AccountLoginActivity"), 10_000));
        running.put(AccountLoginActivity.class, host.current);
        page = host.current.findViewById(R.id.webview);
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

    /** The shown, tappable view of the current screen that is described by the text. */
    private View described(String text) {
        ArrayList<View> views = new ArrayList<>();
        host.current.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.stream().filter(v -> v.isShown() && v.hasOnClickListeners()).findFirst().orElse(null);
    }

    /** Starts an activity, or hands the intent to the running one (the launch modes of these activities). */
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = running.get(type);
        if (a != null && !a.isFinishing()) { // as Android does: paused, the new intent, resumed
            Instrumentation i = InstrumentationRegistry.getInstrumentation();
            i.callActivityOnPause(a);
            i.callActivityOnNewIntent(a, intent);
            i.callActivityOnResume(a);
        } else {
            running.put(type, Robolectric.buildActivity(type, intent).setup().get());
        }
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
