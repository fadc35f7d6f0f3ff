/*
 * Reads device settings from default shared preferences. Bookmark support defaults to true, and
 * the device name falls back to Build.MODEL when unset.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

public class DevicePrefs {
    public static boolean isBookmarkSupported(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.teltetix.iezvu.support_bookmark", true);
    }

    public static String getDeviceName(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("com.teltetix.iezvu.device_name", Build.MODEL);
    }
}
