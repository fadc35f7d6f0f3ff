/*
 * Adds pages and videos to a remote channel service and records watch history there, both through
 * the login token that EZChannelLogin stores. The static addToHistory sends a form-encoded record
 * without waiting for the reply and only logs the outcome. The instance path starts at addEntry:
 * it runs the add request when a token exists and shows a login dialog otherwise, and the add
 * request also falls back to that dialog when the service reports no token. Both paths report the
 * final outcome to the listener given to setListener. That field is read only when a result
 * arrives, so it can be set after the request starts.
 */
package com.teltetix.iezvu.url.event.ezchannel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.analytics.Analytics;
import app.common.EzCastUrls;
import app.http.HttpRequester;
import app.http.HttpResponse;
import app.http.HttpCallback;
import app.util2.UrlEncoder;

import com.teltetix.media.item.VideoMediaItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EZChannelHelper {
    /**
     * Serves as the context for the add request and the toasts, runs UI work through
     * runOnUiThread, and supplies the fragment manager for the login dialog.
     */
    private Activity activity;

    /**
     * Receives the final outcome of addEntry, whether it came from the direct add or from the
     * login dialog.
     */
    public interface AddResultListener {
        void onSucceeded();
        void onFailed();
    }

	public EZChannelHelper(Activity context) {
		activity = context;
	}

	/**
	 * Returns at once because the request runs asynchronously. Nothing is sent when the stored
	 * token is empty, and the reply is only logged, so callers never learn the result.
	 */
	public static void addToHistory(Context context, VideoMediaItem originalItem) {
        final String NAME = "EZChannelHelper";
        String token = EZChannelLogin.getToken(context);

        if (!token.isEmpty()) {
            // This map carries the method, URL, content type and encoded body that HttpRequester
            // needs to build the request.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("method", "POST");
            headers.put("url", EzCastUrls.getHistoriesUrl(context));
            headers.put("contentType", "application/x-www-form-urlencoded");

            Map<String, String> body = new HashMap<String, String>();

            body.put("token", token);

            String page = originalItem.getPage();
            // The page field is left out of the body when the item has no page, while the other
            // fields are always put.
            if (page != null) {
                body.put("page", page);
            }

            String src = originalItem.getSource();
            body.put("src", src);
            // The type is "stream" whenever the item has a source and "html" otherwise.
            body.put( "source_type", (originalItem.getSource() != null) ? "stream" : "html");
            body.put("title", originalItem.getTitle());
            body.put("picture", originalItem.getPicture());
            body.put("os", com.teltetix.ezdisplay.utils.AppUtils.getPlatform());
            body.put("osVersion", com.teltetix.ezdisplay.utils.AppUtils.getOsVersion());
            body.put("region", com.teltetix.ezdisplay.utils.AppUtils.getCountry2());

            // The whole form is encoded into one string and passed under the "body" key.
            headers.put("body", UrlEncoder.encode(body));

            HttpRequester httpRequester = new HttpRequester();
            httpRequester.requestAsync(headers, new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response2) {
                    // This default message is logged when the reply or its body is null.
                    String error = "Failed to get record text from api server";
                    if (response2 != null && response2.getBody() != null) {
                        String recordText = response2.getBody();
                        try {
                            JSONObject response = new JSONObject(recordText);

                            // Success is judged only by the presence of id, page and object_id. A
                            // reply that has these three but no title still lands in the catch
                            // block, because getString throws when a key is missing.
                            if (response.has("id") && response.has("page") && response.has("object_id")) {
                                Log.d(NAME, response.getString("title") + " with " + response.getString("object_id") + " has been added to histories");
                            } else {
                                Log.e(NAME, "Failed to add history! id or page or object_id is not exsited!");
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                            error = "Failed to parse result from api server with error: " + je.getMessage();
                            Log.e(NAME, "Failed to add history with error: " + error);
                        }
                    } else {
                        Log.e(NAME, "Failed to add history with error: " + error);
                    }
                }
            });
        } else {
            Log.d(NAME, "Channel api not initialized. Not log history.");
        }
	}

    /**
     * The name is read from the bundle only for the toast text. The result may arrive off the main
     * thread, so every UI step is posted through runOnUiThread.
     */
    private void addToChannel(final String token, final Bundle bundle) {
        final String name = bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name");
        EZChannelAdd add = new EZChannelAdd(activity);
        add.setCallback(new EZChannelAdd.ResultCallback() {
            @Override
            public void onResult(EZChannelAdd.AddResult result) {
                // SUCCESS records an analytics event and shows a toast. NO_TOKEN opens the login
                // dialog with the same token and bundle. Any other result counts as a failure.
                switch (result) {
                    case SUCCESS:
                        Analytics.sendEvent("ezchannel", "add to channel", "from ezcast");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Successfully added " + name + " to Channel", Toast.LENGTH_LONG).show();
                                if (listener != null)
                                    listener.onSucceeded();
                            }
                        });
                        break;
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Failed to add " + name + " to Channel", Toast.LENGTH_LONG).show();
                                if (listener != null)
                                    listener.onFailed();
                            }
                        });
                        break;
                    // The listener is not called here. The login dialog reports the outcome
                    // through its own completion listener.
                    case NO_TOKEN:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginDialog(token, bundle);
                            }
                        });
                }
            }
        });
        add.add(token, bundle);
    }

    /**
     * The bundle becomes the dialog's arguments, so the dialog gets the same entry fields that the
     * add request uses. The dialog's success or failure is passed on to this helper's listener.
     */
    private void showLoginDialog(String token, Bundle bundle) {
        EZChannelLoginAddDialog dialog = new EZChannelLoginAddDialog();
        dialog.setArguments(bundle);
        dialog.setListener(new EZChannelLoginAddDialog.CompletionListener() {
            @Override
            public void onFailed() {
                if (listener != null)
                    listener.onFailed();
            }

            @Override
            public void onSuccess() {
                if (listener != null)
                    listener.onSucceeded();
            }
        });
        dialog.show(activity.getFragmentManager(), EZChannelLoginAddDialog.class.toString());
    }

	/**
	 * A null or empty token skips the request and goes straight to the login dialog. Any other
	 * token is tried directly.
	 */
	public void addEntry(Bundle bundle) {
        String token = EZChannelLogin.getToken(activity);
        if (token == null || token.isEmpty()) {
            showLoginDialog(EZChannelLogin.getToken(activity), bundle);
        } else {
            addToChannel(token, bundle);
        }
    }

    /**
     * This may stay null, and every call site checks for null before using it.
     */
    private AddResultListener listener;
    public void setListener(AddResultListener listener) {
        this.listener = listener;
    }
}
