/*
 * Answers the build's switches through static methods that need no setup or instance. Most return
 * fixed literals; the ones tied to the flavor (family, flags, response key, separator, tracking
 * IDs, ads, host-control role) read a single EzcastProConfig made when the class loads.
 * getWechatAppId goes through AppConfig's static method instead, and DeviceFlags forwards its EZ
 * Screen switch and page path here.
 */
package com.teltetix.iezvu.config;

/**
 * Build switches of the shipping Pro build (R package com.teltetix.ezcastpro). Every value is a constant;
 * where a switch picks between two versions of a screen, the version the code starts by default is kept.
 */
public class FeatureFlags {

    /**
     * Made once here; AppConfig.get() builds a new EzcastProConfig on every call, so this field
     * avoids one object per lookup.
     */
    private static final AppConfig CONFIG = new EzcastProConfig();

    // editions and builds
    public static boolean isPro() { return true; }
    public static boolean isProEdition() { return true; }
    public static boolean isEzcastBuild() { return true; }
    public static boolean isAlternateEdition() { return false; }
    public static boolean isDarkTheme() { return false; }
    public static boolean isV2Api() { return true; }
    /**
     * Returns the flavor's app name, the same value as getResponseKey and AppConfig.isLegacyMode,
     * so all three change together.
     */
    public static String getFamily() { return CONFIG.getAppName(); }
    public static String getVendor() { return ""; }
    public static String getFlags() { return CONFIG.getTypeParameter(); }
    public static String getResponseKey() { return CONFIG.getAppName(); }
    public static String getSeparator() { return CONFIG.getSeparator(); }
    /**
     * DeviceFlags.getAppPagePath returns this path unchanged.
     */
    public static String getPagePath() { return "/webdefault.php"; }
    public static String getDefaultProjectorName() { return ""; }
    /**
     * This and getTrackerConfig both return the flavor's analytics ID; Application passes
     * getTrackerConfig to TrackerFactory.create at start-up.
     */
    public static String getProductionTrackingId() { return CONFIG.getAnalyticsId(); }
    public static String getTrackerConfig() { return CONFIG.getAnalyticsId(); }
    public static String getWechatAppId() { return AppConfig.getWechatAppId(); }

    // screens: the default versions stay
    public static boolean isActivity3Enabled() { return false; }

    // features of this build
    public static boolean isAccountEnabled() { return true; }
    public static boolean isSsoEnabled() { return true; }
    public static boolean isTokenAppendEnabled() { return true; }
    /**
     * Unlike the literal switches around it, this follows the flavor's advertising setting.
     */
    public static boolean isAdEnabled() { return CONFIG.isAdvertisingEnabled(); }
    public static boolean isAnnouncementEnabled() { return true; }
    public static boolean isConnectGuideEnabled() { return true; }
    public static boolean isGuideEnabled() { return true; }
    public static boolean isFeatureEnabled() { return true; }
    public static boolean isDirectSsidEnabled() { return true; }
    public static boolean isRememberDeviceEnabled() { return true; }
    public static boolean isPreferDeviceEnabled() { return true; }
    /**
     * Role support is decided by the flavor's host-control switch, not a literal.
     */
    public static boolean isRoleSupported() { return CONFIG.isHostControlEnabled(); }
    public static boolean isEzChannelEnabled() { return true; }
    public static boolean isEzChannelStoreEnabled() { return true; }
    /**
     * DeviceFlags.isEzScreenEnabled returns this value.
     */
    public static boolean isEzScreenEnabled() { return true; }
    public static boolean isEzScreenSupported() { return true; }
    public static boolean isInternetAvailable() { return true; }
    public static boolean isMiracodeEnabled() { return true; }
    public static boolean isOfflineEnabled() { return true; }
    public static boolean isWireEnabled() { return true; }
    public static boolean isHexSuffixEnabled() { return true; }
    public static boolean shouldShowPasswordError() { return false; }
    public static boolean isHighBitrateEnabled() { return true; }
    public static boolean isFullHdEnabled() { return true; }
    public static boolean isSketchEnabled() { return true; }
    public static boolean isZoomDisabled() { return false; }
    public static boolean isShortSlideDisabled() { return false; }
}
