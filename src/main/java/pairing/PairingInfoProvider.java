/*
 * Collects the fields sent to the cloud's product pairing for the connected receiver, in a fixed
 * key order: its id and name through EzCastUrls, three of the receiver's own parameters, and this
 * app's id and version name.
 */
package pairing;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.BuildVariant;

import java.util.LinkedHashMap;
import java.util.Map;

import app.common.EzCastUrls;

/**
 * What the cloud's product pairing is told about the receiver this phone is connected to.
 */
public class PairingInfoProvider {
    private final Context context;
    private final DeviceInfo deviceInfo;

    public PairingInfoProvider(Context context, DeviceInfo deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    public Map<String, String> getPairingInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("device_id", EzCastUrls.getDeviceId(deviceInfo));
        info.put("device_name", EzCastUrls.getDeviceName(deviceInfo));
        info.put("vendor", parameter("vendor"));
        info.put("family", parameter("family"));
        // The firmware version comes from the receiver's "srcvers" parameter, not from a parameter
        // of that name.
        info.put("firmware_version", parameter("srcvers"));
        info.put("app_id", EzCastUrls.getAppId(context));
        info.put("app_version", BuildVariant.getVersionName(context));
        return info;
    }

    private String parameter(String name) {
        // A missing DeviceInfo and an absent parameter both give an empty string, so these three
        // values are never null.
        String value = deviceInfo == null ? null : deviceInfo.getParameter(name);
        return value == null ? "" : value;
    }
}
