/*
 * Receives the theme JSON fetched over HTTP and decides whether to download new theme files or
 * just store the JSON. It compares the md5 field of the stored config with the md5 in the
 * response. A different value, or no stored config, starts a ThemeDownloadThread, which saves the
 * JSON once ThemeManager reports completion. An equal value saves the JSON at once.
 */
package com.teltetix.iezvu.activity;

import android.content.ContentResolver;
import android.content.ContentValues;

import app.control.HttpTask;

import app.theme.ThemeContract;

import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ThemeDataCallback implements HttpTask.HttpTaskCallback {
    final IEzVuActivity activity;

    ThemeDataCallback(IEzVuActivity activity) {
        this.activity = activity;
    }

    private void downloadTheme(String data) {
        // The toast goes to the UI thread, while the download runs on its own thread.
        activity.runOnUiThread(new ThemeToastRunnable(this));
        ThemeDownloadThread downloadThread = new ThemeDownloadThread(this, data);
        downloadThread.start();
    }

    /**
     * If a config is already stored, the row for the fixed device name is updated; otherwise a new
     * row is inserted. This is the same stored-config check that onSuccess uses.
     */
    final void saveThemeData(String data) {
        ContentResolver cr = activity.getContentResolver();
        ContentValues cv = new ContentValues();
        if (activity.hostManager.getConfigJson() != null) {
            cv.put("theme_data", data);
            String arg = "EZCast";
            cr.update(ThemeContract.THEME_TABLE_URI, cv, "device_name=?", new String[]{arg});
        } else {
            cv.put("theme_data", data);
            cr.insert(ThemeContract.THEME_TABLE_URI, cv);
        }
    }

    @Override
    public void onFailure() {
        Logger.log(IEzVuActivity.TAG, "get data fail");
    }

    @Override
    public void onSuccess(String response) {
        Logger.log(IEzVuActivity.TAG, "get data successfully" + response);
        String themeJsonData = activity.hostManager.getConfigJson();
        if (themeJsonData == null) {
            this.downloadTheme(response);
        } else {
            try {
                String oldMd5 = new JSONObject(themeJsonData).getString("md5");
                String newMd5 = new JSONObject(response).getString("md5");
                if (!oldMd5.equals(newMd5)) {
                    this.downloadTheme(response);
                } else {
                    this.saveThemeData(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
