/*
 * Handles the result of the first wired-device search started by TetheringCallback. A timeout
 * shows the tethering dialog, and a found device is either connected at once or handed to
 * DisplayCheckTask. DisplayCheckTask searches again for the same device by name with a wire-type
 * filter. WireDeviceInfoCallback then reposts the task every 200 ms until the device reports
 * display support or a search times out. The deviceInfo field is shared state: each found device
 * overwrites it, and DisplayCheckTask reads it to decide whether to search again or connect.
 */
package com.teltetix.iezvu.activity;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;

import app.util2.MirrorPreferences;

import app.util.Logger;

class TetherDeviceCallback implements GetDeviceInfoHelper.SearchCallback {
    final TetheringCallback tetheringCallback;
    /**
     * Created once and reused, so every repost runs the same task against the latest deviceInfo.
     */
    DisplayCheckTask displayCheckTask;
    DeviceInfo deviceInfo;


    TetherDeviceCallback(TetheringCallback tetheringCallback) {
        this.tetheringCallback = tetheringCallback;
        displayCheckTask = new DisplayCheckTask(this);
    }

    @Override
    public void onTimeout() {
        // No device answered, fall back to the tethering fragment
        tetheringCallback.showFragment();
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        Logger.log(IEzVuActivity.TAG, "tether device get , supportsDisplay = "
                + deviceInfo.supportsDisplay()
                + ", deviceInfo Name:"
                + deviceInfo.getName());
        int supportedServices;
        try {
            // The parameter is a hex bit mask: for example, "8001" parses to 0x8001, whose 0x8000
            // bit is set. A missing or non-hex value throws NumberFormatException and counts as 0,
            // with no bits set.
            supportedServices = Integer.parseInt(deviceInfo.getParameter("ezcast.service.android"), 16);
        } catch (NumberFormatException e) {
            supportedServices = 0;
        }
        this.deviceInfo = deviceInfo;
        // Only devices with the 0x8000 bit set that do not yet support display wait for display.
        // All others connect immediately.
        if ((supportedServices & 0x8000) != 0) {
            if (!deviceInfo.supportsDisplay()) {
                // Posted to the main looper, so the check and its UI calls run there whatever
                // thread this callback arrives on.
                new Handler(Looper.getMainLooper()).post(displayCheckTask);
            } else {
                // The wire-connected flag is recorded before the activity is told about the
                // device.
                MirrorPreferences.setWireConnected(tetheringCallback.activity.getApplicationContext(), true);
                tetheringCallback.activity.hideProgress();
                tetheringCallback.activity.onDeviceConnected(deviceInfo);
            }
        } else {
            MirrorPreferences.setWireConnected(tetheringCallback.activity.getApplicationContext(), true);
            tetheringCallback.activity.hideProgress();
            tetheringCallback.activity.onDeviceConnected(deviceInfo);
        }
    }

    static class DisplayCheckTask implements Runnable {
        final TetherDeviceCallback tetherCallback;

        DisplayCheckTask(TetherDeviceCallback tetherCallback) {
            this.tetherCallback = tetherCallback;
        }

        @Override
        public void run() {
            if (!tetherCallback.deviceInfo.supportsDisplay()) {
                // Search again for the wired device by name until it reports display support
                GetDeviceInfoHelper activeInfoHelper = new GetDeviceInfoHelper(tetherCallback.tetheringCallback.activity.getApplicationContext());
                // Each search gives up after 15000 ms. At that point WireDeviceInfoCallback hides
                // the progress and shows a not-found message.
                activeInfoHelper.setTimeoutMillis(15000);
                activeInfoHelper.setExpectedName(tetherCallback.deviceInfo.getName());
                activeInfoHelper.setCallback(new WireDeviceInfoCallback(this));
                activeInfoHelper.setFilter(new WireTypeFilter(this));
                activeInfoHelper.startSearch();
            } else {
                MirrorPreferences.setWireConnected(tetherCallback.tetheringCallback.activity.getApplicationContext(), true);
                tetherCallback.tetheringCallback.activity.hideProgress();
                tetherCallback.tetheringCallback.activity.onDeviceConnected(tetherCallback.deviceInfo);
            }
        }
    }
}
