package devicefilter;

import android.content.Context;

import com.teltetix.iezvu.devicelist.item.DeviceItem;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;

import app.common.DeviceNameFilter;

/**
 * Outside debug mode: keeps out found receivers that still carry a factory or foreign name
 * (DeviceNameFilter's ignore list).
 */
public class CollectorStateOff implements DeviceCollectorListener {
    @Override
    public boolean accept(Context context, DeviceItem item) {
        return !(item instanceof ScanResultDeviceItem) && DeviceNameFilter.isIgnoredDevice(item.getDeviceName());
    }
}
