/*
 * Device controller for offline use. handleEvent builds a DemoDeviceInfo named "EZCastOffline"
 * with vendor "Offline" and no address, selects it, starts the demo connection, and posts control
 * and display setup to the activity's handler 100 ms later. Service labels come from two parallel
 * resource arrays and are cached in a static map. Launches always target DemoEZCastActivity.
 */
package com.teltetix.iezvu.mode2;

import android.content.res.Resources;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.demo.DemoEZCastActivity;
import com.teltetix.iezvu.demo.DemoInfo;
import com.teltetix.iezvu.service.ServiceBitmask;

import java.net.InetAddress;
import java.util.HashMap;

public class OfflineMode extends AbstractDeviceController {
    /**
     * Filled on the first getLabels call and then returned as the same object, so every instance
     * shares it, and a caller that changes it changes it for all.
     */
    private static HashMap<ServiceBitmask.ServiceType, String> serviceCache = null;
    
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void handleEvent(Object event) {
        DemoInfo info = new DemoInfo();
        info.setAddress((InetAddress) null);
        info.setName("EZCastOffline");
        info.setVendor("Offline");
        DemoDeviceInfo device = new DemoDeviceInfo(info);

        getMainActivity().selectDevice(device);

        getMainActivity().startDemoConnection();

        // finish the setup later on the activity's handler
        getMainActivity().pendingTask = new Runnable() {
            @Override
            public void run() {
                getMainActivity().initControl();
                getMainActivity().initDisplay();
                getMainActivity().pendingTask = null;
                // refreshControls runs after pendingTask is cleared, so the field is already null
                // when the controls are refreshed.
                getMainActivity().refreshControls();
            }
        };
        getMainActivity().handler.postDelayed(getMainActivity().pendingTask, 100);

    }
    
    @Override
    public String getTitle() {
        return "&type=offline";
    }

    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getLabels() {
        if(serviceCache == null){
            serviceCache = new HashMap<ServiceBitmask.ServiceType, String>();
            Resources res = getMainActivity().getResources();
            // The two arrays are read as parallel lists: index i pairs a service id with its label
            // string, so the label array needs at least as many entries as the id array.
            int[] bit_mask = res.getIntArray(R.array.offline_service_bit_mask);
            String[] ids = res.getStringArray(R.array.offline_service_eanbled);
            for (int i = 0; i < bit_mask.length; i++) {
                // An id that matches no service type gives null and is skipped, so the map can
                // hold fewer entries than the array.
                ServiceBitmask.ServiceType s = ServiceBitmask.findServiceById(bit_mask[i]);
                if(s != null) {
                    serviceCache.put(s, ids[i]);
                }
            }
        }
        return serviceCache;
    }

    @Override
    public int getDeviceRank(DeviceInfo deviceInfo) {
        // A fixed rank of 0 for every device.
        return 0;
    }

    @Override
    public String getDeviceLabel(DeviceInfo deviceInfo) {
        // There is no label for offline devices; callers receive null.
        return null;
    }

    @Override
    public void connect(DeviceInfo deviceInfo) {        
    }

    @Override
    public LaunchTarget getLaunchTarget(int layoutId) {
        // layoutId is ignored, and task reuse is off, as in DemoMode.
        return new LaunchTarget(DemoEZCastActivity.class, false);
    }
}
