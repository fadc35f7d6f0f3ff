package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.ezcastpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.AccountStore;
import standin.CloudStandInProcess;
import testsupport.HttpClientTestRunner;

/**
 * SSO sign-in and sign-out on the cloud stand-in's pages: the screen loads the sign-in page, the user's
 * form goes to the cloud, and the page's bridge call (ssoOnUserSignIn) makes the app store the token and
 * fetch the profile; the sign-out page's call (ssoOnUserSignOut) clears them. The WebView runs no
 * script under Robolectric, so the test makes the page's one bridge call itself.
 */
@RunWith(HttpClientTestRunner.class)
public class AccountSignInTest {
    private static final Pattern CALL = Pattern.compile("var payload=(\\{.*?\\});.*EzJsBridge\\.send\\('(\\w+)'");
    private CloudStandInProcess cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandInProcess.start();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /** Fetches the page the screen loaded (posting the form if given) and makes its bridge call. */
    private static void openPage(Activity screen, String form) throws Exception {
        WebView webView = screen.findViewById(R.id.webview);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher call = CALL.matcher(page);
        assertTrue(page, call.find());
        ((JsBridge) shadowOf(webView).getJavascriptInterface("EzJsBridge")).send(call.group(2), call.group(1), "");
    }

    private static void waitFor(Activity screen) throws Exception {
        for (int i = 0; i < 250 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void signInStoresTheTokenAndProfileAndSignOutClearsThem() throws Exception {
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        openPage(login, "email=demo%40example.com&password=demo");
        waitFor(login);
        assertTrue(login.isFinishing());
        assertEquals(30001, shadowOf(login).getResultCode());
        assertEquals(32, AccountStore.getUgcToken(login).length());
        assertEquals("Demo User", AccountStore.getUserInfo(login).getUsername());

        AccountLogoutActivity logout = Robolectric.buildActivity(AccountLogoutActivity.class).setup().get();
        openPage(logout, null);
        waitFor(logout);
        assertEquals(30001, shadowOf(logout).getResultCode());
        assertEquals("", AccountStore.getUgcToken(logout));
        assertNull(AccountStore.getUserInfo(logout));
    }
}
