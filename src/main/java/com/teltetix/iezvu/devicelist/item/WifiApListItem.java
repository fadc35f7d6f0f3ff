/*
 * Placeholder list entry with a fixed label, icon resource 0 and no password. Its connect does
 * nothing, so the callback passed there is never invoked.
 */
package com.teltetix.iezvu.devicelist.item;

import android.content.Context;

public class WifiApListItem extends DeviceItem {
    public WifiApListItem(Object device) {
        super(device);
    }

    @Override
    public String getDisplayName() {
        return "Wifi Ap List";
    }

    @Override
    public void connect(Context context, DeviceListener callback) {

    }

    @Override
    public String getDeviceName() {
        return "Wifi Ap List";
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }
}
