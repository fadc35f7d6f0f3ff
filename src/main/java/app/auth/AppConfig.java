package app.auth;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connected receiver's UI config: the theme JSON it serves (main_background, left_background,
 * discovery_icon, app_functions), as the theme provider keeps it in its "EZCast" row. Images it
 * names are relative to the receiver's base URL, and ThemeManager keeps a copy under the cache
 * directory at the URL's path. Listeners hear of every change of the stored config.
 */
public class AppConfig {

    public interface StateListener {
        void onStateChanged();
    }

    public interface ThemeChangeListener {
        void onThemeChanged();
    }

    private static final Uri THEME_URI = Uri.parse("content://com.teltetix.ezcastpro.themeprovider/themeTable");
    private static final String DEVICE_NAME = "EZCast";

    private static AppConfig instance;

    private final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ThemeChangeListener> themeListeners = new CopyOnWriteArrayList<>();
    private Context context;
    private volatile String configJson;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** Reads the stored config and follows the theme provider's changes from now on. */
    public synchronized void bind(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        this.context.getContentResolver().registerContentObserver(THEME_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        load();
                        notifyChanged();
                    }
                });
        load();
    }

    private void load() {
        String json = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(THEME_URI, new String[]{"theme_data"},
                    "device_name=?", new String[]{DEVICE_NAME}, null);
            if (cursor != null && cursor.moveToFirst()) {
                json = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            json = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        configJson = json == null || json.isEmpty() ? null : json;
    }

    private void notifyChanged() {
        for (ThemeChangeListener listener : themeListeners) {
            listener.onThemeChanged();
        }
        for (StateListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    public void addListener(StateListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void addThemeChangeListener(ThemeChangeListener listener) {
        if (listener != null && !themeListeners.contains(listener)) themeListeners.add(listener);
    }

    /** The receiver's config JSON, or null when the receiver gave none. */
    public String getConfigJson() {
        return configJson;
    }

    /** The same config: the device list reads its "discovery_icon" part. */
    public String getDiscoveryConfig() {
        return configJson;
    }

    /** Forgets the stored config (the receiver has no theme) and tells the listeners. */
    public void resetConfig() {
        configJson = null;
        if (context != null) {
            try {
                context.getContentResolver().delete(THEME_URI, "device_name=?", new String[]{DEVICE_NAME});
            } catch (RuntimeException ignored) {
                // no provider: nothing stored
            }
        }
        notifyChanged();
    }

    /**
     * The URL of an image the config names: an absolute URL stays; a relative name is joined to the
     * receiver's base URL as ThemeManager does, and its downloaded copy in the cache is used when present.
     */
    public String buildAssetUrl(String baseUrl, String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        if (name.contains("://")) {
            return name;
        }
        String url = (baseUrl == null ? "" : baseUrl) + name;
        if (context != null) {
            try {
                File cached = new File(context.getCacheDir() + Uri.parse(url).getPath());
                if (cached.isFile()) {
                    return Uri.fromFile(cached).toString();
                }
            } catch (RuntimeException ignored) {
                // not a URL with a path: use it as it is
            }
        }
        return url;
    }

    public String buildIconUrl(String baseUrl, String iconUrl) {
        return buildAssetUrl(baseUrl, iconUrl);
    }

    /** The service's entry in "app_functions", keyed by the service's name (its toString()). */
    private static JSONObject function(String json, Enum<?> service) {
        if (json == null || service == null) return null;
        try {
            JSONObject functions = new JSONObject(json).optJSONObject("app_functions");
            return functions == null ? null : functions.optJSONObject(service.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** The name the config gives the service, else the service's own name. */
    public String getServiceTitle(String json, Enum<?> service) {
        JSONObject function = function(json, service);
        String name = function == null ? "" : function.optString("name");
        return name.isEmpty() ? String.valueOf(service) : name;
    }

    /** The colour the config gives the service ("#RRGGBB"), or null. */
    public String getServiceColor(String json, Enum<?> service) {
        JSONObject function = function(json, service);
        if (function == null) return null;
        String color = function.optString("color");
        return color.isEmpty() ? null : color;
    }

    /** The URL of the service's icon from the config, or "" when it names none. */
    public String getServiceIconUrl(String json, Enum<?> service, String baseUrl) {
        JSONObject function = function(json, service);
        return function == null ? "" : buildAssetUrl(baseUrl, function.optString("image"));
    }
}
