/*
 * Handles sessions with DLNA devices. It offers eleven services, tags remote schema requests with
 * "&type=dlna", and never shows the remote. start2 requests device parameters, then services and
 * features, and calls notifyDone once those calls return.
 */
package app.session;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;

import app.service2.ServiceBitmask.ServiceType;

import java.util.HashMap;

public class DlnaHandler extends DeviceHandler {
    private class ServiceMap extends HashMap<ServiceType, String> {
        public void add(ServiceType serviceType) {
            put(serviceType, serviceType.getServiceName());
        }
    }

    public DlnaHandler(Activity activity) {
        super(activity);
    }

    @Override
    public boolean shouldShowRemote() {
        return false;
    }

    @Override
    public String getDeviceClassName(DeviceInfo device) {
        // Class.toString adds a "class " prefix before the fully qualified name of the device's
        // class.
        String deviceClassName = device.getClass().toString();
        return deviceClassName;
    }

    @Override
    public String getUrlParameter(DeviceInfo device) {
        return "&type=dlna";
    }

    @Override
    public HashMap<ServiceType, String> getServices(DeviceInfo device) {
        // A fresh map is built on each call. Unlike the AirPlay set, it leaves out the photo and
        // camera services and keeps music, video, web and the rest.
        ServiceMap serviceList = new ServiceMap();
        serviceList.add(ServiceType.SERVICE_MUSIC);
        serviceList.add(ServiceType.SERVICE_VIDEO);
        serviceList.add(ServiceType.SERVICE_WEB);
        serviceList.add(ServiceType.SERVICE_CLOUD_VIDEO);
        serviceList.add(ServiceType.SERVICE_CLOUD_STORAGE);
        serviceList.add(ServiceType.SERVICE_COMMENT);
        serviceList.add(ServiceType.SERVICE_UPDATE);
        serviceList.add(ServiceType.SERVICE_PREFERENCE);
        serviceList.add(ServiceType.SERVICE_SHOPPING);
        serviceList.add(ServiceType.SERVICE_APPS);
        serviceList.add(ServiceType.SERVICE_BOOKMARK);

        return serviceList;
    }

    @Override
    public void start2(Activity activity, DeviceInfo device) {
        RemoteSchemaHelper.fetchDeviceParams(activity, activity, device, getUrlParameter(device));

        loadServices(activity, device);
        loadFeatures(activity, device);

        // notifyDone does nothing when neither the Activity given to the constructor nor any later
        // one passed to attach implements Callback.
        notifyDone();
    }
}
