package com.teltetix.iezvu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.iezvu.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.flavor.FlavorConfig;

/**
 * What differs between builds and variants of the app, and the small stores they keep: values under a key
 * (the last argument names the owner or item the value belongs to), usage counts, the version, the region and
 * the Wi-Fi in use, and which receivers this build looks for.
 */
public class BuildVariant {

    private static final String PREFS = "build_variant";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(String key, String owner) {
        return owner == null || owner.isEmpty() ? key : key + "|" + owner;
    }

    // values kept under a key
    public static String getString(Context context, String key, String owner) {
        return prefs(context).getString(key(key, owner), "");
    }

    public static void putString(Context context, String value, String key, String owner) {
        prefs(context).edit().putString(key(key, owner), value).apply();
    }

    public static String loadString(Context context, String key, String owner) {
        return getString(context, key, owner);
    }

    public static void saveString(Context context, String value, String key, String owner) {
        putString(context, value, key, owner);
    }

    /** Counts one more use of item under key (same as incrementCount). */
    public static void saveString(Context context, String key, String item) {
        incrementCount(context, key, item);
    }

    public static String getPreferenceString(Context context, String key, String owner) {
        return getString(context, key, owner);
    }

    public static void putPreferenceString(Context context, String value, String key, String owner) {
        putString(context, value, key, owner);
    }

    public static void storeValue(Context context, String value, String key, String owner) {
        putString(context, value, key, owner);
    }

    public static int loadInt(Context context, String key, String owner) {
        return prefs(context).getInt(key(key, owner), 0);
    }

    public static void saveInt(Context context, int value, String key, String owner) {
        prefs(context).edit().putInt(key(key, owner), value).apply();
    }

    public static Long loadLong(Context context, String key, String owner) {
        return prefs(context).getLong(key(key, owner), 0L);
    }

    public static void saveLong(Context context, long value, String key, String owner) {
        prefs(context).edit().putLong(key(key, owner), value).apply();
    }

    public static void incrementCount(Context context, String key, String item) {
        saveInt(context, loadInt(context, key, item) + 1, key, item);
    }

    public static void putUsageCount(Context context, String key, String item) {
        incrementCount(context, key, item);
    }

    // version
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The version of the running app, for comparing with an update's. */
    public static String loadValue(Context context) {
        return getVersionName(context);
    }

    public static boolean isVersionEqual(String a, String b) {
        return a != null && b != null && compareVersions(a, b) == 0;
    }

    /** True when candidate is a later dotted version than current (e.g. 2.10.1 after 2.9). */
    public static boolean isNewerVersion(String candidate, String current) {
        return candidate != null && current != null && compareVersions(candidate, current) > 0;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("[^0-9]+"), y = b.trim().split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    /** "debugVersion" for a debuggable build, else "releaseVersion". */
    public static String getVariant(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debugVersion" : "releaseVersion";
    }

    /** The product this build is (its target name). */
    public static String getTargetType(Context context) {
        return AppConfig.get().getAppName();
    }

    /** Builds whose Google-services prompt is answered in advance; not this one. */
    public static boolean isSuppressedBuild() {
        return false;
    }

    // region and network
    /** The SIM's country (upper case), or null when the phone has none. */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        return iso == null || iso.isEmpty() ? null : iso.toUpperCase();
    }

    /** A region chosen in the app instead of the phone's, or null. */
    public static String getRegionOverride(Context context) {
        String region = getString(context, "region_override", "");
        return region.isEmpty() ? null : region;
    }

    /** The SSID of the Wi-Fi in use, as Android gives it (may be quoted), or "" with none. */
    public static String getWifiSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        return info != null && info.getSSID() != null ? info.getSSID() : "";
    }

    public static String getCurrentSsid(Context context) {
        return getWifiSsid(context);
    }

    /** A receiver's "webroot" parameter as a base URL ending with "/". */
    public static String getWebRootUrl(String webroot) {
        return webroot.endsWith("/") ? webroot : webroot + "/";
    }

    public static String toWebRoot(String webroot) {
        return getWebRootUrl(webroot);
    }

    // receivers
    private static String type(DeviceInfo deviceInfo) {
        return deviceInfo == null ? null : deviceInfo.getParameter("type");
    }

    /** A receiver of one of the products this app knows (its type names a flavor). */
    public static boolean isKnownDevice(DeviceInfo deviceInfo) {
        String type = type(deviceInfo);
        return type != null && FlavorConfig.KEY_TO_TARGET.containsKey(type);
    }

    /** Reached over the LAN, not over the USB cable. */
    public static boolean isNetworkDevice(DeviceInfo deviceInfo) {
        return !FlavorConfig.KEY_WIRE.equals(type(deviceInfo));
    }

    /** The receiver at the other end of the USB cable is the one looked for, whatever its name. */
    public static boolean isAlwaysMatched(DeviceInfo deviceInfo) {
        return FlavorConfig.KEY_WIRE.equals(type(deviceInfo));
    }

    /** Searches for the last receiver look only at this maker's receivers. */
    public static boolean isExcludedFromSearch(DeviceInfo deviceInfo) {
        return !(deviceInfo instanceof PigeonDeviceInfo);
    }

    public static boolean isExcludedFromPreferSearch(DeviceInfo deviceInfo) {
        return isExcludedFromSearch(deviceInfo);
    }

    /** A receiver that asks for a passcode. */
    public static boolean isSupportedDevice(DeviceInfo deviceInfo) {
        String passcode = deviceInfo == null ? null : deviceInfo.getParameter("passcode");
        return passcode != null && !passcode.isEmpty();
    }

    // messages and images
    /** Shows the text of the string resource named by key ("a.b" for a_b), or the key itself. */
    public static void showMessage(Context context, String title, String key, String fallback) {
        int id = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
        String text = id != 0 ? context.getString(id) : (fallback == null || fallback.isEmpty() ? key : fallback);
        Toast.makeText(context, title == null || title.isEmpty() ? text : title + "\n" + text, Toast.LENGTH_LONG).show();
    }

    /** Downloads the receiver's instruction image (a relative URL is taken from the webroot). */
    public static byte[] fetchInstructionImage(URL imageUrl, String webRoot) throws IOException {
        URL url = webRoot != null && !webRoot.isEmpty() && imageUrl.getHost().isEmpty() && !"file".equals(imageUrl.getProtocol()) ? new URL(new URL(getWebRootUrl(webRoot)), imageUrl.getPath()) : imageUrl;
        try (InputStream in = url.openStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Checks that the downloaded bytes are a picture. */
    public static void extractImage(byte[] image) throws IOException {
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length, o);
        if (o.outWidth <= 0) throw new IOException("not an image");
    }
}
