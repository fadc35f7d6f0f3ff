/*
 * Keeps a live list of the receivers reported by LanDiscovery. Each found reply is turned by
 * create into a device of the kind it names and stored under its discovery key. Each lost key
 * removes that device, and the outer DeviceFinder is told of both events. Every access to the map
 * holds its lock, and listeners are notified after the lock is released. search and stop only
 * start and stop discovery, optionally filtered by name.
 */
package com.teltetix.androidkit.ezcast.imp.bonjour;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceFinderBase;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.falcon.LanDiscovery;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

/**
 * Finds the receivers that are not projectors (AirPlay, DLNA, Chromecast, Android receivers)
 * through LanDiscovery; their replies carry what a Bonjour service would announce.
 */
public class BonjourDeviceFinder extends DeviceFinderBase {
    /**
     * Keeps insertion order, so getDevices lists receivers in the order first found; a repeated
     * key replaces the value without moving it.
     */
    private final Map<String, DeviceInfo> devices = new LinkedHashMap<>();
    private final LanDiscovery discovery = new LanDiscovery(new LanDiscovery.Listener() {
        @Override
        public void onFound(String key, InetAddress address, JSONObject info) {
            DeviceInfo device = create(address, info);
            // A reply of an unknown kind gives null and is neither stored nor announced.
            if (device != null) {
                synchronized (devices) {
                    devices.put(key, device);
                }
                // A repeated key is announced as added again, after replacing its old entry.
                getDeviceFinder().notifyListeneroOnDeviceAdded(device);
            }
        }

        @Override
        public void onLost(String key) {
            DeviceInfo device;
            synchronized (devices) {
                device = devices.remove(key);
            }
            if (device != null) {
                getDeviceFinder().notifyListeneroOnDeviceRemoved(device);
            }
        }
    });

    public BonjourDeviceFinder(DeviceFinder deviceFinder) {
        super(deviceFinder);
    }

    /**
     * Copies every reply field as a string property and adds "address" from the sender, so
     * BonjourDeviceInfo can fall back to it when the record carries no IPv4 address. For example,
     * {"kind":"airplay","name":"TV","port":7000} becomes an AirPlay service named TV on port 7000.
     * A missing port gives 0, and a missing kind gives "", which returns null.
     */
    static DeviceInfo create(InetAddress address, JSONObject info) {
        Map<String, String> properties = new HashMap<>();
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            properties.put(key, info.optString(key));
        }
        properties.put("address", address.getHostAddress());
        String name = info.optString("name");
        int port = info.optInt("port");
        switch (info.optString("kind")) {
            case "airplay":
                return new AirPlayDeviceInfo(ServiceInfo.create("_airplay._tcp.local.", name, port, 0, 0, properties));
            case "chromecast":
                return new GoogleCastDeviceInfo(ServiceInfo.create("_googlecast._tcp.local.", name, port, 0, 0, properties));
            case "android":
                return new AndroidRxInfo(ServiceInfo.create("_ezscreen._tcp.local.", name, port, 0, 0, properties));
            case "dlna":
                return new DlnaDeviceInfo(name, address.getHostAddress(), port, properties);
            default:
                return null;
        }
    }

    @Override
    public List<DeviceInfo> getDevices() {
        synchronized (devices) {
            return new ArrayList<>(devices.values());
        }
    }

    @Override
    public void search() {
        discovery.start(null);
    }

    @Override
    public void search(String name) {
        discovery.start(name);
    }

    @Override
    public void stop() {
        discovery.stop();
    }
}
