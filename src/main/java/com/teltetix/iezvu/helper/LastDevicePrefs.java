/*
 * Remembers the last device name and its related SSID in a private preferences file. Saving writes
 * both values together with a synchronous commit, and each getter returns an empty string when
 * nothing has been saved.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class LastDevicePrefs {

    public static void saveLastDevice(String deviceName, String ssid, Context context) {
        // A null context makes the save a silent no-op, while the getters do not check for null.
        if(context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("ezcast last preference", Context.MODE_PRIVATE).edit();
            editor.putString("share preference key, last device", deviceName);
            editor.putString("share preference key,ssid related to last device", ssid);
            editor.commit();
        }
    }

    public static String getLastSsid(Context context){
        return context.getSharedPreferences("ezcast last preference", Context.MODE_PRIVATE)
                .getString("share preference key,ssid related to last device","");
    }

    public static String getLastDeviceName(Context context){
        return context.getSharedPreferences("ezcast last preference", Context.MODE_PRIVATE)
                .getString("share preference key, last device","");
    }

}
