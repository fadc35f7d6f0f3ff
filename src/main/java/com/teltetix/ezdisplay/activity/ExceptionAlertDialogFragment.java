package com.teltetix.ezdisplay.activity;

import android.os.Bundle;

/**
 * The exception alert under the name its callers use: the OK-only dialog of com.teltetix.debug.app
 * with a title and the exception as its message.
 */
public class ExceptionAlertDialogFragment extends com.teltetix.debug.app.ExceptionAlertDialogFragment {
    public static ExceptionAlertDialogFragment newInstance(String title, Throwable e) {
        ExceptionAlertDialogFragment dialog = new ExceptionAlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", String.valueOf(e));
        dialog.setArguments(args);
        return dialog;
    }

    public static ExceptionAlertDialogFragment create(String title, Throwable e) {
        return newInstance(title, e);
    }
}
