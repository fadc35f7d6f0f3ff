/*
 * Describes a device session whose service list is fixed in code rather than read from the device,
 * and which never offers a remote. getServices builds the map from a single display-capability
 * check. start2 fetches remote parameters, loads services, loads features and then signals
 * completion, in that order.
 */
package app.session;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;

import app.service2.ServiceBitmask;

import java.util.HashMap;

public class ChromecastSession extends DeviceHandler {
    public ChromecastSession(Activity activity) {
        super(activity);
    }

    /**
     * Map keyed by service type, with the type's own service name as the value; adding the same
     * type twice still leaves one entry.
     */
    private class ChromecastServiceMap extends HashMap<ServiceBitmask.ServiceType, String> {
        public void addService(ServiceBitmask.ServiceType serviceType) {
            put(serviceType, serviceType.getServiceName());
        }
    }

    @Override
    public boolean shouldShowRemote() {
        return false;
    }

    /**
     * Returns Class.toString of the DeviceInfo object's runtime class, a string of "class " plus
     * the fully qualified class name, not a name read from the device.
     */
    @Override
    public String getDeviceClassName(DeviceInfo device) {
        return device.getClass().toString();
    }

    /**
     * A device without display support gets only the eleven non-visual entries below; one with a
     * display also gets the four visual ones, fifteen in total.
     */
    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getServices(DeviceInfo device) {
        ChromecastServiceMap s = new ChromecastServiceMap();
        // Visual services are only offered when the receiver has a display
        if (device.supportsDisplay()) {
            s.addService(ServiceBitmask.ServiceType.SERVICE_PHOTO);
            s.addService(ServiceBitmask.ServiceType.SERVICE_CAMERA);
            s.addService(ServiceBitmask.ServiceType.SERVICE_VIDEO);
            s.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_VIDEO);
        }

        s.addService(ServiceBitmask.ServiceType.SERVICE_MUSIC);
        s.addService(ServiceBitmask.ServiceType.SERVICE_WEB);
        s.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE);
        s.addService(ServiceBitmask.ServiceType.SERVICE_COMMENT);
        s.addService(ServiceBitmask.ServiceType.SERVICE_UPDATE);
        s.addService(ServiceBitmask.ServiceType.SERVICE_NOTIFICATION_NEWS);
        s.addService(ServiceBitmask.ServiceType.SERVICE_PREFERENCE);
        s.addService(ServiceBitmask.ServiceType.SERVICE_EZCHANNEL);
        s.addService(ServiceBitmask.ServiceType.SERVICE_SHOPPING);
        s.addService(ServiceBitmask.ServiceType.SERVICE_APPS);
        s.addService(ServiceBitmask.ServiceType.SERVICE_BOOKMARK);

        return s;
    }

    @Override
    public void start2(Activity activity, DeviceInfo device) {
        // Parameters are fetched before services and features are loaded; the parameter is the
        // constant from getUrlParameter, which starts with an ampersand so it reads as an extra
        // query-string pair.
        RemoteSchemaHelper.fetchDeviceParams(activity, activity, device, getUrlParameter(device));
        loadServices(activity, device);
        loadFeatures(activity, device);

        // Completion is signalled only after all three steps above have been called.
        notifyDone();
    }

    @Override
    public String getUrlParameter(DeviceInfo device) {
        return "&type=chromecast";
    }
}
