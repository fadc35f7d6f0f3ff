/*
 * Starts QRScannerActivity for a result and passes the scanner configuration as a parcelable
 * extra; the outcome comes back to the calling activity under the given requestCode.
 */
package com.teltetix.amlib.qrconnect;

import android.app.Activity;
import android.content.Intent;

public class QrScannerLauncher {
    public void launch(Activity activity, int requestCode, QrCustomObject customObject) {
        Intent intent = new Intent(activity, QRScannerActivity.class);
        intent.putExtra("qr.custom.object.bundle.key", customObject.getParcelable());
        activity.startActivityForResult(intent, requestCode);
    }

    public void launch(Activity activity, int requestCode) {
        // Launches with the default configuration.
        QrCustomObject customObject = new QrCustomObject();
        launch(activity, requestCode, customObject);
    }
}
