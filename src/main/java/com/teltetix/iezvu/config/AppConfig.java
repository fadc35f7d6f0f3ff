package com.teltetix.iezvu.config;

/**
 * The flavor's fixed settings. As an interface it is what a flavor class (EzcastProConfig) fills in; its
 * static members answer for the flavor this app is built as.
 */
public interface AppConfig {

    String getAppName();

    String getSuffix();

    String getSeparator();

    String getTypeParameter();

    String getUpgradePath();

    String getAnalyticsId();

    String getAppInfoUrl();

    boolean isSplitScreenEnabled();

    boolean isAdvertisingEnabled();

    boolean isTutorialEnabled();

    boolean isCustomLauncherEnabled();

    boolean isDebugMenuEnabled();

    boolean isHostControlEnabled();

    boolean isLoginRequired();

    boolean isDisconnectAllEnabled();

    boolean isFirmwareUpdateEnabled();

    boolean isGuestModeEnabled();

    boolean isRatingPromptEnabled();

    boolean isShoppingPromptEnabled();

    boolean isCommentEnabled();

    boolean isEzChannelPromoEnabled();

    boolean isCloudSyncEnabled();

    boolean isAnalyticsEnabled();

    boolean isBetaFeaturesEnabled();

    /** The flavor of this build. */
    static AppConfig get() {
        return new EzcastProConfig();
    }

    /** Full-HD capture, 1080p accessory mirroring and the preferred-device helper (Pro build). */
    static boolean isGoogleLoginEnabled() {
        return true;
    }

    /** Picks the Pro theme icons. */
    static boolean isFacebookLoginEnabled() {
        return true;
    }

    /** The start-up screen opens the embedded announcement page. */
    static boolean isEmbeddedWebEnabled() {
        return true;
    }

    /** The key under which the device-info answer holds this build's value. */
    static String isLegacyMode() {
        return get().getAppName();
    }

    static String getWechatAppId() {
        return "wx0000000000000000";
    }

    static String getWechatAppSecret() {
        return "";
    }
}
