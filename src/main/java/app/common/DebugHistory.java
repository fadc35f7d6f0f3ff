/*
 * Records DebugInfo objects as a JSON array of Gson strings in the default SharedPreferences, and
 * can show each new record as a toast or a notification depending on two AppStorage switches.
 * saveRecord reads the whole history, appends one entry and writes it back. The synchronized
 * methods share the class lock, so concurrent saves do not drop each other's entries. The
 * remaining getters collect identifiers from other stores for debug output.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.auth.AppStorage;
import app.js.JavaScriptHelper;

import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.cloudmessage.FcmUtility;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;
import com.google.gson.Gson;

import app.util.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;

import com.teltetix.iezvu.debug.DebugInfo;

public class DebugHistory {

    /**
     * Each record is added as a JSON string element, not a nested object, so readers must parse
     * each element again. On a JSONException, for example stored text that is not an array, the
     * record is dropped and the history is left unchanged.
     */
    public static synchronized void saveRecord(Context context, DebugInfo record) {
        String json = new Gson().toJson(record);
        String history = getHistory(context);
        try {
            JSONArray array;
            if (history.isEmpty()) {
                array = new JSONArray();
            } else {
                array = new JSONArray(history);
            }
            array.put(json);
            setHistory(context, array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static synchronized String getHistory(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(" debug_history", "");
    }

    public static synchronized void setHistory(Context context, String history) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the history is saved before the lock is released.
        preferences.edit().putString(" debug_history", history).commit();
    }

    /**
     * Selects a script with a null second argument and parses a version string out of it.
     */
    public static String getUniqueId(Context context) {
        JavaScriptHelper js = new JavaScriptHelper();
        String script = js.selectScript(context, null);
        return js.parseVersion(script);
    }

    public static String getAppVersion(Context context) {
        return AppInfo.getVersionName(context);
    }

    public static String getMobileToken(Context context) {
        return AccountStore.getMobileToken(context);
    }

    public static String getUgcToken(Context context) {
        return AccountStore.getUgcToken(context);
    }

    public static String getEzChannelId(Context context) {
        return EZChannelLogin.getToken(context);
    }

    public static String getFcmToken(Context context) {
        return FcmUtility.getStoredToken(context);
    }

    /**
     * Saves first, so the record is kept even when both display switches are off. The toast uses
     * the application instance, not the passed context.
     */
    public static void saveAndShow(Context context, DebugInfo debugInfo, NotificationHelper.NotificationId id) {
        saveRecord(context, debugInfo);

        if (AppStorage.isDebugToastEnabled(context))
            Toast.makeText(Application.getInstance(), debugInfo.toString(), Toast.LENGTH_SHORT).show();
        if (AppStorage.isDebugNotificationEnabled(context))
            NotificationHelper.showNotification(context, id, debugInfo);
    }
}
