/*
 * Tells the channel server when the app goes online or offline by sending an HTTP GET whose query
 * carries the login token, device identifiers, the push-notification token and the locale country.
 * Each notice runs on a new thread and returns at once. The reply is read to its end and dropped,
 * and every exception is caught and dropped, so callers never see an outcome. getServerUrl picks
 * the server base from the debug mode and the build variant.
 */
package com.teltetix.iezvu.url.event.ezchannel;

import android.content.Context;

import app.common.EzCastUrls;

import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.cloudmessage.FcmUtility;

import app.util.AppInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EZChannelNotifier {
	public enum ResultCode {
		dbError(0),
		noTokenOrExpired(-1),
		notOnlineOrOff(-2),
		noAppUUID(-3),
		noAppOS(-4),
		unknown(1);
		ResultCode(int code) {
		}
	}

	/**
	 * The query is appended straight after the URL, so the URL must already end with "?", as both
	 * notify methods ensure.
	 */
	private void sendRequestAsync(final Context context, final String url, final String token) {
		new Thread() {
			@Override
			public void run() {
				final ResultCode resultCode = ResultCode.unknown;

                // A new client is built for each request. The finally block shuts down its
                // connection manager after both success and failure.
                HttpClient httpClient = new DefaultHttpClient();
				BufferedReader in = null;
				try {
					HttpGet get = new HttpGet(url + buildQuery(context, token));
					HttpResponse response = httpClient.execute(get);
					in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					// The response body is read to its end but not used.
					while (in.readLine() != null) {
					}
				} catch (Exception e) {
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

    /**
     * Picks one of three bases. In debug mode the variant "debugVersion" gives the dev host and
     * any other variant gives the alpha host. Outside debug mode the production host is used.
     */
    public static String getServerUrl(Context context) {
        String server_url;
        if (EzCastUrls.isDebugMode(context)) {
            if (BuildVariant.getVariant(context).equals("debugVersion")) {
                server_url = "https://dev-channel.vendor.example";
            } else {
                server_url = "https://alpha-channel.vendor.example";
            }
        } else {
            server_url = "https://channel.vendor.example";
        }
        return server_url;
    }

	private String buildQuery(Context context, String token) {
		// The list starts with capacity 1 and grows as the seven pairs are added.
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("app_uuid", AppInfo.getAppUuid(context)));
		params.add(new BasicNameValuePair("app_os_type", "android"));
		params.add(new BasicNameValuePair("app_mac_address", AppInfo.getMacAddress(context)));
		params.add(new BasicNameValuePair("notification_app_id", context.getPackageName()));
		params.add(new BasicNameValuePair("notification_token", FcmUtility.getToken(context)));
		// Locale.getCountry gives only the country code, such as "US", and gives an empty string
		// when the default locale has no country.
		params.add(new BasicNameValuePair("app_locale", Locale.getDefault().getCountry()));

		// Each name and value is encoded as UTF-8 and joined with "&", giving a string such as
		// "token=abc&app_uuid=...".
		return URLEncodedUtils.format(params, "utf-8");
	}

	public void notifyOnline(Context context, String token) {
		// The path ends in "?" so that buildQuery's output can be appended directly.
		sendRequestAsync(context, getServerUrl(context) + "/ez/notification/app/online?", token);
	}

	public void notifyOffline(Context context, String token) {
		sendRequestAsync(context, getServerUrl(context) + "/ez/notification/app/offline?", token);
	}
}
