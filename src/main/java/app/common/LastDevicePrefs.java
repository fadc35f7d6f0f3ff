/*
 * Keeps the last used device name and its SSID together in a private SharedPreferences file.
 * Saving always writes both keys, and clearing saves two empty strings. Readers return an empty
 * string when nothing was saved.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

public class LastDevicePrefs {
    public static final String PREF_NAME = "ezcast last preference";
    public static final String PREF_SSID = "share preference key,ssid related to last device";
    public static final String PREF_DEVICE_NAME = "share preference key, last device";

    public static void clearLastDevice(Context context) {
        saveLastDevice("", "", context);
    }

    public static String getLastDeviceName(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(PREF_DEVICE_NAME, "");
    }

    public static String getLastDeviceSsid(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(PREF_SSID, "");
    }

    public static void saveLastDevice(String deviceName, String ssid, Context context) {
        // A null context turns the save into a silent no-op, and this also applies to
        // clearLastDevice.
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_DEVICE_NAME, deviceName);
        editor.putString(PREF_SSID, ssid);
        // commit writes both values before returning, which blocks the calling thread.
        editor.commit();
    }
}
