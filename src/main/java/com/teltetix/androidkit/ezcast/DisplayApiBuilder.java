/*
 * Fluent builder for a DisplayApi: its setters return this so calls chain, and build() passes the
 * builder itself to the device's createDisplayApi, so the device can read the listener back
 * through getDisplayListener.
 */
package com.teltetix.androidkit.ezcast;

/**
 * Builds the device's DisplayApi.
 */
public class DisplayApiBuilder extends ApiBuilder<DisplayApi> {
    private DisplayApi.DisplayListener displayListener;

    public DisplayApiBuilder(EzCastSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    public DisplayApiBuilder setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    public DisplayApiBuilder setDisplayListener(DisplayApi.DisplayListener listener) {
        this.displayListener = listener;
        return this;
    }

    public DisplayApi.DisplayListener getDisplayListener() {
        return displayListener;
    }

    @Override
    public DisplayApi build() {
        // With no device this returns null rather than throwing, and LanDeviceInfo's
        // createDisplayApi also returns null.
        return getDevice() != null ? getDevice().createDisplayApi(this) : null;
    }
}
