/*
 * Device controller for Chromecast receivers. connect syncs the device through DeviceApiHelper
 * with the "&type=chromecast" parameter, then runs the inherited initTips and initServices and
 * calls notifyStopped. getServices builds a fresh map on each call. It adds the photo, camera,
 * video and cloud video services only when the device supports display, and always adds a fixed
 * set of other services.
 */
package com.teltetix.iezvu.device;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.filter.ServiceUtils;
import com.teltetix.iezvu.helper.DeviceApiHelper;

import java.util.HashMap;

public class ChromecastService extends DeviceController {
    public ChromecastService(Activity activity) {
        super(activity);
    }

    @Override
    public void connect(Activity original, DeviceInfo deviceInfo) {
        DeviceApiHelper.syncDeviceAfterCheck(original, original, deviceInfo, getTypeParam(deviceInfo));
        initTips(original, deviceInfo);
        initServices(original, deviceInfo);
        notifyStopped();
    }

    @Override
    public HashMap<ServiceUtils.Service2, String> getServices(DeviceInfo deviceInfo) {
        ChromecastServiceMap services = new ChromecastServiceMap();
        // A device without display support gets the 11 services listed below; one with display
        // support gets 15.
        if (deviceInfo.supportsDisplay()) {
            services.addService(ServiceUtils.Service2.SERVICE_PHOTO);
            services.addService(ServiceUtils.Service2.SERVICE_CAMERA);
            services.addService(ServiceUtils.Service2.SERVICE_VIDEO);
            services.addService(ServiceUtils.Service2.SERVICE_CLOUD_VIDEO);
        }
        services.addService(ServiceUtils.Service2.SERVICE_MUSIC);
        services.addService(ServiceUtils.Service2.SERVICE_WEB);
        services.addService(ServiceUtils.Service2.SERVICE_CLOUD_STORAGE);
        services.addService(ServiceUtils.Service2.SERVICE_COMMENT);
        services.addService(ServiceUtils.Service2.SERVICE_UPDATE);
        services.addService(ServiceUtils.Service2.SERVICE_NOTIFICATION_NEWS);
        services.addService(ServiceUtils.Service2.SERVICE_PREFERENCE);
        services.addService(ServiceUtils.Service2.SERVICE_EZCHANNEL);
        services.addService(ServiceUtils.Service2.SERVICE_SHOPPING);
        services.addService(ServiceUtils.Service2.SERVICE_APPS);
        services.addService(ServiceUtils.Service2.SERVICE_BOOKMARK);
        return services;
    }

    @Override
    public String getDeviceKey(DeviceInfo deviceInfo) {
        // Class.toString gives "class " followed by the fully qualified name, so every device of
        // the same DeviceInfo class shares one key.
        return deviceInfo.getClass().toString();
    }

    @Override
    public boolean isCustomUi() {
        return false;
    }

    @Override
    public String getTypeParam(DeviceInfo deviceInfo) {
        return "&type=chromecast";
    }


    /**
     * Each service is keyed to its own getName value, so adding the same service twice just
     * overwrites the entry with the same name.
     */
    private class ChromecastServiceMap extends HashMap<ServiceUtils.Service2, String> {
        public void addService(ServiceUtils.Service2 service) {
            this.put(service, service.getName());
        }
    }
}
