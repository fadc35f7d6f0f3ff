/*
 * Registers the FCM token stored on this device with the notification API. A caller sets a context
 * and then executes the task. The base class posts the payload built here to the API base URL plus
 * "/v1/notification". The payload holds the token, time zone, country, OS release, package name,
 * Android ID and app version. The server's first reply line, or null, is logged when the task
 * finishes.
 */
package com.teltetix.iezvu.notification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.iezvu.cloudmessage.FcmUtility;
import com.teltetix.iezvu.debug.DebugInfo;
import app.common.DebugHistory;
import app.common.EzCastUrls;
import app.util.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmTokenSender extends AbstractJsonSender {
	private static final String TAG = "c";

	private Context context = null;
	/**
	 * There is no constructor taking a context, and getPayload calls methods on it directly, so
	 * this must be called before execute().
	 */
	public final void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	protected URI getEndpoint() {
		try {
			String apiBaseUrl = EzCastUrls.getApiBaseUrl(this.getContext());
			return new URI(apiBaseUrl + "/v1/notification");
        } catch (URISyntaxException e) {
			e.printStackTrace();
			// A null endpoint makes the base class stop without sending anything.
			return null;
		}
	}

	@Override
	protected JSONObject getPayload() {
		try{
			JSONObject payload = new JSONObject();    	
	    	// The token is read from storage at send time, not when the task is created.
	    	payload.put("regid", FcmUtility.getStoredToken(context));
	    	payload.put("regid_type", "fcm");
	    	payload.put("time_zone", TimeZone.getDefault().getID());
	    	payload.put("country", Locale.getDefault().getCountry());
	    	payload.put("app_os_type", "android");
	    	payload.put("app_os_version", Build.VERSION.RELEASE);
	    	payload.put("app_id", context.getPackageName());
			payload.put("device_id",
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			// A failed version lookup only drops app_version; the rest of the payload is still
			// returned and sent.
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				payload.put("app_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			DebugInfo debug1 = new DebugInfo(getTitle(), "json : " + payload.toString());
			DebugHistory.saveAndShow(getContext(), debug1, NotificationHelper.NotificationId.NOTIFICATION_TOKEN_INFO);
	    	return payload;
	     } catch (JSONException e){
	    	DebugInfo debug2 = new DebugInfo(getTitle() ,"JSONException" +  e.toString());
	    	DebugHistory.saveAndShow(getContext(), debug2, NotificationHelper.NotificationId.NOTIFICATION_TOKEN_INFO);
	    	e.printStackTrace();
	    	// A null payload makes the base class fail while building the request, so nothing is
	    	// posted and the result is null.
	    	return null;
	     }
	}

	@Override
	protected Context getContext() {
		return this.context;
	}
	
	@Override
    protected void onPostExecute(Object result) {
        // Concatenating with an empty string turns a null result into the text "null" instead of
        // throwing.
        Logger.log("FcmToken", "" + result);
        super.onPostExecute(result);
    }

	@Override
	protected String getTitle() {
		return "FcmToken";
	}

}
