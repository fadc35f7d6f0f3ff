/*
 * Abstract base for one discovery source: it holds the DeviceFinder given at construction, and
 * subclasses list found devices, search for all or by name, and stop.
 */
package com.teltetix.androidkit.ezcast;

import java.util.List;

/**
 * One way of finding receivers; reports them to its DeviceFinder.
 */
public abstract class DeviceFinderBase {
    private final DeviceFinder deviceFinder;

    public DeviceFinderBase(DeviceFinder deviceFinder) {
        this.deviceFinder = deviceFinder;
    }

    public DeviceFinder getDeviceFinder() {
        return deviceFinder;
    }

    public abstract List<DeviceInfo> getDevices();

    public abstract void search();

    public abstract void search(String name);

    public abstract void stop();
}
