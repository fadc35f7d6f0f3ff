/*
 * Collects debug values from several token and registration stores and keeps a debug history in
 * default shared preferences. showDebugMessage always saves the entry, then shows it as a toast or
 * a notification depending on the user's debug settings. Entry saves are synchronized on the
 * class, so the load, append and store of the history cannot interleave between threads.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.teltetix.androidaiurjsproxy.core.AiurJsProxy;
import app.util.AppInfo;
import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.ezdisplay.helper.PreferenceHelper;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.cloudmessage.FcmUtility;
import com.teltetix.iezvu.debug.DebugInfo;
import com.teltetix.iezvu.notification.RegistrationStore;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

public class DebugHistoryHelper {
    public static String getFcmToken(Context context){
        return FcmUtility.getStoredToken(context);
    }

    public static String getDeviceIdentifier(Context context){
        return RegistrationStore.getRegId(context);
    }

    public static String getAppInfo(Context context){
        return CredentialStore.getUgcToken(context);
    }

    public static String getEzChannelLoginInfo(Context context){

        return EZChannelLogin.getToken(context);
    }

    public static String getAiurJsToken(Context context){
        AiurJsProxy aiurJsProxy = new AiurJsProxy();
        return aiurJsProxy.toTokenString(aiurJsProxy.createToken(context, null));
    }

    public static String getHelperValue(Context context){
        return  AppInfo.getDeviceDescription(context);
    }

    public static String getOtherInfo(Context context){
        return CredentialStore.getMobileToken(context);
    }

    public static synchronized void saveDebugEntry(Context context, DebugInfo debugInfo)
    {
        Gson gson = new Gson();
        // Each entry goes into the array as a JSON string, not as a nested object, so the history
        // looks like ["{\"k\":1}"] and readers must parse each element again.
        String json = gson.toJson(debugInfo);

        String debugHistoryJsonString = loadDebugHistory(context);
        try {
            JSONArray jsonArray = null;
            // An empty string means no history yet; passing it to JSONArray would throw.
            if(debugHistoryJsonString.isEmpty()){
                jsonArray = new JSONArray();
            }
            else {
                jsonArray = new JSONArray(debugHistoryJsonString);
            }
            jsonArray.put(json);
            saveDebugHistory(context, jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static public synchronized void saveDebugHistory(Context applicationContext, String debugValueJsonString)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // The key has a leading space, and loadDebugHistory must use exactly the same key.
        preferences.edit().putString(" debug_history", debugValueJsonString).commit();
    }

    static public synchronized String loadDebugHistory(Context applicationContext)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return preferences.getString(" debug_history","");
    }

    static public void showDebugMessage(Context context, DebugInfo debugInfo, NotificationHelper.NotificationType type) {
        saveDebugEntry(context, debugInfo);
        if (PreferenceHelper.isToastDebugEnabled(context)) {
            // The toast uses the application context rather than the context passed in.
            Toast.makeText(Application.getAppContext(), debugInfo.toString(), Toast.LENGTH_SHORT).show();
        }
        if (PreferenceHelper.isNotificationDebugEnabled(context)) {
            NotificationHelper.showNotification(context, type, debugInfo);
        }
    }
}
