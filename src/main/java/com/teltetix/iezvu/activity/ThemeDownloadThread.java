/*
 * Runs the theme download on its own thread. ThemeManager fetches the theme described by themeData
 * from the connected device's base URL, and ThemeCompleteListener saves the JSON when the
 * downloads finish.
 */
package com.teltetix.iezvu.activity;

import com.teltetix.ezdisplay.theme.ThemeManager;

import app.common.EzCastUrls;

class ThemeDownloadThread extends Thread {
    final ThemeDataCallback themeCallback;
    final String themeData;

    ThemeDownloadThread(ThemeDataCallback themeCallback, String themeData) {
        super();
        this.themeCallback = themeCallback;
        this.themeData = themeData;
    }

    @Override
    public void run() {
        super.run();
        ThemeManager themeManager = new ThemeManager(themeCallback.activity);
        String baseUrl = EzCastUrls.getDeviceBaseUrl(themeCallback.activity.deviceInfo);
        themeManager.downloadTheme(themeData, baseUrl, new ThemeCompleteListener(this));
    }
}
