/*
 * Fans searches out to the finders handed to setup and relays their device add and remove reports
 * to the listeners. Searches run only after the sdk is initialized, while stop reaches each finder
 * regardless. Notifications are posted to the handler from setup, or to the main looper when none
 * was given, so listeners run there. setup must come before any notification, since the handler is
 * null until then.
 */
package com.teltetix.androidkit.ezcast;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds receivers of every kind through its finders and tells the listeners, on the sdk's
 * handler, when one appears or goes.
 */
public class DeviceFinder {

    public interface Listener {
        void onDeviceAdded(DeviceFinder finder, DeviceInfo device);

        void onDeviceRemoved(DeviceFinder finder, DeviceInfo device);
    }

    /**
     * A copy-on-write list lets a listener add or remove listeners while a notification iterates;
     * addListener skips a listener already present.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<DeviceFinderBase> finders = new ArrayList<>();
    private final EzCastSdk sdk;
    private Handler handler;

    DeviceFinder(EzCastSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * Replaces the whole finder list rather than adding to it.
     */
    void setup(Handler handler, List<DeviceFinderBase> finders) {
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.finders.clear();
        this.finders.addAll(finders);
    }

    public void addListener(Listener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Builds a fresh list on each call from every finder's devices in finder order; duplicates are
     * not removed.
     */
    public List<DeviceInfo> getDevices() {
        List<DeviceInfo> devices = new ArrayList<>();
        for (DeviceFinderBase f : finders) {
            devices.addAll(f.getDevices());
        }
        return devices;
    }

    /**
     * Nothing is searched until the sdk is initialized with its key and secret.
     */
    public void search() {
        if (sdk.isInitialized()) {
            for (DeviceFinderBase f : finders) {
                f.search();
            }
        }
    }

    /**
     * Same gate as search(); each finder gets the name.
     */
    public void search(String name) {
        if (sdk.isInitialized()) {
            for (DeviceFinderBase f : finders) {
                f.search(name);
            }
        }
    }

    public void stop() {
        for (DeviceFinderBase f : finders) {
            f.stop();
        }
    }

    /**
     * The device is captured now, but the listeners are read when the post runs, so a listener
     * added in between is told too.
     */
    public void notifyListeneroOnDeviceAdded(final DeviceInfo device) {
        handler.post(() -> {
            for (Listener l : listeners) {
                l.onDeviceAdded(DeviceFinder.this, device);
            }
        });
    }

    public void notifyListeneroOnDeviceRemoved(final DeviceInfo device) {
        handler.post(() -> {
            for (Listener l : listeners) {
                l.onDeviceRemoved(DeviceFinder.this, device);
            }
        });
    }
}
