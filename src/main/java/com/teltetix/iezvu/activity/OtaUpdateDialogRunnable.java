/*
 * Builds and shows a dialog comparing the local and server firmware versions. As a Runnable it can
 * be posted to the UI thread, where Android shows dialogs. OK hands the stored URL to
 * OtaDownloadClickListener, which starts the download through the activity. Cancel passes a null
 * listener and so only closes the dialog.
 */
package com.teltetix.iezvu.activity;

import android.app.AlertDialog;

import com.teltetix.ezcastpro.R;

class OtaUpdateDialogRunnable implements Runnable {
    final IEzVuActivity activity;
    final String localVersion;
    final String serverVersion;
    final String firmwareUrl;

    OtaUpdateDialogRunnable(IEzVuActivity activity, String localVersion, String serverVersion, String firmwareUrl) {
        this.activity = activity;
        this.localVersion = localVersion;
        this.serverVersion = serverVersion;
        this.firmwareUrl = firmwareUrl;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(activity, R.style.DialogStyle)
                .setTitle(R.string.title_fw_ota_message)
                .setMessage(activity.getResources().getString(R.string.text_fw_ota_local_version) + ":" + localVersion + " \n" + activity.getResources().getString(R.string.text_fw_ota_server_version) + ":" + serverVersion)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(android.R.string.ok, new OtaDownloadClickListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }
}
