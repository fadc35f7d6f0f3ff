package com.teltetix.iezvu.config;

/**
 * Which receiver kinds and device features this build offers (Pro build: all of them), and the paths it asks
 * the cloud for. Constants.
 */
public class DeviceFlags {

    public static boolean isDemoEnabled() { return true; }
    public static boolean isEzScreenEnabled() { return FeatureFlags.isEzScreenEnabled(); }
    public static boolean isChromecastEnabled() { return true; }
    public static boolean isAirPlayEnabled() { return true; }
    public static boolean isDlnaEnabled() { return true; }
    public static boolean isWifiApEnabled() { return true; }

    public static String getTypeParameter() { return AppConfig.get().getTypeParameter(); }
    public static String getAppPagePath() { return FeatureFlags.getPagePath(); }

    /** The app-service list of the cloud; already holds its query string. */
    public static String getServiceUrl() { return "http://cloud.vendorsite.example/appservice_rx.php?os=android"; }
}
