/*
 * Device controller that simulates a device for demonstration. handleEvent shows the demo logo,
 * builds a DemoDeviceInfo with no address, name "EZCastDemo" and vendor "Demo", selects it, shows
 * the status view and starts the demo connection. It then posts the control and display setup to
 * the activity's handler 100 ms later. The title, the 20 service labels and the rank are fixed,
 * connect does nothing, and launches always go to DemoEZCastActivity.
 */
package com.teltetix.iezvu.mode2;

import android.widget.ImageView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.demo.DemoEZCastActivity;
import com.teltetix.iezvu.demo.DemoInfo;
import com.teltetix.iezvu.service.ServiceBitmask;

import java.net.InetAddress;
import java.util.HashMap;

public class DemoMode extends AbstractDeviceController {
    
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
        ImageView logo = (ImageView) getMainActivity().findViewById(R.id.ez_cast2_logo);
        logo.setImageResource(R.drawable.ezcast_demo_logo);

        DemoInfo info = new DemoInfo();
        // The cast fixes the static type of null as InetAddress for the setAddress call; the
        // device has no network address.
        info.setAddress((InetAddress) null);
        info.setName("EZCastDemo");
        info.setVendor("Demo");
        DemoDeviceInfo device = new DemoDeviceInfo(info);

        getMainActivity().selectDevice(device);

        getMainActivity().showStatusView();

        getMainActivity().startDemoConnection();

        // finish the setup later on the activity's handler
        getMainActivity().pendingTask = new Runnable() {
            @Override
            public void run() {
                getMainActivity().initControl();
                getMainActivity().initDisplay();
                getMainActivity().pendingTask = null;
                getMainActivity().refreshControls();
            }
        };
        // The setup runs no sooner than 100 ms later, not on the next handler turn as with post.
        getMainActivity().handler.postDelayed(getMainActivity().pendingTask, 100);

    }
    
    // maps each service to its name
    @SuppressWarnings("serial")
    private class ServiceMap extends HashMap<ServiceBitmask.ServiceType, String> {
        public void addService(ServiceBitmask.ServiceType s) {
           put(s, s.getServiceName());
        }
    }

    @Override
    public String getTitle() {
        return "&type=demo";
    }

    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getLabels() {
        // Builds a new map of 20 services on each call; a HashMap keeps no order.
        ServiceMap services = new ServiceMap();
        services.addService(ServiceBitmask.ServiceType.SERVICE_PHOTO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_CAMERA);
        services.addService(ServiceBitmask.ServiceType.SERVICE_MUSIC);
        services.addService(ServiceBitmask.ServiceType.SERVICE_VIDEO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_DLNA);
        services.addService(ServiceBitmask.ServiceType.SERVICE_EZMIRROR);
        services.addService(ServiceBitmask.ServiceType.SERVICE_DOCUMENT);
        services.addService(ServiceBitmask.ServiceType.SERVICE_WEB);
        services.addService(ServiceBitmask.ServiceType.SERVICE_SETTING);
        services.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_VIDEO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE);
        services.addService(ServiceBitmask.ServiceType.SERVICE_COMMENT);
        services.addService(ServiceBitmask.ServiceType.SERVICE_UPDATE);
        services.addService(ServiceBitmask.ServiceType.SERVICE_RADIO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_HELP);
        services.addService(ServiceBitmask.ServiceType.SERVICE_WIFIAP);
        services.addService(ServiceBitmask.ServiceType.SERVICE_SOCIAL);
        services.addService(ServiceBitmask.ServiceType.SERVICE_EZCHANNEL);
        services.addService(ServiceBitmask.ServiceType.SERVICE_APPS);
        services.addService(ServiceBitmask.ServiceType.SERVICE_SHOPPING);
        return services;
    }

    @Override
    public int getDeviceRank(DeviceInfo deviceInfo) {
        // A fixed rank that is the same for every device passed in.
        return 210431;
    }

    @Override
    public String getDeviceLabel(DeviceInfo deviceInfo) {
        // Class.toString adds a prefix, e.g. "class com.teltetix.iezvu.demo.DemoDeviceInfo".
        return deviceInfo.getClass().toString();
    }

    @Override
    public void connect(DeviceInfo deviceInfo) {
    }

    @Override
    public LaunchTarget getLaunchTarget(int layoutId) {
        // layoutId is ignored: it always launches DemoEZCastActivity with task reuse off.
        return new LaunchTarget(DemoEZCastActivity.class, false);
    }

}
