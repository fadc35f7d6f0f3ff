/*
 * Builds the JavaScript text injected into a WebView from bundled raw resource scripts, a copy
 * saved in SharedPreferences and a downloaded copy, and runs script text on the main thread.
 * selectScript parses the version tag of the saved script (or the bundled default) and of a
 * downloaded script, and returns one of them. saveScript and clearSavedScript manage the stored
 * copy. buildScript wraps the chosen script with generated variables and fixed resource scripts.
 * Each resource read goes through readRawScript, which turns an IOException into an empty string.
 */
package app.js;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import app.res.ScriptResourceIds;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper of JavaScript
 */
public class JavaScriptHelper {

    private static final String TAG = "JavaScriptHelper";
    private static final String PREFS = "AiurPrefs";
    private static final String PREFS_STRING = "AiurScript";
    private static final String KEY_SERVER_URL = "AM_INTERNAL_SERVER_URL";
    private static final String KEY_LOCALE = "AM_LOCALE";
    private static final String KEY_SUPPORT_CACHE = "AM_SUPPORT_CACHE";

    private String getCoreScript(Context context) {
        return readRawScript(context, ScriptResourceIds.CORE);
    }

    private String getPolyfillScript(Context context) {
        return readRawScript(context, ScriptResourceIds.POLYFILL);
    }

    private String getPrefixScript(Context context) {
        return readRawScript(context, ScriptResourceIds.PREFIX);
    }

    /**
     * These entries become JavaScript variables through StringUtils.buildJsVariables in
     * buildScript. KEY_SUPPORT_CACHE holds the string "true", not a Boolean.
     */
    private Map<String, Object> buildParams(String serverUrl) {
        String curLocale = Locale.getDefault().toString();
        // Keeps a null locale text out of the map. A typical value is Locale.toString output such
        // as "en_US".
        if (curLocale == null) {
            curLocale = "";
        }
        Map<String, Object> params= new HashMap<>();
        params.put(KEY_SERVER_URL, serverUrl);
        params.put(KEY_LOCALE, curLocale);
        params.put(KEY_SUPPORT_CACHE, "true");
        return params;
    }

    private String getSavedScript(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // When nothing is stored under PREFS_STRING, the bundled default resource is returned, so
        // after clearSavedScript this falls back to it. The default is read on every call, even
        // when a saved value exists, because it is evaluated as the argument.
        return prefs.getString(PREFS_STRING, readRawScript(context, ScriptResourceIds.DEFAULT_AIUR));
    }

    private String getHeadScript(Context context) {
        return readRawScript(context, ScriptResourceIds.HEAD);
    }

    private String getTailScript(Context context) {
        return readRawScript(context, ScriptResourceIds.TAIL);
    }

    private String readRawScript(Context context, int resourceId) {
        String text = "";
        try {
            text = StringUtils.readStream(context.getResources().openRawResource(resourceId));
        } catch (IOException e) {
            // A failed read yields "", so callers concatenate an empty piece instead of handling
            // an error.
            Log.e(TAG, "Failed to get script with exception: " + e.getMessage());
        }
        return text;
    }

    public void clearSavedScript(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREFS_STRING);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    public String selectScript(Context context, String downloadedAiur) {
        // Apply the latest script
        String script = getSavedScript(context);
        String prefVersion = parseVersion(script);

        if (downloadedAiur != null) {
            Log.d(TAG, "downloadedAiur: " + downloadedAiur.length());
            // The saved script is kept when either version is missing or when it is strictly
            // newer. On equal versions the downloaded text is returned. Example: saved "1.9" and
            // downloaded "1.10" gives the downloaded script.
            String networkVersion = parseVersion(downloadedAiur);

            // Versions are compared by their numeric parts, so "1.10" counts as higher than "1.9".
            if (networkVersion == null || prefVersion == null || compareVersions(prefVersion, networkVersion) > 0) {
                Log.d(TAG, "Apply raw version: " + prefVersion);
            } else {
                Log.d(TAG, "Apply downloaded version: " + networkVersion);
                script = downloadedAiur;
            }
        } else {
            Log.d(TAG, "No download aiur. Apply raw version: " + prefVersion);
        }
        return script;
    }

    private static int compareVersions(String a, String b) {
        // Walks the digit runs of both strings in step, and BigInteger keeps runs longer than a
        // long from overflowing. Example: "1.2" against "1.2.1" matches 1 and then 2, then only b
        // has a run, so the result is -1.
        Matcher ma = Pattern.compile("\\d+").matcher(a);
        Matcher mb = Pattern.compile("\\d+").matcher(b);
        while (true) {
            boolean ha = ma.find();
            boolean hb = mb.find();
            if (!ha || !hb) {
                // When both strings run out together with all runs equal, plain String comparison
                // decides, so "v1.2" and "1.2" still get a definite order.
                return ha ? 1 : (hb ? -1 : a.compareTo(b));
            }
            int c = new BigInteger(ma.group()).compareTo(new BigInteger(mb.group()));
            if (c != 0) {
                return c;
            }
        }
    }

    public String getFullScript(Context context) {
        return getPrefixScript(context) + getCoreScript(context);
    }

    public String buildScript(Context context, String localUrl, String script) {
        String headScript = getHeadScript(context);
        String prefixScript = getPrefixScript(context);
        String postfixScript = getPolyfillScript(context);
        // The result is ordered as: generated variables, the chosen script, then the prefix,
        // polyfill and head resources. localUrl becomes the AM_INTERNAL_SERVER_URL value.
        String propertyScript = StringUtils.buildJsVariables(buildParams(localUrl));
        return propertyScript + script + prefixScript + postfixScript +  headScript;
    }

    public String getStubScript(Context context) {
        return getPrefixScript(context) + getTailScript(context);
    }

    public String parseVersion(String script) {
        if (script != null) {
            // The lazy capture stops at the first semicolon after the colon. For example,
            // "AM_JAVASCRIPT_VERSION: '1.10';" gives "'1.10'" with its quotes kept, which
            // compareVersions tolerates because it reads only digit runs.
            Pattern pattern = Pattern.compile("AM_JAVASCRIPT_VERSION\\s*:\\s*(.*?);");
            Matcher matcher = pattern.matcher(script);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    public void saveScript(Context context, String script) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_STRING, script);
        editor.commit();
    }

    public static void executeJavascript(final Context context, final WebView webView, final String script) {
        if (context != null && webView != null) {
            // WebView calls are posted to the main looper, so this can be called from any thread,
            // but it returns before the script runs.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript exists from KitKat (API 19), and its result is discarded
                    // by the null callback. Older versions load a "javascript:" URL instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(script, null);
                    } else {
                        webView.loadUrl("javascript:" + script);
                    }
                }
            });
        }
    }
}
