package app.common;

import android.net.wifi.ScanResult;

/** The security of a scanned network in the receiver's terms: "WPA2", "WPA", "WEP" or "OPEN". */
public class ScanResultUtils {
    public static String getSecurityType(ScanResult result) {
        String caps = result.capabilities == null ? "" : result.capabilities;
        if (caps.contains("WPA2") || caps.contains("RSN")) {
            return "WPA2";
        }
        if (caps.contains("WPA")) {
            return "WPA";
        }
        if (caps.contains("WEP")) {
            return "WEP";
        }
        return "OPEN";
    }
}
