package device;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import app.mirror2.ApiManager;

/**
 * Device events of the player session. A DeviceListener is registered with the player
 * (ApiManager.addDeviceListener) and hears of the current device under its own name.
 */
public final class DeviceEvents {
    private DeviceEvents() {
    }

    public interface DeviceListener extends ApiManager.DeviceListener {
        void onDeviceInfoChanged(DeviceInfo deviceInfo);

        @Override
        default void onDeviceChanged(DeviceInfo deviceInfo) {
            onDeviceInfoChanged(deviceInfo);
        }
    }
}
