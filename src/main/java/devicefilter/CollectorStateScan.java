package devicefilter;

import android.content.Context;

import com.teltetix.iezvu.devicelist.item.DeviceItem;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;

import app.common.DeviceNameFilter;

/**
 * Outside debug mode: keeps out Wi-Fi networks that are not a receiver's own access point (whose
 * names end in eight hex digits).
 */
public class CollectorStateScan implements DeviceCollectorListener {
    @Override
    public boolean accept(Context context, DeviceItem item) {
        return item instanceof ScanResultDeviceItem && !DeviceNameFilter.hasHexSuffix(item.getDisplayName());
    }
}
