package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Bundle;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.teltetix.ezcastpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.AppStorage;
import capture.ScreenCaptureTest;
import host.AppHost;
import testsupport.HttpClientTestRunner;

/**
 * Job 34: the main screen's side bar opens the preferences with the app's version. Ten taps on the
 * version turn debug mode on, and the next opening shows the developer entries: a custom bitrate out of
 * range is refused, one in range (with custom encoding on) is what the next screen cast encodes at; the
 * notifications switch asks the push service for a token and deletes it; the debug history lists what
 * the app recorded and clears it.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class PreferenceScreensTest {
    private final List<MediaFormat> configured = new ArrayList<>();

    @After
    public void clearCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void preferencesFromTheSideBar() throws Exception {
        ScreenCaptureTest.addPassThroughEncoder(configured);
        Map<String, String> options = new HashMap<>();
        options.put("ezcast.service.android", "40d3b4ef"); // air control (its own service list), screencast, preferences (1 << 22)
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            Activity main = host.current;
            Context context = RuntimeEnvironment.getApplication();
            String version = context.getString(R.string.description_version_name) + ":1.0.0";
            String bitrate = context.getString(R.string.preference_custom_bitrate);

            openPreferences(host, main);
            assertTrue("the preferences show the app's version", host.runUntil(h -> h.findText(version) != null, 10_000));
            assertNotNull(host.findText(context.getString(R.string.preference_notification)));
            assertNull("developer entries only in debug mode", host.findText(bitrate));
            for (int i = 0; i < 10; i++) host.click(version);
            assertEquals("Debug mode is enabled.", ShadowToast.getTextOfLatestToast());

            // the notifications switch: off deletes the push token, on asks for one
            String notifications = context.getString(R.string.preference_notification);
            host.click(notifications);
            assertFalse(AppStorage.isNotifyEnabled(context));
            assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
            host.click(notifications);
            assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
            assertTrue("the push service gave a token", host.runUntil(h -> pushToken(context) != null, 5_000));
            host.click(notifications);
            assertNull("switched off, the token is deleted", pushToken(context));

            host.current.finish();
            host.current = main;
            Activity preferences = openPreferences(host, main);
            assertTrue("developer entries next time", host.runUntil(h -> h.findText(bitrate) != null, 10_000));
            host.click(context.getString(R.string.preference_custom_encoding));
            enterBitrate(host, bitrate, ""); // the field emptied
            assertEquals("Bitrate should between 960000 and 30720000", ShadowToast.getTextOfLatestToast());
            enterBitrate(host, bitrate, "100");
            assertEquals("Bitrate should between 960000 and 30720000", ShadowToast.getTextOfLatestToast());
            enterBitrate(host, bitrate, "2000000");
            assertEquals(2000000, AppStorage.getCustomBitrate(context));

            // the debug history lists what the app recorded
            host.click(context.getString(R.string.preference_debug_history));
            assertTrue(host.runUntil(h -> h.onScreen("DebugHistoryActivity"), 10_000));
            RecyclerView list = host.current.findViewById(R.id.rvDebugInfo);
            assertTrue("entries listed", host.runUntil(h -> list.getChildCount() > 0, 5_000));
            host.click(context.getString(R.string.debug_clear_history));
            assertEquals(0, list.getAdapter().getItemCount());
            host.current.finish();
            // the debug information and the script's debug options open from their entries
            for (int[] entry : new int[][]{{R.string.preference_more_debug_info, R.string.debug_fcm_token},
                    {R.string.preference_aiur_debug_option, R.string.debug_aiur_url}}) {
                host.current = preferences;
                host.click(context.getString(entry[0]));
                assertTrue(host.runUntil(h -> h.current != preferences && h.findText(context.getString(entry[1])) != null, 10_000));
                host.current.finish();
            }
            preferences.finish();

            // the next screen cast encodes at that bitrate
            host.current = main;
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
            assertTrue(host.mirrorFromToolbar());
            assertTrue(host.runUntil(h -> h.onScreen("ProjectionActivity"), 15_000));
            Activity projection = host.current;
            Intent prompt = shadowOf(projection).getNextStartedActivity(); // Android's own prompt: the user allows it
            Bundle granted = new Bundle();
            granted.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new ScreenCaptureTest.GrantedProjection().asBinder());
            shadowOf(projection).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtras(granted));
            assertTrue("the encoder is set up", host.runUntil(h -> !configured.isEmpty(), 15_000));
            assertEquals(2000000, configured.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
        }
    }

    private static Activity openPreferences(AppHost host, Activity main) throws Exception {
        String preferences = main.getString(R.string.preference_icon_text);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertTrue(host.runUntil(h -> h.findText(preferences) != null, 10_000));
        host.click(preferences);
        assertTrue(host.runUntil(h -> h.onScreen("EzCastPreferenceActivity"), 10_000));
        return host.current;
    }

    private static void enterBitrate(AppHost host, String title, String value) throws Exception {
        host.click(title);
        assertTrue(host.runUntil(h -> h.findView(android.R.id.edit) != null, 5_000));
        ((EditText) host.findView(android.R.id.edit)).setText(value);
        host.click(host.current.getString(android.R.string.ok));
        host.runUntil(h -> false, 300);
    }

    /** The token that the push service keeps for this install, if any. */
    private static String pushToken(Context context) {
        return context.getSharedPreferences("firebase-standin", Context.MODE_PRIVATE).getString("token", null);
    }
}
