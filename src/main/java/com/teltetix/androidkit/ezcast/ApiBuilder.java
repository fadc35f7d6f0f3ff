package com.teltetix.androidkit.ezcast;

import android.content.Context;

/**
 * Collects what an api needs (sdk, device, connection manager); build() asks the device for its
 * own kind of api, or gives null when the device has none of that kind.
 */
public abstract class ApiBuilder<T> {
    private final EzCastSdk sdk;
    private final DeviceInfo device;
    protected ConnectionManager connectionManager;

    public ApiBuilder(EzCastSdk sdk, DeviceInfo device) {
        this.sdk = sdk;
        this.device = device;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public Context getContext() {
        return sdk != null ? sdk.getContext() : null;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public abstract T build();
}
