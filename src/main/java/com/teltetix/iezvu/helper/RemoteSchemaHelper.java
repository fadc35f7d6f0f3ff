/*
 * Static helpers that fetch per-device JSON from URLs built by the URL helper class and then store
 * the results or act on them. Each fetch runs an HttpTask on the thread-pool executor and reports
 * through callbacks, usually with a filter: notices are forwarded only when new_notice is 1, and
 * update JSON only when its Android version is newer. fetchDeviceParams first runs queryDeviceMac,
 * then asks HostControlGateway for the OTA config. SchemaParamsCallback turns that config into an
 * advert request whose reply reaches saveStandbyImage, and fetchDeviceParams also uploads
 * device-info JSON to the device. Results end up in SharedPreferences, downloaded images, saved
 * scripts or debug notifications.
 */
package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import app.common.AccountStore;
import app.common.DebugHistory;
import app.common.EzCastUrls;
import app.control.HttpTask;
import app.js.JavaScriptHelper;
import app.net.ssl.SslTrust;
import com.teltetix.iezvu.config.FeatureFlags;
import com.teltetix.iezvu.debug.DebugInfo;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.DLNASupportListDialogFragment;
import com.teltetix.iezvu.MiracastFragment;

import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import app.util.AppInfo;
import util.CloudStorageService;
import app.util.ImageDownloadTask;
import app.util.Logger;

import app.net.HttpUploader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSchemaHelper {

    /**
     * The MAC address passed here comes either from the device's reply or from local storage.
     */
    public interface ResultCallback {
        void onResult(String macAddress);
    }

    /**
     * Does nothing when no gateway exists; otherwise SchemaParamsCallback handles the OTA config
     * reply later with the same context, device and serial.
     */
    private static void sendToCurrentDevice(Context context, DeviceInfo info, String serial_number) {
        HostControlGateway gateway = HostControlGateway.getInstance();
        if (gateway != null) {
            gateway.requestOtaConfig(new SchemaParamsCallback(context, info, serial_number));
        }
    }

    /**
     * The UGC token is appended only when it is non-empty and the feature flag allows it. The
     * response is forwarded only when hasNewNotice finds new_notice equal to 1, so a reply with no
     * new notice or with invalid JSON calls neither callback method.
     */
    public static void fetchSchemaUrl(Context context, HttpTask.HttpTaskCallback callback, DeviceInfo info, String serial_number) {

        HttpTask httpTask = new HttpTask();

        String url;
        url = EzCastUrls.getCommentNoticeUrl(context, info, serial_number);
        if (!AccountStore.getUgcToken(context).isEmpty() && FeatureFlags.isTokenAppendEnabled())
            url += "&token=" + AccountStore.getUgcToken(context);


        httpTask.setCallback(new HttpTask.HttpTaskCallback() {
            @Override
            public void onFailure() {
                callback.onFailure();
            }

            @Override
            public void onResponseReceived(String response) {
                if (hasNewNotice(response))
                    callback.onResponseReceived(response);
            }
        });

        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

    }

    /**
     * Stores every successful response under the update_app_json key before comparing versions, so
     * the cached JSON is refreshed even when nothing is newer. callback receives the response only
     * when its Android version is newer than the loaded current version; a response without
     * Android.version is compared as an empty string.
     */
    public static void fetchUpdateJson(Context context, HttpTask.HttpTaskCallback callback, DeviceInfo info, String serial_number) {

        HttpTask httpTask = new HttpTask();
        String url;
        url = EzCastUrls.getPageUrl(context, info, serial_number);

        httpTask.setCallback(new HttpTask.HttpTaskCallback() {
            @Override
            public void onResponseReceived(String response) {
                boolean isNewerVersion;
                String updateVersion, currentVersion;


                isNewerVersion = false;
                updateVersion = parseAndroidVersion(response);

                // Save update json to local storage
                BuildVariant.storeValue(context, response, "com.teltetix.iezvu.schemautils.update_app_json", "");

                // load current version
                currentVersion = BuildVariant.loadValue(context);

                // Check update information
                if (BuildVariant.isNewerVersion(updateVersion, currentVersion))
                    isNewerVersion = true;

                if (isNewerVersion)
                    callback.onResponseReceived(response);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });


        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

    }

    /**
     * Once queryDeviceMac returns any result, this sends the OTA config request and uploads device
     * info; postDeviceInfo reads the MAC from AppInfo rather than from this callback.
     */
    public static void fetchDeviceParams(Activity activity, Context context, final DeviceInfo info, final String serial_number) {


        queryDeviceMac(context, new ResultCallback() {

            @Override
            public void onResult(String macAddress) {
                sendToCurrentDevice(context, info, serial_number);
                postDeviceInfo(context, info);
            }
        }, info);

    }


    /**
     * Parses the Android object first, so when it is missing nothing is deleted and the error is
     * only logged. The previous standby image for this serial is deleted before adver is read, so
     * a reply with adver 0, a missing adver or a bad url leaves no image. When adver is 1 and the
     * url parses, the download receives the same preferences name and key.
     */
    static void saveStandbyImage(Context context, String response, String serial_number) {
        URL adver_url = null;

        try {
            JSONObject mJSONObject = new JSONObject(response);
            JSONObject content = mJSONObject.getJSONObject("Android");

            SharedPreferences prefs;
            String conKey = "com.teltetix.remote.WifiDisplayFragment.standByImageResID_";

            prefs = context.getSharedPreferences(
                    "adverImage", Context.MODE_PRIVATE);

            String path = prefs.getString(conKey + serial_number, null);
            if (path != null) {
                File oldfile = new File(path);
                if (oldfile.exists())
                    oldfile.delete();
            }


            int adver = content.getInt("adver");
            if (adver == 1) {
                adver_url = parseStandbyUrl(content);
                if (adver_url != null) {
                    downloadStandbyImage(context, adver_url, serial_number);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when url is missing or malformed; both errors are only logged.
     */
    private static URL parseStandbyUrl(JSONObject content) {
        try {
            String url_string = content.getString("url");
            try {
                URL url = new URL(url_string);
                return url;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Skips the download when ImageDownloadTask reports that the URL was already downloaded.
     */
    private static void downloadStandbyImage(Context context, URL adver_url, String serial_number) {
        if (adver_url == null)
            return;

        if (!ImageDownloadTask.isDownloaded(adver_url.toString())) {
            new ImageDownloadTask(context, context.getPackageName() + ".standbyImage", "adverImage", "com.teltetix.remote.WifiDisplayFragment.standByImageResID_" + serial_number, adver_url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Returns true only when new_notice equals 1; invalid JSON, a missing key or any other value
     * returns false.
     */
    private static boolean hasNewNotice(String response) {
        int i;

        try {
            JSONObject mJSONObject = new JSONObject(response);
            i = mJSONObject.getInt("new_notice");
            if (i == 1)
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the raw response through DLNASupportListDialogFragment, keyed by the device's type
     * parameter; an invalid JSON response is dropped, and request failures are only logged.
     */
    public static void fetchDlnaList(final Activity activity, final DeviceInfo info, final String serial_number) {

        HttpTask httpTask = new HttpTask();

        String url = EzCastUrls.getDlnaInfoUrl(activity, info, serial_number);


        httpTask.setCallback(new HttpTask.HttpTaskCallback() {
            @Override
            public void onResponseReceived(String response) {
                try {
                    // parsed only to make sure the response is valid JSON
                    JSONObject mJSONObject = new JSONObject(response);

                    DLNASupportListDialogFragment.saveDeviceValue(activity, response, info.getParameter("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                Logger.log("AsyncDataForDLNA", "AsyncFailed");
            }
        });


        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);


    }

    /**
     * Compares the version of the downloaded script with the version of the script
     * JavaScriptHelper currently selects, saves the download only when it is newer, and ends with
     * a debug notification in every case. A failed request reports the current version as
     * unchanged.
     */
    public static void checkAiurUpdate(Context context, DeviceInfo info, String serial_number) {
        HttpTask httpTask = new HttpTask();
        String url = EzCastUrls.getUpdateJsUrl(context, info, serial_number);
        httpTask.setCallback(new HttpTask.HttpTaskCallback() {
            @Override
            public void onResponseReceived(String response) {
                JavaScriptHelper helper = new JavaScriptHelper();
                String downloadedVersion = helper.parseVersion(response);
                String currentVersion = helper.parseVersion(helper.selectScript(context, null));
                boolean update = false;

                if (BuildVariant.isNewerVersion(downloadedVersion, currentVersion)) {
                    update = true;
                    Logger.log("SchemaAndAsyncDownloadUtils", "Save downloaded version: " + downloadedVersion);
                    helper.saveScript(context, response);
                } else {
                    Logger.log("SchemaAndAsyncDownloadUtils", "Has no update for Aiur");
                }

                notifyResult(update, update ? downloadedVersion : currentVersion);
            }

            @Override
            public void onFailure() {
                JavaScriptHelper helper = new JavaScriptHelper();
                String currentVersion = helper.parseVersion(helper.selectScript(context, null));
                notifyResult(false, currentVersion);
            }

            // The title is chosen by changed, and the message carries the update flag, the
            // reported version and the request URL.
            private void notifyResult(boolean changed, String version) {
                String title = changed ? "Aiur已更新版本" : "Aiur無需更新";
                String msg = "是否更新:" + (changed ? "yes" : "no")
                        + " 目前版本:" + version
                        + " 伺服器位址:" + url;
                DebugInfo debugInfo = new DebugInfo(title, msg);
                DebugHistory.saveAndShow(context, debugInfo, NotificationHelper.NotificationId.NOTIFICATION_AIUR_DEVELOP_OPTION);
            }
        });
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * On valid JSON, saves the response under MiracastFragment.TAG and then calls
     * prefetchDisplayLink; invalid JSON is dropped, and request failures are only logged.
     */
    public static void fetchMiracastData(final Context context, final DeviceInfo info, String serial_number) {

        HttpTask httpTask = new HttpTask();

        String url = EzCastUrls.getMirrorUrl(context, info, serial_number);


        httpTask.setCallback(new HttpTask.HttpTaskCallback() {
            @Override
            public void onResponseReceived(String response) {
                try {
                    // parsed only to make sure the response is valid JSON
                    JSONObject mJSONObject = new JSONObject(response);
                    saveStringPref(context, response, MiracastFragment.TAG);

                    MiracastFragment.prefetchDisplayLink(context);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                Logger.log("AsyncDataForMiracast", "AsyncFailed");
            }
        });


        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);


    }

    /**
     * Returns Android.version from the response, or an empty string when the JSON is invalid or
     * either key is missing.
     */
    private static String parseAndroidVersion(String response) {
        JSONObject item = null;
        String androidVersion = "";

        try {
            JSONObject jObject = new JSONObject(response);
            item = jObject.getJSONObject("Android");
            androidVersion = item.getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return androidVersion;
    }

    /**
     * Uses flag as both the preferences file name and the key; commit writes synchronously before
     * returning.
     */
    private static void saveStringPref(Context context, String originStr, String flag) {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        prefs = context.getSharedPreferences(flag, Context.MODE_PRIVATE);

        edit = prefs.edit();
        edit.putString(flag, originStr);
        edit.commit();
    }

    /**
     * Does nothing unless CloudStorageService reports cloud storage enabled.
     */
    public static void fetchMiracastIfNeeded(Context context, DeviceInfo info, String serialNumber) {
        if (CloudStorageService.isCloudEnabled(context)) {
            RemoteSchemaHelper.fetchMiracastData(context, info, serialNumber);
        }
    }

    /**
     * Queries the device's get_my_mac.cgi only for a PigeonDeviceInfo whose locally known MAC
     * equals the fallback value. On success the reply is saved and returned, and on error the
     * stored MAC is returned. In every other case the stored MAC is returned immediately on the
     * calling thread; after a network query the callback runs later.
     */
    public static void queryDeviceMac(Context context, ResultCallback onResultCallback, DeviceInfo info) {
        if (isPigeonMacUnknown(context, info)) {
            String url = EzCastUrls.getDeviceBaseUrl(info) + "cgi-bin/get_my_mac.cgi";

            AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
            try {
                URL needToLoad = new URL(url);
                if (needToLoad.getProtocol().toUpperCase().equals("HTTPS")) {
                    SslTrust.trustAll(client, needToLoad);
                }
            } catch (MalformedURLException e) {
                // A malformed URL is only logged, and the request below still runs.
                e.printStackTrace();
            }

            client.executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception error, AsyncHttpResponse response, String result) {
                    if (error != null) {
                        onResultCallback.onResult(AppInfo.getStoredMacAddress(context));
                    } else {
                        AppInfo.saveMacAddress(context, result);
                        onResultCallback.onResult(result);
                    }
                }
            });
        } else {
            onResultCallback.onResult(AppInfo.getStoredMacAddress(context));
        }
    }

    /**
     * True only when AppInfo returns the same string that was passed as its default and the device
     * is a PigeonDeviceInfo.
     */
    private static boolean isPigeonMacUnknown(Context context, DeviceInfo info) {
        return "02:00:00:00:00:00".equals(AppInfo.getMacAddress(context, "02:00:00:00:00:00"))
                && info instanceof PigeonDeviceInfo;
    }

    /**
     * Builds schema_version 3 JSON with the locale, manufacturer, model, MAC and HDCP value, and
     * uploads it to the device's base URL; an empty HDCP value is sent as "enable". A JSON or
     * encoding error is logged and skips the upload.
     */
    private static void postDeviceInfo(Context context, DeviceInfo info) {
        try {
            JSONObject body = new JSONObject();
            body.put("schema_version", 3);
            body.put("language", Locale.getDefault().toString());
            body.put("manufacturer", Build.MANUFACTURER);
            body.put("model", Build.MODEL);
            body.put("mac_address", AppInfo.getDeviceMacAddress(context));
            String hdcp = MiracastFragment.getHdcp(context);
            body.put("hdcp", hdcp.isEmpty() ? "enable" : hdcp);

            try {
                StringEntity entity = new StringEntity(body.toString());
                uploadDeviceInfo(entity, EzCastUrls.getDeviceBaseUrl(info));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads on the thread pool: params[0] is the base URL, the body is sent as appInfo.json to
     * cgi-bin/upload.cgi under it, and the reply or any IOException is only logged.
     */
    private static void uploadDeviceInfo(StringEntity entity, String input_url) {
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(String... params) {
                try {
                    String resp = HttpUploader.upload(entity.getContent(), "appInfo.json", params[0], "cgi-bin/upload.cgi");
                    Logger.log("dumpHttpResponse", "Response: " + resp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input_url);
    }

}
