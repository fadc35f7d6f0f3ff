package com.teltetix.iezvu.devicelist.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.teltetix.ezcastpro.R;
import com.teltetix.falcon.LanDiscovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.control.MediaPlayerManager;
import host.AppHost;
import standin.ReceiverStandIn;
import testsupport.HttpClientTestRunner;

/**
 * Job 6 from the device list: the Wi-Fi row, below the receivers found on the network, is switched
 * on; a receiver's own access point from the phone's scan shows below it, and a tap on it joins it
 * with the password derived from its name; once the phone is on it, the receiver of that name is
 * searched, found and connected.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ScanResultJoinTest {

    @Test
    public void anAccessPointFromTheListIsJoinedAndItsReceiverConnected() throws Exception {
        String ssid = "StandIn_0a1b2c3d";
        try (AppHost host = new AppHost()) {
            Context context = RuntimeEnvironment.getApplication();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = "02:00:00:00:00:01";
            shadowOf(wifi).setScanResults(List.of(result));
            host.launch();
            assertTrue(host.openDeviceList());
            assertTrue(host.runUntil(h -> h.findText(AppHost.RECEIVER_NAME) != null, 30_000));

            // location allowed, the user switches the Wi-Fi row on and the access point shows below it
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            String wifiRow = context.getString(R.string.device_list_wifi_ap);
            assertTrue(host.toggle(wifiRow));
            assertTrue(host.visibleTexts().toString(), host.runUntil(h -> h.findText(ssid) != null, 20_000));
            List<String> shown = host.visibleTexts();
            assertTrue(shown.toString(), shown.indexOf(AppHost.RECEIVER_NAME) < shown.indexOf(wifiRow)
                    && shown.indexOf(wifiRow) < shown.indexOf(ssid));

            host.click(ssid);
            assertTrue(host.runUntil(h -> !wifi.getConfiguredNetworks().isEmpty(), 10_000));
            WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
            assertEquals("\"" + ssid + "\"", joined.SSID);
            String password = new ScanResultDeviceItem(result).derivePassword(ssid);
            assertEquals("\"" + password + "\"", joined.preSharedKey);
            assertEquals(8, password.length());

            // the phone comes onto the access point, where the receiver of that name answers
            Map<String, String> options = new HashMap<>();
            options.put("name", ssid);
            options.put("out", Files.createTempDirectory("standin").toString());
            ReceiverStandIn onItsAp = new ReceiverStandIn(options).start(0, 0, 0);
            try {
                System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + onItsAp.getDiscoveryPort());
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID("\"" + ssid + "\"");
                shadowOf(wifi).setConnectionInfo(info);
                NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
                context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
                assertTrue(host.runUntil(h -> ssid.equals(MediaPlayerManager.getInstance().getDeviceInfo().getName()), 20_000));
            } finally {
                onItsAp.stop();
            }
        }
    }
}
