package devicelist;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.iezvu.devicelist.item.EzCastDeviceItem;

import discovery.DeviceEventListener;
import discovery.DeviceSource;

/**
 * The device list's source of receivers on the LAN: the receiver SDK's DeviceFinder, each found
 * device reported as an EzCastDeviceItem. Needs an initialised SDK (IllegalStateException
 * otherwise, which the lists show as an init error).
 */
public class AirViewService implements DeviceSource, DeviceFinder.Listener {
    private final DeviceFinder finder;
    private DeviceEventListener listener;

    public AirViewService() {
        EzCastSdk sdk = EzCastSdk.getSharedSdk();
        if (sdk == null || !sdk.isInitialized()) {
            throw new IllegalStateException("receiver SDK not initialised");
        }
        finder = sdk.getDeviceFinder();
    }

    @Override
    public void setListener(DeviceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        finder.addListener(this);
        for (DeviceInfo device : finder.getDevices()) {
            onDeviceAdded(finder, device);
        }
        finder.search();
    }

    /** The finder is the sdk's shared one: it is stopped only when no one else (a named search) listens. */
    @Override
    public void stop() {
        finder.removeListener(this);
        if (!finder.hasListeners()) {
            finder.stop();
        }
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void onDeviceAdded(DeviceFinder deviceFinder, DeviceInfo device) {
        if (listener != null) {
            listener.onDeviceAdded(new EzCastDeviceItem(device));
        }
    }

    @Override
    public void onDeviceRemoved(DeviceFinder deviceFinder, DeviceInfo device) {
        if (listener != null) {
            listener.onDeviceRemoved(new EzCastDeviceItem(device));
        }
    }
}
