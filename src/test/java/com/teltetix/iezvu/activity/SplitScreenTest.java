package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltetix.ezcastpro.R;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.service2.ServiceBitmask.ServiceType;

import host.AppHost;
import testsupport.HttpClientTestRunner;

/**
 * Job 10 (split-screen layouts): from the main screen's side bar the split-screen tile opens the layout screen;
 * a chosen layout asks the receiver for a place in that grid and the receiver grants one, and
 * "disconnect all" tells the receiver to drop every phone and closes the screen.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class SplitScreenTest {
    @Test
    public void aChosenLayoutIsAskedOfTheReceiverAndDisconnectAllReachesIt() throws Exception {
        // a receiver with host control (the phones' host tells it to drop all) and the split-screen service
        Map<String, String> options = new HashMap<>();
        options.put("ezcast.service.android", Integer.toHexString(0x13b4cf | ServiceType.SERVICE_AIR_CONTROL.getBitmask()
                | ServiceType.SERVICE_SPLIT_SCREEN.getBitmask()));
        try (AppHost host = new AppHost(options)) {
            Context app = RuntimeEnvironment.getApplication();
            host.launch();
            assertTrue(host.connectFromDeviceList());
            // the side bar holds the split-screen tile
            ((DrawerLayout) host.current.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            String split = app.getString(R.string.split_screen_icon_text);
            assertTrue(host.visibleTexts().toString(), host.runUntil(h -> h.findText(split) != null, 30_000));
            host.click(split);
            String layout = app.getString(R.string.split_2_2);
            assertTrue(host.visibleTexts().toString(), host.runUntil(h -> h.onScreen("SplitScreenActivity") && h.findText(layout) != null, 20_000));

            host.click(layout);
            assertTrue(host.runUntil(h -> !h.received("authorize").isEmpty(), 10_000));
            List<String> granted = host.received("authorize");
            assertTrue(granted.toString(), granted.get(granted.size() - 1).contains("2x2 -> allow"));

            host.click(app.getString(R.string.split_disconnect_all));
            assertTrue(host.runUntil(h -> !h.received("common.disconnect_all").isEmpty(), 10_000));
            assertTrue(host.current.isFinishing());
        }
    }
}
