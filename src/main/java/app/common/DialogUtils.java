/*
 * Builds and immediately shows a titled message dialog in the app's dialog style, with no buttons
 * set, so it must be called on the activity's UI thread.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;

import com.teltetix.ezcastpro.R;

public class DialogUtils {
    public static void showAlertDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
        builder.setTitle(title).setMessage(message).show();
    }
}
