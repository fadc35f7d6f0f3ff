package devicefilter;

import android.content.Context;

import com.teltetix.iezvu.devicelist.item.DeviceItem;

/**
 * A filter of DeviceItemCollector: a row it accepts is kept out of the list.
 */
public interface DeviceCollectorListener {
    boolean accept(Context context, DeviceItem item);
}
