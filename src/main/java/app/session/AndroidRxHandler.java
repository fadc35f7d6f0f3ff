package app.session;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;

import app.service2.ServiceBitmask;
import app.service2.ServiceBitmask.ServiceType;

import java.util.HashMap;

/**
 * Session for an Android receiver found over Bonjour: it has no host control, so its services are
 * the ones whose bits its advertised service mask sets, and the start finishes at once.
 */
public class AndroidRxHandler extends DeviceHandler {

    public AndroidRxHandler(Activity activity) {
        super(activity);
    }

    @Override
    public boolean shouldShowRemote() {
        return false;
    }

    @Override
    public String getDeviceClassName(DeviceInfo device) {
        return device.getClass().toString();
    }

    @Override
    public String getUrlParameter(DeviceInfo device) {
        return "&type=androidrx";
    }

    @Override
    public HashMap<ServiceType, String> getServices(DeviceInfo device) {
        int mask = ServiceBitmask.getServiceBitmask(device);
        HashMap<ServiceType, String> services = new HashMap<>();
        for (ServiceType type : ServiceType.values()) {
            int bits = type.getBitmask();
            if (bits != 0 && (mask & bits) == bits) {
                services.put(type, type.getServiceName());
            }
        }
        return services;
    }

    @Override
    public void start2(Activity activity, DeviceInfo device) {
        RemoteSchemaHelper.fetchDeviceParams(activity, activity, device, getUrlParameter(device));

        loadServices(activity, device);
        loadFeatures(activity, device);

        notifyDone();
    }
}
