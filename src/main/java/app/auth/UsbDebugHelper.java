package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.teltetix.ezcastpro.R;

/**
 * USB debugging, which USB mirroring needs: whether it is on, and the system screens where the user
 * turns it on. Both screens return under request code 4001, where IEzVuActivity checks again.
 */
public class UsbDebugHelper {

    public static final int REQUEST_DEV_SETTINGS = 4001;

    public static boolean isUsbDebugEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /** The developer options are unlocked and some activity shows them. */
    public static boolean canOpenDevSettingsDirectly(Context context) {
        boolean unlocked = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        return unlocked && intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Throws ActivityNotFoundException when the phone has no developer options screen. */
    public static void openDevSettings(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), REQUEST_DEV_SETTINGS);
    }

    /** Developer options are still locked: the user unlocks them on the phone's "About" screen. */
    public static void requestUsbDebugPermission(Activity activity) {
        Toast.makeText(activity, R.string.usb_debug_unlock_hint, Toast.LENGTH_LONG).show();
        activity.startActivityForResult(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS), REQUEST_DEV_SETTINGS);
    }
}
