package com.teltetix.iezvu.cloudmessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.teltetix.iezvu.notification.FcmTokenSender;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers with GCM and keeps the id in the "gcm_preference" store, keyed to the app version
 * code.
 */
public class GcmUtility {
  private GoogleCloudMessaging gcm;
  private Context context = null;

  public GcmUtility(Context context) {
    this.context = context;
  }

  /**
   * Registers only when no id is stored for the current version code. The preference check runs on
   * the calling thread.
   */
  public void registerIfNeeded() {
    String RegistrationId = getStoredRegistrationId(context);
    if (RegistrationId.isEmpty()) {
      registerInBackground();
    }
  }

  public static String getRegistrationId(Context context) {
    return getStoredRegistrationId(context);
  }

  /**
   * Any result other than SUCCESS returns false, and no resolution dialog is shown.
   */
  public static boolean isPlayServicesAvailable(Context context) {
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (result != ConnectionResult.SUCCESS) {

    } else {
      return true;
    }
    return false;
  }

  private void registerInBackground() {
    new AsyncTask<Void, Void, String>() {
      // Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order.
      boolean registered = false;

      @Override
      protected String doInBackground(Void... params) {
        String msg = "";
        try {

          // Created lazily and reused by later registrations from this instance.
          if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
          }
          // GCM sender ID
          String regid = gcm.register("YOUR_GCM_SENDER_ID");
          msg = "Device registered, registration ID=" + regid;

          // Persist the regID - no need to register again.
          storeRegistrationId(context, regid);
          // Set only after the id is stored, so a failed register skips the follow-up task.
          registered = true;
        } catch (IOException ex) {
          msg = "Error :" + ex.getMessage();
        }
        return msg;
      }

      @Override
      protected void onPostExecute(String msg) {
        // RegistrationTask runs only after a successful register. The flag is reset so it fires
        // once.
        if (registered) {
          registered = false;
          FcmTokenSender task = new FcmTokenSender();
          task.setContext(context);
          task.execute(new Void[]{});
        }
        super.onPostExecute(msg);
      }
    }.execute(null, null, null);
  }

  /**
   * Stores the registration ID and the app versionCode in the application's
   * {@code SharedPreferences}.
   * 
   * @param context application's context.
   * @param regId registration ID
   */
  private void storeRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = getGcmPreferences(context);
    int appVersion = getAppVersion(context);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", regId);
    editor.putInt("appVersion", appVersion);
    editor.commit();
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Not finding the app's own package is treated as fatal.
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * Gets the current registration ID for application on GCM service, if there is one.
   * 
   * @return registration ID, or empty string if there is no existing
   *         registration ID.
   */
  private static String getStoredRegistrationId(Context context) {
    final SharedPreferences prefs = getGcmPreferences(context);
    String registrationId = prefs.getString("registration_id", "");
    if (registrationId.isEmpty()) {
      return "";
    }
    // A registration ID stored by another app version is not reused.
    int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      return "";
    }
    return registrationId;
  }

  /**
   * @return Application's {@code SharedPreferences}.
   */
  private static SharedPreferences getGcmPreferences(Context context) {
    return context.getSharedPreferences("gcm_preference", Context.MODE_PRIVATE);
  }
}
