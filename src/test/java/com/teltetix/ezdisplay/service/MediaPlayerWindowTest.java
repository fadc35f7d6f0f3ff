package com.teltetix.ezdisplay.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.WebViewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask.ServiceType;
import host.AppHost;
import testsupport.HttpClientTestRunner;
import wei.mark.standout.ui.Window;

/**
 * The floating player, from the main screen's browser: a page's playlist plays on the receiver
 * stand-in; the player's buttons pause it and turn the receiver's volume, the phone's volume keys
 * reach the receiver while it plays, and the notification's next moves to the next entry.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class MediaPlayerWindowTest {

    @Test
    public void aPagesVideoPlaysInTheFloatingPlayerThatControlsIt() throws Exception {
        try (AppHost host = new AppHost()) {
            Context app = RuntimeEnvironment.getApplication();
            ShadowSettings.setCanDrawOverlays(true);
            host.launch();
            assertTrue(host.connectFromDeviceList());
            String web = app.getString(ServiceType.SERVICE_WEB.getTextRes());
            assertTrue(host.runUntil(h -> h.findText(web) != null, 30_000));
            host.click(web);
            assertTrue(host.runUntil(h -> h.onScreen("EzCastActivity"), 20_000));
            WebViewerFragment browser = (WebViewerFragment) host.current.getFragmentManager().findFragmentById(R.id.ezcast_main);
            WebView page = browser.getView().findViewById(R.id.webView);
            // the page's video detector hands its videos to the app over the JS bridge
            JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("EzJsBridge");
            bridge.send("playlist", "{\"start_index\":0,\"playlist\":["
                    + "{\"src\":\"http://media.example/one.mp4\",\"title\":\"One\",\"type\":\"video\"},"
                    + "{\"src\":\"http://media.example/two.mp4\",\"title\":\"Two\",\"type\":\"video\"}]}", "1");
            assertTrue(host.runUntil(h -> !h.received("cmd=play").isEmpty(), 20_000));
            assertTrue(host.received("cmd=play").get(0).contains("url=http://media.example/one.mp4"));

            // the floating player is up and its buttons drive the receiver
            MediaPlayerWindow player = host.service(MediaPlayerWindow.class);
            Window window = player.getWindow(0);
            assertTrue(window.isShown());
            assertTrue(AppHost.clickIn(window, app.getString(R.string.player_play_pause)));
            assertTrue(host.runUntil(h -> !h.received("cmd=pause").isEmpty(), 10_000));
            assertTrue(AppHost.clickIn(window, app.getString(R.string.player_volume_up)));
            assertTrue(host.runUntil(h -> !h.received("cmd=volume_up").isEmpty(), 10_000));
            assertTrue(AppHost.clickIn(window, app.getString(R.string.player_volume_down)));
            assertTrue(host.runUntil(h -> !h.received("cmd=volume_down").isEmpty(), 10_000));

            // the phone's volume rises while the player plays: the receiver's volume goes up
            assertTrue(AppHost.clickIn(window, app.getString(R.string.player_play_pause)));
            assertTrue(host.runUntil(h -> !h.received("cmd=resume").isEmpty(), 10_000));
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 5).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 4));
            assertTrue(host.runUntil(h -> h.received("cmd=volume_up").size() == 2, 10_000));

            player.startService(new Intent(player, MediaPlayerWindow.class).setAction("mediaplayer.action_next"));
            assertTrue(host.runUntil(h -> h.received("url=http://media.example/two.mp4").size() > 0, 20_000));
            MediaPlayerManager.getInstance().resetPlayer();
        }
    }
}
