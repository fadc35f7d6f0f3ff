/*
 * Registers a QQ push registration id, given to the constructor, with the notification API. The
 * base class posts the payload built here to the API base URL plus "/v1/notification". Next to the
 * id it sends the time zone, country, full locale, OS release, package name, Android ID and app
 * version. The type field is "qq", which sets it apart from the FCM sender posting to the same
 * path. The first reply line, or null, is logged when the task finishes.
 */
package com.teltetix.iezvu.notification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.teltetix.ezdisplay.helper.NotificationHelper;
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

public class QqTokenSender extends AbstractJsonSender {
	private String registrationId = null;
	private Context context = null;
	
	/**
	 * Both values are fixed for the task's life; every override reads them when the task runs.
	 */
	public QqTokenSender(Context con, String rId) {
		context = con;
		registrationId = rId;
	}
	
	@Override
	protected URI getEndpoint() {
		try {
			String apiBaseUrl = EzCastUrls.getApiBaseUrl(this.getContext());
			return new URI(apiBaseUrl + "/v1/notification");
        } catch (URISyntaxException e) {
			e.printStackTrace();
			// Returning null makes the base class skip the request entirely.
			return null;
		}
	}

	@Override
	protected JSONObject getPayload() {
		try{
			JSONObject payload = new JSONObject();    	
	    	payload.put("regid", registrationId);
	    	payload.put("regid_type", "qq");
	    	payload.put("app_os_type", "android");
	    	payload.put("time_zone", TimeZone.getDefault().getID());
	    	payload.put("country", Locale.getDefault().getCountry());
	    	// Full locale text, for example "en_US", while country holds only its country part,
	    	// "US".
	    	payload.put("language", Locale.getDefault().toString());
	    	payload.put("app_os_version", Build.VERSION.RELEASE);
	    	payload.put("app_id", context.getPackageName());
			payload.put("device_id",
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			// If the package lookup fails, app_version is left out but the payload is still sent.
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
	    	DebugInfo debug = new DebugInfo(getTitle() ,"JSONException" +  e.toString());
	    	DebugHistory.saveAndShow(getContext(), debug, NotificationHelper.NotificationId.NOTIFICATION_TOKEN_INFO);
	    	e.printStackTrace();
	    	// A null payload makes the base class throw while building the request, so the task
	    	// ends with a null result.
	    	return null;
	     }
	}

	@Override
	protected Context getContext() {
		return this.context;
	}
	
	@Override
    protected void onPostExecute(Object result) {
        // Converting through an empty string logs a null result as "null".
        Logger.log("XgQQToken", "" + result);
        super.onPostExecute(result);
    }

	@Override
	protected String getTitle() {
		return "XgQQToken";
	}

}
