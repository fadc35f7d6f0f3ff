package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import com.teltetix.iezvu.config.AppConfig;

import java.util.UUID;

/**
 * Facts about this app and the phone it runs on: version, ids, the phone's Wi-Fi MAC address as the receiver
 * reported it, and the screen.
 */
public class AppInfo {

    private static final String PREFS = "app_info";
    private static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getAppType(Context context) {
        return context.getPackageName();
    }

    /** What keys of this app start with in data shared by several apps. */
    public static String getPrefix(Context context) {
        return AppConfig.get().getAppName() + "_";
    }

    /** A random id made on first use and kept. */
    public static synchronized String getAppUuid(Context context) {
        String uuid = prefs(context).getString("app_uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs(context).edit().putString("app_uuid", uuid).apply();
        }
        return uuid;
    }

    /** The MAC address Android gives for Wi-Fi (hidden as 02:00:00:00:00:00 on newer systems). */
    public static String getDeviceMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        String mac = info != null ? info.getMacAddress() : null;
        return mac != null ? mac : UNKNOWN_MAC;
    }

    public static void saveMacAddress(Context context, String mac) {
        prefs(context).edit().putString("mac_address", mac == null ? "" : mac.trim()).apply();
    }

    public static String getMacAddress(Context context, String defaultValue) {
        String mac = prefs(context).getString("mac_address", "");
        return mac.isEmpty() ? defaultValue : mac;
    }

    /** The address the receiver saw (saveMacAddress), else the one Android gives. */
    public static String getMacAddress(Context context) {
        return getMacAddress(context, getDeviceMacAddress(context));
    }

    public static String getStoredMacAddress(Context context) {
        return getMacAddress(context);
    }

    /** The phone's id in cloud URLs (their "aa" parameter): its MAC address, as getMacAddress gives it. */
    public static String getDeviceId(Context context) {
        return getMacAddress(context);
    }

    /** Maker, model and Android version of the phone, for debug reports. */
    public static String getDeviceDescription(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + ")";
    }

    public static void getScreenSize(Context context, Point size) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(size);
    }

    public static boolean isLargeScreen(Context context) {
        int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTablet(Context context) {
        return isLargeScreen(context);
    }

    /** Floating windows stay where the user put them when the screen turns (a setting, off by default). */
    public static boolean shouldKeepPosition(Context context) {
        return prefs(context).getBoolean("keep_window_position", false);
    }
}
