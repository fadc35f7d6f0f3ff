/*
 * Loads a remote JSON config, picks the section for the device maker and keeps a few settings from
 * it. load starts a JsonFetcher on the thread pool. Its callback selects the manufacturer's
 * object, or "default", parses the version, update link and mirror flags into fields, stores the
 * AirPlay flag in SharedPreferences and may start a banner image download before calling the
 * listener. Only that callback sets the mirror fields, so their getters return false until a load
 * succeeds. isAirPlayEnabled reads the stored flag instead, which defaults to true.
 */
package com.teltetix.iezvu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import app.util.AppInfo;
import app.util.ImageDownloadTask;
import com.teltetix.utils.JsonFetcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudJsonInfo {
    public interface ConfigListener {
        public void onSuccess(String json);
        public void onFailure();
    }
    /**
     * Must be set before load to hear the outcome; when null, results are applied silently.
     */
    private ConfigListener listener;
    private Context context;
    /**
     * Name of the private SharedPreferences file that holds both the AirPlay flag and the cached
     * image path.
     */
    private String prefsName;
    /**
     * Preference key whose value deleteCachedFile treats as a file path; it is also handed to
     * ImageDownloadTask.
     */
    private String cacheKey;
    private String configUrl;
    private String version;
    private String updateLink;
    private boolean macMirrorEnabled;
    private boolean windowsMirrorEnabled;
    public CloudJsonInfo(Context context, String prefsName, String cacheKey, String configUrl) {
        this.context = context;
        this.prefsName = prefsName;
        this.cacheKey = cacheKey;
        this.configUrl = configUrl;
    }

    private void fetchConfig(String url){
        JsonFetcher fetcher = new JsonFetcher();
        fetcher.fetch(new JsonFetcher.JsonFetchCallback() {
            @Override
            public void onFetched(final String s) {
                // Null when the text is not a JSON object or has neither a manufacturer nor a
                // "default" section; either case ends in onFailure and leaves the fields
                // unchanged.
                JSONObject platformJson = selectPlatformJson(context, s);
                if (platformJson == null) {
                    if (null != listener)
                        listener.onFailure();
                } else {
                    version = parseVersion(platformJson);
                    updateLink = parseUpdateLink(platformJson);
                    macMirrorEnabled = parseMacMirror(platformJson);
                    windowsMirrorEnabled = parseWindowsMirror(platformJson);

                    boolean airPlayEnabled = parseAirPlayMirror(platformJson);
                    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    // commit() writes synchronously. A section without "airplaymirror" stores
                    // false, even though before any store isAirPlayEnabled reports true.
                    preferences.edit().putBoolean("airPlayEnabled", airPlayEnabled).commit();

                    String linkUrl = getLinkUrl(platformJson);
                    URL banner_link;
                    try {
                        // A link that does not parse as a URL only skips the image download;
                        // onSuccess still fires.
                        banner_link = new URL(linkUrl);
                        downloadAdImage(banner_link);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    // The listener gets the whole config text s, not just the selected platform
                    // section.
                    if (null != listener)
                        listener.onSuccess(s);
                }
            }

            @Override
            public void onFetchFailed() {
                if(listener != null){
                    listener.onFailure();
                }
            }
        });
        // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
    }

    /**
     * Removes the file whose path is stored under cacheKey; if no path is stored or the file does
     * not exist, nothing happens.
     */
    private void deleteCachedFile() {
        SharedPreferences p = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String preFileName = p.getString(cacheKey, null);
        if(null != preFileName) {
            File f = new File(preFileName);
            if(null != f && f.exists()) {
                f.delete();
            }
        }
    }

    private void downloadAdImage(URL link) {
        // Skips when ImageDownloadTask reports the link as cached, so a repeat load with the same
        // link neither downloads nor deletes anything.
        if(null != link && !ImageDownloadTask.isCached(link)) {
            ImageDownloadTask task = new ImageDownloadTask(context, "com.teltetix.ezscreen.ads.image", prefsName, cacheKey, link);
            task.setTimeout(10000);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            deleteCachedFile();
        }
    }

    /**
     * Returns null when the prefixed key is absent; the exception is only printed.
     */
    private String getLinkUrl(JSONObject config) {
        String linkUrl = null;
        String linkName = buildLinkKey();
        try {
            linkUrl = config.getString(linkName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return linkUrl;
    }
    private String buildLinkKey() {
        // The key is the app prefix followed by "link", so a prefix of "pro_" reads the key
        // "pro_link".
        return AppInfo.getPrefix(context) + "link";
    }

    /**
     * A missing key yields "". JSONObject.getString coerces non-string values, so a number comes
     * back as its text.
     */
    private String parseUpdateLink(JSONObject jsonObject) {
        String updateLink = "";
        try {
            updateLink = jsonObject.getString("updatelink");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateLink;
    }

    private String parseVersion(JSONObject jsonObject) {
        String version = "";
        try {
            version = jsonObject.getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * getBoolean accepts JSON booleans or the strings "true" and "false"; anything else, or a
     * missing key, yields false.
     */
    private boolean parseAirPlayMirror(JSONObject jsonObject) {
        boolean isAirPlayEnabled = false;
        try {
            isAirPlayEnabled = jsonObject.getBoolean("airplaymirror");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isAirPlayEnabled;
    }

    /**
     * Same rule as the AirPlay flag, but failures are logged with Log.e instead of printed.
     */
    private boolean parseMacMirror(JSONObject jsonObject) {
        boolean enabled = false;
        try {
            enabled = jsonObject.getBoolean("mac_mirror");
        } catch (JSONException e) {
            Log.e("CloudJsonInfo", "getMacMirrorEnabled " + Log.getStackTraceString(e));
        }
        return enabled;
    }

    private boolean parseWindowsMirror(JSONObject jsonObject) {
        boolean enabled = false;
        try {
            enabled = jsonObject.getBoolean("windows_mirror");
        } catch (JSONException e) {
            Log.e("CloudJsonInfo", "getWindowsMirrorEnabled " + Log.getStackTraceString(e));
        }
        return enabled;
    }

    /**
     * The key is the lowercased manufacturer, so a device reporting "Samsung" looks for "samsung".
     * optJSONObject returns null when that key is missing or is not an object, and then "default"
     * is tried.
     */
    private JSONObject selectPlatformJson(Context context, String configFile) {
        final String platformName = Build.MANUFACTURER.toLowerCase();
        JSONObject platformJsonObject = null;
        JSONObject fullJsonObject = null;
        try {
            fullJsonObject = new JSONObject(configFile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (fullJsonObject != null) {
            platformJsonObject = fullJsonObject.optJSONObject(platformName);
            if (platformJsonObject == null) {
                try {
                    platformJsonObject = fullJsonObject.getJSONObject("default");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return platformJsonObject;
    }

    /**
     * Each call starts a new fetch; two quick calls can finish in either order, and the later
     * callback overwrites the fields.
     */
    public void load(){
        fetchConfig(configUrl);
    }
    public boolean isMacMirrorEnabled() {
        return macMirrorEnabled;
    }

    public boolean isWindowsMirrorEnabled() {
        return windowsMirrorEnabled;
    }
    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }
    /**
     * Reads the persisted flag, so it reflects the last successful load even in a new instance; it
     * is true before any load has stored a value.
     */
    public boolean isAirPlayEnabled(){
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        return preferences.getBoolean("airPlayEnabled", true);
    }

}
