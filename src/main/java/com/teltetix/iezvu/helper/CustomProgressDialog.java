/*
 * Builds a themed dialog that holds only a spinning progress bar. The static factories chain from
 * the simplest to the fullest one, which sets up, shows and returns the dialog so the caller can
 * dismiss it later.
 */
package com.teltetix.iezvu.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.teltetix.ezcastpro.R;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		// Every instance gets the CustomDialog theme from the app resources.
		super(context, R.style.CustomDialog);
	}
	
	/**
	 * 建立一個空的 Progress Dialog (包含了progress bar, 但沒有文字)
	 */
	public static CustomProgressDialog createEmptyProgressDialog(Context context) {
		return createProgressDialog(context, "", "", false);
	}
	
	/**
	 * 建立一個 progress Dialog, 且一開始就Show
	 */
	public static CustomProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message, boolean cancelable) {
		// Passes false for indeterminate and no cancel listener.
		return createProgressDialogWithListener(context, title, message, false, cancelable, null);
	}
	
	public static CustomProgressDialog createProgressDialogWithListener(
			Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		ProgressBar progressBar = new ProgressBar(context);
		// The bar is added as extra content filling the dialog both ways, not set as the whole
		// layout.
		dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // The dialog is shown before it is returned, so callers receive one that is already
        // visible.
        dialog.show();
        return dialog;
	}
}
