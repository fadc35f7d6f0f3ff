package app.auth;

import android.content.Context;
import android.provider.Settings;

/**
 * The developer settings the camera and mirroring paths depend on, read again when the user comes
 * back from the system's settings screens.
 */
public class DevSettingsHelper {

    private static boolean adbEnabled;
    private static boolean developmentEnabled;

    public static void refresh(Context context) {
        adbEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
        developmentEnabled = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }
}
