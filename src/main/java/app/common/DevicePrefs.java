/*
 * Reads two device settings from the default SharedPreferences. When they were never stored, it
 * falls back to the build's model name and to true. Nothing here writes them.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class DevicePrefs {

    public static String getDeviceName(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getString("com.teltetix.iezvu.device_name", Build.MODEL);
    }

    public static boolean isBookmarkSupported(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getBoolean("com.teltetix.iezvu.support_bookmark", true);
    }

}
