/*
 * Shows a title-and-message dialog themed with the app's DialogStyle, with no buttons set.
 */
package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.app.AlertDialog;

import com.teltetix.ezcastpro.R;

public class AlertHelper {
    public static void showMessageDialog(Activity activity, String title, String msg){
        new AlertDialog.Builder(activity, R.style.DialogStyle)
                .setTitle(title)
                .setMessage(msg)
                .show();
    }
}
