/*
 * Serves demo devices with a service map fixed at construction. The regular edition offers twenty
 * services. The alternate edition offers nine and then narrows them to those recorded in the
 * stored service state. getServices returns that same map on every call. start2 only loads
 * services and features before signalling completion, without the device-parameter fetch that the
 * AirPlay and DLNA handlers make.
 */
package app.session;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import app.service2.ServiceBitmask;
import app.service2.ServiceBitmask.ServiceType;
import com.teltetix.iezvu.config.FeatureFlags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoHandler extends DeviceHandler {
    private class ServiceMap extends HashMap<ServiceType, String> {
        public void add(ServiceType serviceType) {
            put(serviceType, serviceType.getServiceName());
        }
    }

    /**
     * This map is shared across getServices calls, so any change a caller makes to the returned
     * map persists for this handler.
     */
    private ServiceMap services = new ServiceMap();

    public DemoHandler(Activity activity) {
        super(activity);

        if (!FeatureFlags.isAlternateEdition()) {
            services.add(ServiceType.SERVICE_PHOTO);
            services.add(ServiceType.SERVICE_CAMERA);
            services.add(ServiceType.SERVICE_IPCAM);
            services.add(ServiceType.SERVICE_MUSIC);
            services.add(ServiceType.SERVICE_VIDEO);
            services.add(ServiceType.SERVICE_AIR_SETUP);
            services.add(ServiceType.SERVICE_DLNA);
            services.add(ServiceType.SERVICE_WEB);
            services.add(ServiceType.SERVICE_CLOUD_STORAGE);
            services.add(ServiceType.SERVICE_COMMENT);
            services.add(ServiceType.SERVICE_UPDATE);
            services.add(ServiceType.SERVICE_RADIO);
            services.add(ServiceType.SERVICE_NOTIFICATION_NEWS);
            services.add(ServiceType.SERVICE_HELP);
            services.add(ServiceType.SERVICE_PREFERENCE);
            services.add(ServiceType.SERVICE_SOCIAL);
            services.add(ServiceType.SERVICE_EZCHANNEL);
            services.add(ServiceType.SERVICE_APPS);
            services.add(ServiceType.SERVICE_SHOPPING);
            services.add(ServiceType.SERVICE_BOOKMARK);
        } else {
            services.add(ServiceType.SERVICE_EZNOTE);
            services.add(ServiceType.SERVICE_EZKEEP);
            services.add(ServiceType.SERVICE_AIR_SETUP);
            services.add(ServiceType.SERVICE_PREFERENCE);
            services.add(ServiceType.SERVICE_WEB);
            services.add(ServiceType.SERVICE_COMMENT);
            services.add(ServiceType.SERVICE_CLOUD_STORAGE);
            services.add(ServiceType.SERVICE_SHOPPING);
            services.add(ServiceType.SERVICE_BOOKMARK);

            // Runs only for the alternate edition, after all nine entries are present, so
            // filtering works on the full set.
            restoreServices(activity);
        }
    }

    // Drops every service whose name is missing from the stored service state
    private void restoreServices(Activity activity) {
        String state = ServiceBitmask.getServiceState(activity);
        // An empty stored state leaves every service in place rather than removing them all.
        if (state.isEmpty())
            return;

        try {
            JSONObject serviceState = new JSONObject(state);
            // Removal goes through the iterator because removing from the map directly while
            // looping would throw ConcurrentModificationException.
            Iterator<Map.Entry<ServiceType, String>> i = services.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<ServiceType, String> serviceMapEntry = i.next();
                String serviceName = serviceMapEntry.getValue();
                // Only key presence counts, not the value. If the stored object holds just the
                // names of WEB and PREFERENCE, the other seven entries are dropped.
                if (!serviceState.has(serviceName)) {
                    i.remove();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldShowRemote() {
        return false;
    }

    @Override
    public String getDeviceClassName(DeviceInfo device) {
        String deviceClassName = device.getClass().toString();
        return deviceClassName;
    }

    @Override
    public String getUrlParameter(DeviceInfo device) {
        return "&type=demo";
    }

    @Override
    public HashMap<ServiceType, String> getServices(DeviceInfo device) {
        return services;
    }

    @Override
    public void start2(Activity activity, DeviceInfo device) {
        loadServices(activity, device);
        loadFeatures(activity, device);

        notifyDone();
    }
}
