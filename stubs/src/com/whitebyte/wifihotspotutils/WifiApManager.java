package com.whitebyte.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Stand-in for WifiApManager of the wifi-hotspot-utils library (com.whitebyte), which no registry
 * serves: only the members the app calls. Like the library, it reaches the phone's hotspot through
 * WifiManager's hidden methods; where the system has none (or refuses), the hotspot counts as off and
 * its configuration as empty.
 */
public class WifiApManager {

    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = wifiManager.getClass().getMethod(name, types);
            return method.invoke(wifiManager, args);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public boolean isWifiApEnabled() {
        return Boolean.TRUE.equals(call("isWifiApEnabled", new Class<?>[0]));
    }

    public WifiConfiguration getWifiApConfiguration() {
        Object configuration = call("getWifiApConfiguration", new Class<?>[0]);
        return configuration instanceof WifiConfiguration ? (WifiConfiguration) configuration : new WifiConfiguration();
    }

    /** Turns the hotspot on with the configuration (Wi-Fi goes off first) or off; false if the system refused. */
    public boolean setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
        if (enabled) {
            wifiManager.setWifiEnabled(false);
        }
        return Boolean.TRUE.equals(call("setWifiApEnabled",
                new Class<?>[]{WifiConfiguration.class, boolean.class}, configuration, enabled));
    }
}
