/*
 * Handles sessions with AirPlay devices. It offers a fixed set of thirteen services, identifies
 * itself to the remote schema requests with "&type=airplay", and never shows the remote. start2
 * fetches device parameters, then loads services and features, and signals completion through
 * notifyDone as soon as those calls return.
 */
package app.session;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;

import app.service2.ServiceBitmask.ServiceType;

import java.util.HashMap;

public class AirPlayHandler extends DeviceHandler {
    /**
     * The map is keyed by ServiceType, so adding the same type twice keeps a single entry holding
     * its service name.
     */
    private class ServiceMap extends HashMap<ServiceType, String> {
        public void add(ServiceType serviceType) {
            put(serviceType, serviceType.getServiceName());
        }
    }

    public AirPlayHandler(Activity activity) {
        super(activity);
    }

    @Override
    public boolean shouldShowRemote() {
        return false;
    }

    @Override
    public String getDeviceClassName(DeviceInfo device) {
        // Class.toString yields "class " followed by the fully qualified name, so the result
        // carries that prefix.
        String deviceClassName = device.getClass().toString();
        return deviceClassName;
    }

    @Override
    public String getUrlParameter(DeviceInfo device) {
        return "&type=airplay";
    }

    @Override
    public HashMap<ServiceType, String> getServices(DeviceInfo device) {
        // A new map is built on every call, so callers can change the result without affecting
        // later calls.
        ServiceMap serviceMap = new ServiceMap();
        serviceMap.add(ServiceType.SERVICE_PHOTO);
        serviceMap.add(ServiceType.SERVICE_CAMERA);
        serviceMap.add(ServiceType.SERVICE_MUSIC);
        serviceMap.add(ServiceType.SERVICE_VIDEO);
        serviceMap.add(ServiceType.SERVICE_WEB);
        serviceMap.add(ServiceType.SERVICE_CLOUD_VIDEO);
        serviceMap.add(ServiceType.SERVICE_CLOUD_STORAGE);
        serviceMap.add(ServiceType.SERVICE_COMMENT);
        serviceMap.add(ServiceType.SERVICE_PREFERENCE);
        serviceMap.add(ServiceType.SERVICE_UPDATE);
        serviceMap.add(ServiceType.SERVICE_SHOPPING);
        serviceMap.add(ServiceType.SERVICE_APPS);
        serviceMap.add(ServiceType.SERVICE_BOOKMARK);

        return serviceMap;
    }

    @Override
    public void start2(Activity activity, DeviceInfo device) {
        RemoteSchemaHelper.fetchDeviceParams(activity, activity, device, getUrlParameter(device));

        loadServices(activity, device);
        loadFeatures(activity, device);

        notifyDone();
    }
}
