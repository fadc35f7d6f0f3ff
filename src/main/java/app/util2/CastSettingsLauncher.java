/*
 * Opens a screen-casting settings screen, choosing the target by device model and manufacturer.
 * When the platform CAST_SETTINGS action has a handler, a vendor screen for Nexus, HTC or Sony
 * devices takes its place if that screen resolves; otherwise the platform action is used. When the
 * action has no handler, a vendor screen for Nexus, HTC, LG, Sony or Samsung is tried instead.
 * Every launch is guarded by resolveActivity, so nothing starts and no error is raised when no
 * matching screen is installed.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class CastSettingsLauncher {

    // Opens the screen-casting settings, preferring vendor-specific screens where they exist.
    public static void openCastSettings(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent settingsIntent = new Intent("android.settings.CAST_SETTINGS");
        Intent fallbackIntent = null;
        // resolveActivity returns null when no installed activity handles the intent, and that
        // result picks which of the two vendor lists below is used.
        if (settingsIntent.resolveActivity(packageManager) != null) {
            if (Build.MODEL.toLowerCase().contains("nexus")) {
                fallbackIntent = new Intent();
                fallbackIntent.setClassName("com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");
                if (fallbackIntent.resolveActivity(packageManager) != null) {
                    settingsIntent = fallbackIntent;
                }
            } else if (Build.MANUFACTURER.toLowerCase().contains("htc")) {
                fallbackIntent = new Intent();
                fallbackIntent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
                // Unlike the Nexus and Sony branches, this branch points the platform intent
                // itself at the HTC class. On HTC devices the final check therefore succeeds only
                // when that class is installed.
                settingsIntent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
                if (fallbackIntent.resolveActivity(packageManager) != null) {
                    settingsIntent = fallbackIntent;
                }
            } else if (Build.MANUFACTURER.toLowerCase().contains("sony")) {
                fallbackIntent = new Intent();
                fallbackIntent.setClassName("com.sonymobile.tvout.wifidisplay", "com.sonymobile.tvout.wifidisplay.WfdStarterActivity");
                if (fallbackIntent.resolveActivity(packageManager) != null) {
                    settingsIntent = fallbackIntent;
                }
            }
            // Checked again because the HTC branch may have changed the intent's target.
            if (settingsIntent.resolveActivity(packageManager) != null) {
                context.startActivity(settingsIntent);
            }
        } else if (Build.MODEL.toLowerCase().contains("nexus")) {
            fallbackIntent = new Intent();
            fallbackIntent.setClassName("com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");
            if (fallbackIntent.resolveActivity(packageManager) != null) {
                context.startActivity(fallbackIntent);
            }
        } else if (Build.MANUFACTURER.toLowerCase().contains("htc")) {
            fallbackIntent = new Intent();
            fallbackIntent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
            if (fallbackIntent.resolveActivity(packageManager) != null) {
                context.startActivity(fallbackIntent);
            }
        } else if (Build.MANUFACTURER.toLowerCase().contains("lg")) {
            fallbackIntent = new Intent("android.settings.WIFI_SCREEN_SHARE");
            if (fallbackIntent.resolveActivity(packageManager) != null) {
                context.startActivity(fallbackIntent);
            }
        } else if (Build.MANUFACTURER.toLowerCase().contains("sony")) {
            fallbackIntent = new Intent();
            fallbackIntent.setClassName("com.sonymobile.tvout.wifidisplay", "com.sonymobile.tvout.wifidisplay.WfdStarterActivity");
            if (fallbackIntent.resolveActivity(packageManager) != null) {
                context.startActivity(fallbackIntent);
            }
        } else if (Build.MANUFACTURER.toLowerCase().contains("samsung")) { // Samsung AllShare Cast
            fallbackIntent = new Intent("com.sec.android.allshare.intent.action.CAST_START");
            if (fallbackIntent.resolveActivity(packageManager) != null) {
                context.startActivity(fallbackIntent);
            }
        }
    }
}
