/*
 * Plain holder for a web mode's URL and six flags, read and written through public fields.
 */
package com.teltetix.iezvu.mode;

public class ModeSettings {
    /**
     * The defaults are an empty URL with every flag false except enabled.
     */
    public ModeSettings() {
        url = "";
        wantsDisplay = false;
        showBrowser = false;
        secure = false;
        fullScreen = false;
        enabled = true;
        persistent = false;
    }

    /**
     * Callers pass arguments by position, so the order is url, wantsDisplay, showBrowser, secure,
     * fullScreen, enabled, persistent.
     */
    public ModeSettings(String url, boolean wantsDisplay, boolean showBrowser, boolean secure, boolean fullScreen, boolean enabled, boolean persistent) {
        this.url = url;
        this.wantsDisplay = wantsDisplay;
        this.showBrowser = showBrowser;
        this.secure = secure;
        this.fullScreen = fullScreen;
        this.enabled = enabled;
        this.persistent = persistent;
    }

    public boolean wantsDisplay;
    public boolean showBrowser;
    public boolean secure;
    public boolean fullScreen;
    public boolean enabled;
    public boolean persistent;
    public String url;
}
