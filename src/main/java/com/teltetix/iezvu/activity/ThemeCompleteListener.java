/*
 * Called when ThemeManager finishes downloading a theme. It saves the JSON that started that
 * download through the callback owning the thread.
 */
package com.teltetix.iezvu.activity;

import com.teltetix.ezdisplay.theme.ThemeManager;

class ThemeCompleteListener implements ThemeManager.DownloadListener {
    final ThemeDownloadThread downloadThread;

    ThemeCompleteListener(ThemeDownloadThread downloadThread) {
        this.downloadThread = downloadThread;
    }

    @Override
    public void onDownloadsFinished() {
        downloadThread.themeCallback.saveThemeData(downloadThread.themeData);
    }
}
