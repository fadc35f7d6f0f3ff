/*
 * Obtains the Firebase Instance ID token and caches it in the "fcm_preference" shared preferences
 * together with the app's version code. requestToken returns early when loadToken finds a valid
 * cached token. Otherwise it asks Firebase asynchronously and, on success, logs the token, records
 * it in the debug history and stores it. Every static getter reads through loadToken, which treats
 * a token saved under a different version code as absent, so an app update forces a new request.
 */
package com.teltetix.iezvu.cloudmessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import androidx.annotation.NonNull;

import com.teltetix.ezdisplay.helper.NotificationHelper;
import app.util.Logger;
import com.teltetix.iezvu.debug.DebugInfo;
import app.common.DebugHistory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FcmUtility {
    private Context context = null;

    public FcmUtility(Context context) {
        this.context = context;
    }

    /**
     * The token is written only when the listener fires later, so getters called right after this
     * return null until then.
     */
    public void requestToken() {
        String storedToken = loadToken(context);
        if (storedToken != null && !storedToken.isEmpty()) {
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    Logger.info("FCMService", token);
                    DebugInfo info = new DebugInfo("FCM", "token : " + token);
                    // The token is also saved to the debug history and shown under a fixed
                    // notification id, so a later token replaces the earlier one.
                    DebugHistory.saveAndShow(context, info, NotificationHelper.NotificationId.NOTIFICATION_TOKEN_INFO);
                    storeToken(context, token);
                } else {
                    Logger.error("FCMService", "getInstanceId failed" + task.getException());
                }
            }
        });
    }

    public static String getStoredToken(Context context) {
        return loadToken(context);
    }

    // The names the callers use: the stored token, and registration when none is stored.
    public static String getToken(Context context) {
        return loadToken(context);
    }

    public static String getRegistrationId(Context context) {
        return loadToken(context);
    }

    public static boolean isRegistrationNeeded(Context context) {
        // True only when no valid token is cached and Play services reports SUCCESS. Any other
        // status, such as missing, disabled or needing an update, yields false.
        return loadToken(context) == null && isPlayServicesAvailable(context);
    }

    public void register() {
        requestToken();
    }

    public static boolean isPlayServicesAvailable(Context context) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return (status == ConnectionResult.SUCCESS);
    }

    private void storeToken(Context context, String registrationId) {
        SharedPreferences prefs = getPreferences(context);
        // The version code saved beside the token is the value that loadToken later compares
        // against the running version.
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously on the thread that runs the completion listener, so the
        // token is persisted before onComplete returns.
        editor.commit();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail. If it does, the unchecked
            // exception reaches every caller, including the static getters.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static String loadToken(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // The empty-string default means a missing key and a stored empty token both come back as
        // null.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return null;
        }
        // A token stored by another app version is treated as missing.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return null;
        }
        return registrationId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("fcm_preference", Context.MODE_PRIVATE);
    }
}
