/*
 * Supplies fixed settings for the ezcastpro build through AppConfig: strings that name the app and
 * feed the upgrade, analytics and app-info lookups, plus boolean switches for individual features.
 * Every method returns a constant, so the object keeps no state and its getters can be called in
 * any order.
 */
package com.teltetix.iezvu.config;

public class EzcastProConfig implements AppConfig {

    @Override
    public String getAppName() {
        return "ezcastpro";
    }

    @Override
    public String getSuffix() {
        return "";
    }

    @Override
    public String getSeparator() {
        return "_";
    }

    /**
     * The returned fragment starts with '&', so it only fits after a query string that already has
     * at least one parameter.
     */
    @Override
    public String getTypeParameter() {
        return "&type=ezcastpro";
    }

    @Override
    public String getUpgradePath() {
        return "/upgrade/ezcastpro/appcast.conf";
    }

    @Override
    public String getAnalyticsId() {
        return "UA-00000000-0";
    }

    /**
     * The URL ends in "dongle=" with no value, so the caller must append the dongle identifier
     * before requesting it.
     */
    @Override
    public String getAppInfoUrl() {
        return "http://cloud.appinfo.example/appinfo_rx.php?type=ezcastpro&dongle=";
    }

    /**
     * These flags are fixed per build, so changing one changes behaviour for every ezcastpro
     * install.
     */
    @Override
    public boolean isSplitScreenEnabled() {
        return true;
    }

    @Override
    public boolean isAdvertisingEnabled() {
        return false;
    }

    @Override
    public boolean isTutorialEnabled() {
        return false;
    }

    @Override
    public boolean isCustomLauncherEnabled() {
        return false;
    }

    @Override
    public boolean isDebugMenuEnabled() {
        return false;
    }

    @Override
    public boolean isHostControlEnabled() {
        return true;
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public boolean isDisconnectAllEnabled() {
        return true;
    }

    @Override
    public boolean isFirmwareUpdateEnabled() {
        return true;
    }

    @Override
    public boolean isGuestModeEnabled() {
        return false;
    }

    @Override
    public boolean isRatingPromptEnabled() {
        return false;
    }

    @Override
    public boolean isShoppingPromptEnabled() {
        return false;
    }

    @Override
    public boolean isCommentEnabled() {
        return true;
    }

    @Override
    public boolean isEzChannelPromoEnabled() {
        return false;
    }

    @Override
    public boolean isCloudSyncEnabled() {
        return false;
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return true;
    }

    @Override
    public boolean isBetaFeaturesEnabled() {
        return false;
    }
}
