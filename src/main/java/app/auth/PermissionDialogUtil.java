/*
 * One static method shows an alert that explains a permission request; its OK and Cancel buttons
 * run the caller's listeners.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.teltetix.ezcastpro.R;

/** Tells the user why the app asks for a permission before the system asks. */
public class PermissionDialogUtil {
    /**
     * With setCancelable(false), back and outside taps do nothing, so the user must choose one of
     * the two buttons.
     */
    public static void showPermissionRationale(Activity activity, DialogInterface.OnClickListener onContinue,
                                               DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.text_permission_rationale)
                .setPositiveButton(android.R.string.ok, onContinue)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .setCancelable(false)
                .show();
    }
}
