/*
 * Helps find wired display devices: one method checks that USB tethering is on or can be turned
 * on, and the other runs a 15-second GetDeviceInfoHelper search that passes only devices whose
 * type parameter is "wire".
 */
package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import app.util.UsbTethering;

public class DeviceInfoLookup {
    public interface CheckCallback {
        void onReady();

        void onNotReady();
    }

    /**
     * Calls exactly one callback: onReady when tethering is available and either already enabled
     * or requestEnable(true) succeeds, and onNotReady otherwise; requestEnable is skipped when
     * tethering is already on.
     */
    public void checkBluetoothReady(Activity activity, CheckCallback callback) {
        UsbTethering tethering = new UsbTethering(activity);
        if (tethering.isAvailable()) {
            if (UsbTethering.isTetheringEnabled(activity)
                    || tethering.requestEnable(true)) {
                callback.onReady();
            }
            else {
                callback.onNotReady();
            }
        }
        else {
            callback.onNotReady();
        }
    }

    public void searchWireDevices(Context context, GetDeviceInfoHelper.SearchCallback searchCallback) {
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(context);
        getDeviceInfoHelper.setCallback(searchCallback);
        getDeviceInfoHelper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {

            @Override
            public boolean accept(DeviceInfo info) {
                // A device with no type parameter is rejected rather than causing an exception.
                String type = info.getParameter("type");
                return type != null && type.equals("wire");
            }
        });
        getDeviceInfoHelper.setTimeoutMillis(15000);
        getDeviceInfoHelper.startSearch();
    }
}
