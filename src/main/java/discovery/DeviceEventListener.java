package discovery;

import com.teltetix.iezvu.devicelist.item.DeviceItem;

/**
 * Told of list rows as a device source finds or loses them (DeviceItemCollector, the device list
 * dialogs and the device search screen).
 */
public interface DeviceEventListener {
    void onDeviceAdded(DeviceItem item);

    void onDeviceRemoved(DeviceItem item);
}
