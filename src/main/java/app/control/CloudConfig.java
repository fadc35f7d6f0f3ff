/*
 * Fetches a JSON configuration from configUrl on each refresh, picks the entry for this device's
 * manufacturer or the default entry, and applies it. Version, update link and the two mirror flags
 * are kept in fields, while the AirPlay flag goes to SharedPreferences so it outlasts the object.
 * A parsed entry also starts an image download from the link named by the app prefix and then
 * reports success to the Listener. Set the listener before refresh, because the callbacks only
 * reach a listener present when they fire. A failed fetch leaves every field at its previous
 * value.
 */
package app.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppInfo;
import app.util.ConfigFetchTask;
import app.util.ImageDownloadTask;

public class CloudConfig {

    private Context context;
    private String prefsName;
    private String prefsKey;

    private boolean windowsMirrorEnabled;
    private boolean macMirrorEnabled;

    private String updateLink;
    private String version;

    private Listener listener;

    private String configUrl;

    /**
     * Returns the object under the lowercased manufacturer, else the one under "default", else
     * null. For example, a manufacturer of "Samsung" looks up "samsung". Unparsable JSON, or
     * neither key present, gives null, which fetchConfig reports through onFailure.
     */
    private JSONObject parseConfigForDevice(Context context, String content) {
        String manufacturer;
        manufacturer = Build.MANUFACTURER.toLowerCase();
        JSONObject json = null;
        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json != null) {
            JSONObject device = json.optJSONObject(manufacturer);
            if (device != null) {
                return device;
            }
            // to default device
            try {
                return json.getJSONObject("default");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A missing or non-boolean "mac_mirror" is logged and read as false, so the feature stays off.
     */
    private boolean parseMacMirror(JSONObject config) {
        try {
            return config.getBoolean("mac_mirror");
        } catch (JSONException e) {
            Log.e("CloudJsonInfo", "getMacMirrorEnabled " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Same rule for "windows_mirror": absent or invalid means false.
     */
    private boolean parseWindowsMirror(JSONObject config) {
        try {
            return config.getBoolean("windows_mirror");
        } catch (JSONException e) {
            Log.e("CloudJsonInfo", "getWindowsMirrorEnabled " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * A missing "updatelink" gives the empty string, not null; parseVersion follows the same rule.
     */
    private String parseUpdateLink(JSONObject config) {
        String updateLink = "";
        try {
            updateLink = config.getString("updatelink");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateLink;
    }

    private String parseVersion(JSONObject config) {
        String version = "";
        try {
            version = config.getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * A missing "airplaymirror" yields false here, while isAirPlayEnabled reads true before any
     * fetch has stored a value.
     */
    private boolean parseAirPlayMirror(JSONObject config){
        try {
            return config.getBoolean("airplaymirror");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void fetchConfig(String url) {
        ConfigFetchTask task = new ConfigFetchTask();
        task.setCallback(new ConfigFetchTask.FetchCallback() {
            @Override
            public void onSuccess(String content) {
                JSONObject config = parseConfigForDevice(context, content);
                if (config != null) {
                    version = parseVersion(config);
                    updateLink = parseUpdateLink(config);

                    macMirrorEnabled = parseMacMirror(config);
                    windowsMirrorEnabled = parseWindowsMirror(config);

                    // commit writes synchronously, so isAirPlayEnabled sees the new value once
                    // this returns.
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("airPlayEnabled", parseAirPlayMirror(config))
                            .commit();

                    // A malformed link only skips the image download; the listener still gets
                    // onSuccess.
                    String link = readLink(config);
                    URL url = null;
                    try {
                        url = new URL(link);
                        downloadImage(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onSuccess(content);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
        // Runs on the shared thread pool, so the fetch is not queued behind tasks on AsyncTask's
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Deletes the file whose path is stored under prefsKey in the prefsName preferences. If no
     * path is stored or the file is absent, nothing happens.
     */
    private void clearCachedFile ( ) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String existingFilepath = prefs.getString(prefsKey, null);
        if ( existingFilepath != null ) {
            File f = new File(existingFilepath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Returns early when the URL is already cached, so a repeated refresh with the same link
     * doesn't fetch the image again.
     */
    private void downloadImage ( URL url ) {
        // check if the url is cached then skip download
        if (url == null || ImageDownloadTask.isCached(url)) return;

        ImageDownloadTask task = new ImageDownloadTask(
                context,
                "com.teltetix.ezscreen.ads.image",
                prefsName, prefsKey, url );
        task.setTimeout(10000); // 10 sec
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        clearCachedFile();
    }

    /**
     * For example, a prefix of "pro" gives the key "prolink".
     */
    private String linkKey() {
        return AppInfo.getPrefix(context)+"link";
    }

    private String readLink(JSONObject appJson) {
        String key = linkKey();
        try {
            return appJson.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public CloudConfig(Context context, String prefsName, String prefsKey, String configUrl) {
        this.context = context;
        this.prefsName = prefsName;
        this.prefsKey = prefsKey;
        this.configUrl = configUrl;
    }

    public boolean isMacMirrorEnabled() {
        return macMirrorEnabled;
    }

    public boolean isWindowsMirrorEnabled() {
        return windowsMirrorEnabled;
    }

    /**
     * Reads the flag stored by the last successful fetch and gives true until one has stored it.
     */
    public boolean isAirPlayEnabled(){
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("airPlayEnabled", true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onSuccess receives the whole fetched JSON text, not just the device entry. onFailure covers
     * both a failed fetch and content with no usable entry.
     */
    public interface Listener {
        public void onFailure();
        public void onSuccess(String content);
    }

    public void refresh() {
        this.fetchConfig(this.configUrl);
    }
}
