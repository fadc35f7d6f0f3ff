/*
 * Shows a long toast saying the theme changes after download. ThemeDataCallback posts it to the UI
 * thread before starting the download thread.
 */
package com.teltetix.iezvu.activity;

import android.widget.Toast;

class ThemeToastRunnable implements Runnable {
    final ThemeDataCallback themeCallback;

    ThemeToastRunnable(ThemeDataCallback themeCallback) {
        this.themeCallback = themeCallback;
    }

    @Override
    public void run() {
        String message = "Theme will change after downloaded.";
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(themeCallback.activity, message, duration).show();
    }
}
