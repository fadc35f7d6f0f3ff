/*
 * Static helpers that turn a decoded QR parameter map into Wi-Fi connection values and read the
 * device's own Wi-Fi state. The SSID and password getters read the keys "softap_ssid" and "P" from
 * the map that QrPayloadParser builds, and the password is decrypted through
 * QrPayloadParser.decryptPayload. findNetworkId and getCurrentSsid work with the SSIDs that the
 * system reports, so the quoted forms are the ones to compare against them.
 */
package com.teltetix.amlib.qrconnect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

public class QrConnectUtils {
    /**
     * Returns the networkId of the first saved configuration whose SSID equals ssid exactly, or -1
     * when nothing matches or the list is null; pass the quoted form, for example from
     * getSsidQuoted.
     */
    public static int findNetworkId(Context context, String ssid) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        java.util.List<WifiConfiguration> configurations = manager.getConfiguredNetworks();
        if (configurations == null) {
            return -1;
        }
        for (WifiConfiguration configuration : configurations) {
            if (configuration.SSID.equals(ssid)) {
                return configuration.networkId;
            }
        }
        return -1;
    }

    public static String getSsidQuoted(Map<String, String> params) {
        // A missing key gives the quoted text "null", because String.format prints null as null.
        return String.format("\"%s\"", params.get("softap_ssid"));
    }

    public static String getVendor(Map<String, String> params) {
        return params.get("vendor");
    }

    public static String getSsid(Map<String, String> params) {
        // Strips every double quote, including any inside the name itself, so a quoted a"b becomes
        // ab.
        return getSsidQuoted(params).replaceAll("\"", "");
    }

    public static String getPasswordQuoted(Map<String, String> params) {
        // When decryption fails, decryptPayload returns null, so the result is the quoted text
        // "null" rather than null.
        return String.format("\"%s\"", QrPayloadParser.decryptPayload(params.get("P")));
    }

    public static String getCurrentSsid(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns the SSID as WifiInfo reports it only while Wi-Fi is connected and the name is
        // non-empty; otherwise it falls through to null.
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                return connectionInfo.getSSID();
            }
        }
        return null;
    }

    public static File getCachedImageFile(Context context) {
        // The file name is fixed, so every call points at the same single cached image, and a new
        // write replaces the old one.
        return new File(context.getCacheDir(), "deviceImg.png");
    }
}
