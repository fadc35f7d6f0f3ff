/*
 * Restarts the app by launching StartUpActivity as the root of a new task, clearing the current
 * task, and puts a restart reason of 1 on the intent.
 */
package com.teltetix.ezdisplay.utils;

import android.app.Activity;
import android.content.Intent;

import com.teltetix.iezvu.StartUpActivity;

public class AppRestarter {

    public static void restartApp(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, StartUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("restart reason", 1);
        activity.startActivity(intent);
    }
}
