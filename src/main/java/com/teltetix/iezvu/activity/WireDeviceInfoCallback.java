/*
 * Handles each result of the name- and type-filtered search started by
 * TetherDeviceCallback.DisplayCheckTask. A found device replaces the shared deviceInfo. If it
 * lacks display support, the same check task is reposted after 200 ms and starts another search,
 * so the cycle repeats until display is supported or a search times out.
 */
package com.teltetix.iezvu.activity;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;

import app.util2.MirrorPreferences;

import app.util.Logger;

class WireDeviceInfoCallback implements GetDeviceInfoHelper.SearchCallback {
    final TetherDeviceCallback.DisplayCheckTask task;

    WireDeviceInfoCallback(TetherDeviceCallback.DisplayCheckTask task) {
        this.task = task;
    }

    @Override
    public void onTimeout() {
        task.tetherCallback.tetheringCallback.activity.hideProgress();
        Toast.makeText(task.tetherCallback.tetheringCallback.activity, R.string.msg_no_device_found, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        Logger.log(IEzVuActivity.TAG, "tetheringTurnedOn onDeviceInfoGet supportsDisplay = " + deviceInfo.supportsDisplay() + " , deviceInfo Name:" + deviceInfo.getName());
        // Written before the check, so the reposted task reads this newest result.
        task.tetherCallback.deviceInfo = deviceInfo;
        if (!deviceInfo.supportsDisplay()) {
            // Display not ready yet, check again shortly
            new Handler(Looper.getMainLooper()).postDelayed(task.tetherCallback.displayCheckTask, 200);
        } else {
            MirrorPreferences.setWireConnected(task.tetherCallback.tetheringCallback.activity.getApplicationContext(), true);
            task.tetherCallback.tetheringCallback.activity.hideProgress();
            task.tetherCallback.tetheringCallback.activity.onDeviceConnected(task.tetherCallback.deviceInfo);
        }
    }
}
