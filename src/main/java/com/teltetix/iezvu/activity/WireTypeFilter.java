/*
 * Accepts only devices whose type parameter is exactly "wire". A missing type is rejected, and the
 * task passed to the constructor is not kept.
 */
package com.teltetix.iezvu.activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;

class WireTypeFilter implements GetDeviceInfoHelper.DeviceFilter {
    WireTypeFilter(TetherDeviceCallback.DisplayCheckTask task) {
    }

    @Override
    public boolean accept(DeviceInfo deviceInfo) {
        final String type = deviceInfo.getParameter("type");
        if (type != null && type.equals("wire")) {
            return true;
        }
        return false;
    }
}
