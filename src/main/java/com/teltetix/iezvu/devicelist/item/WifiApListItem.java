package com.teltetix.iezvu.devicelist.item;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;

public class WifiApListItem extends DeviceItem {
    public WifiApListItem(Object device) {
        super(device);
    }

    @Override
    public String getDisplayName() {
        return "Wifi Ap List";
    }

    @Override
    public void connect(Context context, ConnectionCallback callback) {

    }

    @Override
    public String getDeviceName() {
        return "Wifi Ap List";
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    @Override
    public boolean requiresWifiSetup() {
        return false;
    }

    @Override
    public int getIconRes() {
        return getIconResId();
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    @Override
    public void connect(Context context, final DeviceListener listener) {
        connect(context, new ConnectionCallback() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                if (listener != null) {
                    listener.onDeviceReady(deviceInfo);
                }
            }
        });
    }
}
