/*
 * Asks for the permission to draw over other apps and reports the outcome through a two-method
 * callback. On API 23 and up, if the permission is missing, it opens the system overlay settings
 * screen for this package. When that screen returns, it checks again and calls onGranted or
 * onDenied. If the permission is already held, onGranted runs at once. Below API 23, onGranted
 * always runs, sometimes after a guide screen is started for one device maker.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.teltetix.iezvu.PermissionGuide;
import com.teltetix.iezvu.helper.ActivityResultHelper;
import com.teltetix.iezvu.popupinfo.PopUp;

public class PermissionHelper {
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    public static void checkOverlayPermission(Activity activity, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                Intent addIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse(String.format("package:%s", activity.getPackageName())));
                new ActivityResultHelper(activity).launch(addIntent, new ActivityResultHelper.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        // The request code and data are ignored, so the decision rests only on
                        // reading the permission again after the settings screen closes.
                        if (Settings.canDrawOverlays(activity)) {
                            callback.onGranted();
                        } else {
                            Toast.makeText(activity, "Please allow permission first",
                                    Toast.LENGTH_SHORT).show();
                            callback.onDenied();
                        }
                    }
                });
            } else {
                callback.onGranted();
            }
        } else {
            // The guide starts only when both the manufacturer check and PopUp.shouldShowMessage
            // for the stored key pass, and onGranted still runs whether or not it was shown.
            if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") &&
                    PopUp.shouldShowMessage(activity, "permissionguide.PopUp.NOT_SHOW_AGAIN_BUNDLE_KEY")) {
                Intent addIntent = new Intent(activity, PermissionGuide.class);
                addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(addIntent);
            }
            callback.onGranted();
        }
    }
}
