package app.auth;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/** Opens a web page in a Custom Tab (the browser's own view when it has none). */
public class CustomTabLauncher {

    public static void launch(Activity activity, Uri uri) {
        new CustomTabsIntent.Builder().build().launchUrl(activity, uri);
    }
}
