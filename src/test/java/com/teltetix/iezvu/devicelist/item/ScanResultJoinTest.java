package com.teltetix.iezvu.devicelist.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import testsupport.StandInReceiver;

/**
 * Job 6 from the scan list: a receiver's own access point is joined with the password derived from
 * its name, and once the phone is on it, the receiver of that name is searched and found.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanResultJoinTest {

    @Test
    public void anAccessPointIsJoinedAndItsReceiverFound() throws Exception {
        String ssid = "StandIn_0a1b2c3d";
        try (StandInReceiver receiver = new StandInReceiver(ssid)) {
            Context context = RuntimeEnvironment.getApplication();
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = "02:00:00:00:00:01";
            ScanResultDeviceItem item = new ScanResultDeviceItem(result);
            DeviceInfo[] ready = new DeviceInfo[1];
            item.connect(context, new DeviceItem.DeviceListener() {
                public void onDeviceReady(DeviceInfo deviceInfo) { ready[0] = deviceInfo; }
                public void onError(ScanResultDeviceItem.ConnectError error) { throw new AssertionError(error); }
            });

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
            assertEquals("\"" + ssid + "\"", joined.SSID);
            assertEquals("\"" + item.derivePassword(ssid) + "\"", joined.preSharedKey);
            assertEquals(8, item.derivePassword(ssid).length());

            // the phone comes onto the access point
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("\"" + ssid + "\"");
            shadowOf(wifi).setConnectionInfo(info);
            NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
            context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
            StandInReceiver.await(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return ready[0] != null;
            }, 10000);
            assertTrue(ready[0] != null);
            assertEquals(ssid, ready[0].getName());
        }
    }
}
