/*
 * Routes page events from a WebView to native behaviour. Console output goes to the app logger,
 * JavaScript alerts become modal native dialogs, and script timeouts are only logged.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.teltetix.ezcastpro.R;

import app.util.Logger;

public class CustomWebClient extends WebChromeClient {

	private final Context context;

	public CustomWebClient(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (consoleMessage != null) {
			Logger.log("CustomWebClient", " **Console [" + consoleMessage.sourceId()
					+ "] (" + consoleMessage.lineNumber() + ") ["
					+ consoleMessage.message() + "]");
		}

		// Returning true marks the message as handled, so the WebView does not report it again
		// itself.
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		// The dialog cannot be closed by back or by an outside touch, so OK is the only way to
		// confirm and release the waiting script.
		new AlertDialog.Builder(context, R.style.DialogStyle).setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();
		// True tells the WebView that the alert is handled here.
		return true;
	}

	@Override
	public boolean onJsTimeout() {
		Logger.log("CustomWebClient", "onJsTimeout");
		// False asks the WebView not to interrupt the script.
		return false;
	}
}
