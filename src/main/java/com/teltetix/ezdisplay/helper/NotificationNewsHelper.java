/*
 * Calls the message and pairing endpoints using a per-device token kept in AccountStore. loadNews
 * and registerDevice read the stored token and, when it is empty, call fetchToken first.
 * fetchToken requests a new token, stores it and continues the original request through a
 * TokenCallback. Every request runs asynchronously on the shared AsyncHttpClient with a 10-second
 * timeout. Failures are only logged or printed, so when any step fails the caller's callback is
 * not invoked.
 */
package com.teltetix.ezdisplay.helper;

import android.content.Context;

import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.AsyncHttpPost;

import app.common.AccountStore;
import app.common.EzCastUrls;

import pairing.PairingInfoProvider;

import app.util.Logger;

import com.koushikdutta.async.http.body.StringBody;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationNewsHelper {
    private final Context context;
    /**
     * serializeNulls writes null fields of the pairing info as explicit JSON nulls instead of
     * dropping them.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public NotificationNewsHelper(Context context) {
        this.context = context;
    }

    public interface NewsCallback {
        void onResult(String result);
    }

    public interface TokenCallback {
        void onToken(String token);
    }

    private void requestNews(String token, final NewsCallback callback) {
        // The token is added to the message URL as its first query parameter.
        String urlString = EzCastUrls.getMessageUrl(context) + "?device_token=" + token;
        AsyncHttpRequest request = new AsyncHttpGet(urlString);
        request.setTimeout(10000);

        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
                // The callback fires only when a response body arrived; on a request error it is
                // not called.
                if (result != null) {
                    Logger.log("NotificationNewsHelper", "result json = " + result);
                    callback.onResult(result);
                }
            }
        });
    }

    private void uploadPairingInfo(String token, final DeviceInfo deviceInfo) {
        String postUrlString = EzCastUrls.getProductPairingUrl(context);
        // The token is joined with "&", so it follows whatever query string the pairing URL
        // already carries.
        String urlString = postUrlString + "&device_token=" + token;
        AsyncHttpRequest request = new AsyncHttpPost(urlString);
        request.setTimeout(10000);
        PairingInfoProvider pairingInfoProvider = new PairingInfoProvider(context, deviceInfo);
        request.setBody(new StringBody(gson.toJson(pairingInfoProvider.getPairingInfo())));

        AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                // The server's reply is only logged; nothing is reported back to the caller of
                // registerDevice.
                Logger.log("NotificationNewsHelper", "result json = " + result);
            }
        });

    }

    public void loadNews(final NewsCallback callback) {
        String token = AccountStore.getMobileToken(context);

        // An empty stored token triggers token registration first. On success the token is saved
        // and the news request proceeds with it.
        if (!token.isEmpty()) {
            requestNews(token, callback);
        } else {
            fetchToken(new TokenCallback() {
                @Override
                public void onToken(String token) {
                    requestNews(token, callback);
                }
            });
        }
    }


    public void fetchToken(final TokenCallback callback) {
        String urlString = EzCastUrls.getDeviceRegistrationUrl(context);
        AsyncHttpRequest request = new AsyncHttpGet(urlString);
        request.setTimeout(10000);

        AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                if (e == null) {
                    try {
                        if (result != null) {
                            // Only a reply whose "status" is true yields a token. A missing
                            // "status" key throws JSONException, which is printed, and optString
                            // gives an empty string when "device_token" is absent.
                            if (result.getBoolean("status")) {
                                final String token = result.optString("device_token");
                                AccountStore.setMobileToken(context, token);
                                callback.onToken(token);
                            }
                        }
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
    }


    public void registerDevice(final DeviceInfo deviceInfo) {
        String token = AccountStore.getMobileToken(context);

        if (!token.isEmpty()) {
            uploadPairingInfo(token, deviceInfo);
        } else {
            fetchToken(new TokenCallback() {
                @Override
                public void onToken(String token) {
                    AccountStore.setMobileToken(context, token);
                    uploadPairingInfo(token, deviceInfo);
                }
            });
        }
    }

}
