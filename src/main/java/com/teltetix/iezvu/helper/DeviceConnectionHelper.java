/*
 * Gives an activity two device checks: a one-shot connection check that reports through
 * ConnectionCallback, and a search for wired devices run by GetDeviceInfoHelper, which reports
 * through the caller's SearchCallback.
 */
package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.helper.DisplayChecker;

public class DeviceConnectionHelper {
    public interface ConnectionCallback {
        void onConnected();
        void onUnavailable();
    }

    /**
     * Calls exactly one callback per call. It calls onConnected when the display is already
     * connected or waitForConnection(true) succeeds. It calls onUnavailable when the checker is
     * not available or waiting fails.
     */
    public void checkConnection(Activity activity, ConnectionCallback callback) {
        DisplayChecker checker = new DisplayChecker(activity);
        if(checker.isAvailable()) {
            if(!checker.isConnected() && !checker.waitForConnection(true)) {
                callback.onUnavailable();
                return;
            }
            callback.onConnected();
        } else {
            callback.onUnavailable();
        }
    }
    public void findWiredDevice(Context context, GetDeviceInfoHelper.SearchCallback callback) {
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(context);
        getDeviceInfoHelper.setCallback(callback);
        // Accepts only devices whose type parameter is exactly wire, and rejects any device where
        // that parameter is missing.
        getDeviceInfoHelper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
            @Override
            public boolean accept(DeviceInfo deviceInfo) {
                String value = deviceInfo.getParameter("type");
                if(value == null)return false;
                if(value.equals("wire"))return true;
                return false;
            }
        });
        // The callback, the filter and a 15-second timeout are all applied before startSearch is
        // called.
        getDeviceInfoHelper.setTimeoutMillis(15000);
        getDeviceInfoHelper.startSearch();
    }

}
