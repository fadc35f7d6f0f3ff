package devicefilter;

import android.content.Context;

import com.teltetix.iezvu.devicelist.item.DeviceItem;

/**
 * Debug mode: every row is listed except one that has no name to show.
 */
public class CollectorStateOn implements DeviceCollectorListener {
    @Override
    public boolean accept(Context context, DeviceItem item) {
        return item.getDisplayName() == null || item.getDisplayName().isEmpty();
    }
}
