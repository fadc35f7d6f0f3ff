package com.teltetix.androidkit.ezcast.imp.bonjour;

import android.os.Parcel;

import com.teltetix.androidkit.ezcast.imp.LanDeviceInfo;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

/**
 * A receiver announced as a Bonjour (mDNS) service: name, port and TXT properties. The address
 * is the service's, or the "address" property when the service was reported without one.
 */
public abstract class BonjourDeviceInfo extends LanDeviceInfo {

    public BonjourDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo.getName(), hostOf(serviceInfo), serviceInfo.getPort(), propertiesOf(serviceInfo));
    }

    protected BonjourDeviceInfo(Parcel in) {
        super(in);
    }

    private static String hostOf(ServiceInfo serviceInfo) {
        InetAddress[] addresses = serviceInfo.getInet4Addresses();
        return addresses.length > 0 ? addresses[0].getHostAddress() : serviceInfo.getPropertyString("address");
    }

    private static Map<String, String> propertiesOf(ServiceInfo serviceInfo) {
        Map<String, String> properties = new HashMap<>();
        for (Enumeration<String> names = serviceInfo.getPropertyNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            properties.put(name, serviceInfo.getPropertyString(name));
        }
        return properties;
    }

    public String getServiceProperty(String key) {
        return parameters.get(key);
    }
}
