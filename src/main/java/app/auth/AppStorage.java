/*
 * Static readers and writers over the app's default SharedPreferences. Each getter falls back to a
 * fixed default when its key is unset. Several methods are alternate names that delegate to the
 * same key. Writes use apply(), so they return at once and reach disk later. The
 * overlay-permission check and the system screen that grants it also live here.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The app's own settings and remembered values, in the default preferences (the settings screens write the
 * "preference_..." and "key_..." keys read here).
 */
public class AppStorage {

    /**
     * Every accessor goes through this, so all keys share the one default preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean flag(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    private static void setFlag(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Numbers are kept as strings, as text preference screens write them, and parsed here. Blank
     * or non-numeric text, or a key stored with another type, returns def. For example, " 25 "
     * gives 25 and "abc" gives def.
     */
    private static int number(Context context, String key, int def) {
        try {
            return Integer.parseInt(prefs(context).getString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException | ClassCastException e) {
            return def;
        }
    }

    // notifications and debug output
    public static boolean isNotifyEnabled(Context context) { return flag(context, "key_notification", true); }
    /**
     * Alias of isNotifyEnabled; notifications default to on.
     */
    public static boolean isNotificationEnabled(Context context) { return isNotifyEnabled(context); }
    /**
     * A second alias of the same "key_notification" flag.
     */
    public static boolean isAvailable(Context context) { return isNotifyEnabled(context); }
    /**
     * The debug flags below all default to off.
     */
    public static boolean isDebugToastEnabled(Context context) { return flag(context, "preference_debug_toast", false); }
    public static boolean isDebugNotificationEnabled(Context context) { return flag(context, "preference_debug_notification", false); }
    public static boolean isDebugInfoEnabled(Context context) { return flag(context, "preference_more_debug_info", false); }

    // pop-ups, ads, privacy
    public static boolean shouldShowPopUp(Context context) { return !flag(context, "popup_shown", false); }
    /**
     * Once set, shouldShowPopUp stays false until the preferences are cleared.
     */
    public static void markPopUpShown(Context context) { setFlag(context, "popup_shown", true); }
    public static boolean isAdAllowed(Context context) { return flag(context, "preference_ad_allowed", true); }
    /**
     * The dialog shows while "privacy_agreed" is unset or false.
     */
    public static boolean shouldShowPrivacyDialog(Context context) { return !flag(context, "privacy_agreed", false); }
    /**
     * Passing false brings the privacy dialog back on the next check.
     */
    public static void setPrivacyAgreed(Context context, boolean agreed) { setFlag(context, "privacy_agreed", agreed); }
    /**
     * Stores only the time of agreement; "privacy_agreed" itself is left unchanged.
     */
    public static void onPrivacyAgreed(Context context) { prefs(context).edit().putLong("privacy_agreed_time", System.currentTimeMillis()).apply(); }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 the check short-circuits to true, so Settings.canDrawOverlays, which exists
        // only from API 23, is never called there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void requestOverlay(Context context) {
        // The "package:" URI opens this app's own entry in the overlay settings.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-Activity context start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // times
    /** Keeps the first launch; later launches only update the last one. */
    public static void saveLaunchTime(Context context, long time) {
        // Both times go into one editor so they are applied together.
        SharedPreferences.Editor e = prefs(context).edit().putLong("last_launch_time", time);
        // first_launch_time is written only while it reads 0: launches at 100 then 200 leave
        // first=100 and last=200.
        if (getFirstLaunchTime(context) == 0) e.putLong("first_launch_time", time);
        e.apply();
    }
    public static long getFirstLaunchTime(Context context) { return prefs(context).getLong("first_launch_time", 0); }
    public static void saveEzChannelTime(Context context, long time) { prefs(context).edit().putLong("ezchannel_time", time).apply(); }

    // values kept for pages and lists
    public static String getAppValues(Context context) { return prefs(context).getString("app_values", ""); }
    /**
     * Stored as given; the getters above return "" when nothing is stored.
     */
    public static void saveAppValues(Context context, String values) { prefs(context).edit().putString("app_values", values).apply(); }
    public static String getIpCamList(Context context) { return prefs(context).getString("ipcam_list", ""); }
    public static void setIpCamList(Context context, String list) { prefs(context).edit().putString("ipcam_list", list).apply(); }
    public static String getCachedUpdateJsUrl(Context context) { return prefs(context).getString("cached_update_js_url", ""); }

    // Bluetooth audio while mirroring
    public static boolean isAudioEnabled(Context context) { return flag(context, "bt_audio_enabled", false); }
    /**
     * Alias of isAudioEnabled; defaults to off.
     */
    public static boolean isBtAudioEnabled(Context context) { return isAudioEnabled(context); }
    public static void setAudioEnabled(Context context, boolean enabled) { setFlag(context, "bt_audio_enabled", enabled); }

    // mirroring quality (developer settings)
    public static boolean isCustomEncodingEnabled(Context context) { return flag(context, "preference_custom_encoding", false); }
    /**
     * Alias of isCustomEncodingEnabled.
     */
    public static boolean isCustomMirrorQuality(Context context) { return isCustomEncodingEnabled(context); }
    /**
     * 4000000 when unset or unparsable.
     */
    public static int getCustomBitrate(Context context) { return number(context, "preference_custom_bitrate", 4000000); }
    /**
     * Returns the stored bitrate whether or not custom encoding is enabled.
     */
    public static int getMirrorBitRate(Context context) { return getCustomBitrate(context); }
    /**
     * 30 when unset or unparsable.
     */
    public static int getCustomFrameRate(Context context) { return number(context, "preference_custom_fps", 30); }
    /**
     * Alias of getCustomFrameRate, likewise independent of the custom-encoding flag.
     */
    public static int getMirrorFrameRate(Context context) { return getCustomFrameRate(context); }
    /**
     * Both flags below default to off.
     */
    public static boolean isFullResolutionEnabled(Context context) { return flag(context, "preference_full_resolution", false); }
    public static boolean isDumpH264Enabled(Context context) { return flag(context, "preference_dump_h264", false); }
}
