package app.device;

import com.teltetix.androidkit.ezcast.DeviceInfo;

/**
 * A receiver reached through a base URL of its own (not its LAN address): its pages are under that URL
 * (EzCastUrls.getDeviceBaseUrl).
 */
public abstract class RemoteDeviceInfo extends DeviceInfo {

    public abstract String getBaseUrl();
}
