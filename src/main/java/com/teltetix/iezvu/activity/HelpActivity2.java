/*
 * Turns a JSON message passed in the intent into a help URL and relaunches the app with it. The
 * intent must carry a "key" extra equal to a fixed value and a "msg" extra holding a JSON array.
 * The first element whose "type" is "ad", ignoring case, has its own "msg" string parsed as a JSON
 * object, extended with device and app fields, and turned into a query string on
 * EzCastUrls.getAdbUrl. The URL then goes to the app's launch intent, which is started in a new
 * cleared task with mode selection 1. The activity always finishes, whether or not an entry is
 * found.
 */
package com.teltetix.iezvu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.EzCastUrls;

import app.util2.UrlEncoder;

import app.util.AppInfo;
import app.util.Logger;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity2 extends AppCompatActivity {

    private String helpUrl;

    /**
     * Keys follow the JSONObject's iteration order; the first gets '?' and each later one '&'.
     * Only values go through UrlEncoder, and keys are added as they are. Example:
     * {"a":"1","b":"2"} gives "?a=1&b=2", or the same pairs in the other order.
     */
    private StringBuilder buildQueryString(JSONObject msg) throws JSONException {
        boolean isFirst = true;
        StringBuilder q = new StringBuilder();
        Iterator<String> keys = msg.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = msg.getString(key);
            q.append(isFirst ? '?' : '&')
                    .append(key)
                    .append('=')
                    .append(UrlEncoder.encode(value));
            isFirst = false;
        }
        return q;
    }

    /**
     * msg must be the text of a JSON object. put() replaces existing keys, so these device and app
     * fields override any same-named keys in the message.
     */
    private static JSONObject buildHelpPayload(Context context, String msg) throws JSONException {
        JSONObject payload = new JSONObject(msg);
        payload.put("os_type", "android");
        payload.put("os_version", Build.VERSION.RELEASE);
        payload.put("manufacturer", Build.MANUFACTURER);
        payload.put("model", Build.MODEL);
        payload.put("app_id", context.getPackageName());
        payload.put("app_version", AppInfo.getVersionName(context));
        payload.put("country_code", Locale.getDefault().getCountry());
        return payload;
    }

    /**
     * The URL travels as EXTRA_TEXT inside a nested intent under "web shared bundle", the same
     * extra name EzChannelShareActivity uses for StartUpActivity.
     */
    private void launchHelpPage(String intentText) {
        String packageName = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        Intent sharedIntent = new Intent();
        sharedIntent.putExtra(Intent.EXTRA_TEXT, intentText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("web shared bundle", sharedIntent);
        intent.putExtra("com.teltetix.iezvu.mode_selection", 1);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent inputIntent = getIntent();

        if (inputIntent != null) {
            String key = inputIntent.getStringExtra("key");
            String msg = inputIntent.getStringExtra("msg");

            // A missing or different key ends the activity before any parsing.
            if (!"98811783".equals(key)) {
                finish();
                return;
            }

            helpUrl = EzCastUrls.getAdbUrl(this);

            try {
                // Malformed JSON at either level throws JSONException, which is caught; the
                // finish() below still runs.
                JSONArray send_arry = new JSONArray(msg);
                for (int i = 0; i < send_arry.length(); i++) {
                    JSONObject msg_object = send_arry.getJSONObject(i);
                    String type = msg_object.getString("type");
                    // Elements of any other type are skipped, and the break means only the first
                    // "ad" element is used.
                    if (type.equalsIgnoreCase("ad")) {
                        JSONObject msg_detail = buildHelpPayload(this, msg_object.getString("msg"));
                        StringBuilder q = buildQueryString(msg_detail);

                        helpUrl += q;
                        Logger.debug("HelpActivity2", "mHelpUrl " + helpUrl);
                        launchHelpPage(helpUrl);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after a launch and also when no "ad" element was found, so the activity never
            // stays on screen.
            finish();
        } else {
            finish();
            return;
        }

    }
}
