/*
 * Reads and writes one private SharedPreferences file, "ezcast pro preference", through static
 * helpers that any caller with a Context can use without starting the activity. Getters return
 * fixed fallbacks when a key has never been written: the device model for the host name, empty
 * text for the preferred device and the stage site, true for finding a Wi-Fi AP, and false for the
 * two switches. Writers quietly do nothing when the context is null and save each change with a
 * synchronous commit. Saving a stage site also blanks the mobile token in AccountStore. The
 * activity itself only hosts EzcastPrefsFragment as its full-screen content.
 */
package com.teltetix.iezvu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.AccountStore;

public class EzCastPreferenceActivity extends AppCompatActivity {

    /**
     * Falls back to Build.MODEL until saveHostName has stored a value under the same key.
     */
    public static String getHostName(Context context) {
        SharedPreferences setting = context.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        return setting.getString("share preference key, host name", Build.MODEL);
    }

    /**
     * This value, the SSID and the related SSID are always written together by savePreferDevice,
     * so the three getters read one consistent set.
     */
    public static String getPreferDeviceName(Context context) {
        SharedPreferences setting = context.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        return setting
                .getString("share preference key, prefer device name", "");
    }

    public static String getPreferDeviceSsid(Context context) {
        SharedPreferences setting = context.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        return setting
                .getString("share preference key, prefer device ssid", "");
    }

    /**
     * This key has no space after the comma, unlike the others, and savePreferDevice writes
     * exactly the same spelling; the two must stay identical or this getter will always return its
     * empty default.
     */
    public static String getSsidRelatedToPreferDevice(Context context) {
        SharedPreferences setting = context.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        return setting.getString(
                "share preference key,ssid related to prefer device", "");
    }

    /**
     * Defaults to true, so the AP search is on until something stores false under this key.
     */
    public static boolean shouldFindWifiAp(Context context) {
        SharedPreferences setting = context.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        return setting.getBoolean("should_find_wifi_ap", true);
    }

    /**
     * Returns empty text both when nothing was saved and when "production" was chosen, because
     * saveStageSite stores production as empty text.
     */
    public static String getStageSite(Context context) {
        SharedPreferences setting = context.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        return setting.getString("share preference key, stage site", "");
    }

    public static boolean isAutoAllow(Context context) {
        SharedPreferences setting = context.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        boolean isAutoAllow = setting.getBoolean("share preference key, auto allow", false);
        return isAutoAllow;
    }

    public static boolean isDoNotDisturb(Context context) {
        SharedPreferences setting = context.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        boolean isDoNotDisturb = setting.getBoolean("share preference key, do not disturb", false);
        return isDoNotDisturb;
    }

    /**
     * Writes all three keys in one editor and one commit, so a reader never sees a new device name
     * paired with an old SSID.
     */
    public static void savePreferDevice(String ssid, String deviceName,
                                        String ssidRelatedToPreferDevice, Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "ezcast pro preference", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("share preference key, prefer device ssid", ssid);
            editor.putString("share preference key, prefer device name",
                    deviceName);
            editor.putString(
                    "share preference key,ssid related to prefer device",
                    ssidRelatedToPreferDevice);
            // commit() writes synchronously on the calling thread and returns a success flag,
            // which is not checked here.
            editor.commit();
        }
    }

    public static void saveHostName(String hostname, Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "ezcast pro preference", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("share preference key, host name", hostname);
            editor.commit();
        }
    }

    public static void saveStageSite(String stageSite, Context context) {
        if (context != null) {
            // For example, saving "production" stores empty text, and "staging" is stored as
            // given.
            if ("production".equals(stageSite)) {
                stageSite = "";
            }
            // Runs on every call, even when the site is unchanged, and blanks the mobile token
            // before the new site is written.
            resetStageState(context);
            SharedPreferences preferences = context.getSharedPreferences(
                    "ezcast pro preference", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("share preference key, stage site", stageSite);
            editor.commit();
        }
    }

    private static void resetStageState(Context context) {
        AccountStore.setMobileToken(context, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        intent.getStringExtra("hostname");
        intent.getStringExtra("connected_ssid");
        this.getSharedPreferences(
                "ezcast pro preference", MODE_PRIVATE);
        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new EzcastPrefsFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
