/*
 * Handles the OK button of the firmware update dialog by logging and asking the owning activity to
 * download from the URL held by the dialog's runnable.
 */
package com.teltetix.iezvu.activity;

import android.content.DialogInterface;

import app.util.Logger;

class OtaDownloadClickListener implements DialogInterface.OnClickListener {
    final OtaUpdateDialogRunnable dialogRunnable;

    OtaDownloadClickListener(OtaUpdateDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.log(IEzVuActivity.TAG, "download......");
        dialogRunnable.activity.downloadFirmware(dialogRunnable.firmwareUrl);
    }
}
