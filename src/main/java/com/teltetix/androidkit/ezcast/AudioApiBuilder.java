/*
 * Builder for the device's audio api: the connection manager is set fluently, and build() has the
 * device create the api.
 */
package com.teltetix.androidkit.ezcast;

/**
 * Builds the device's AudioApi.
 */
public class AudioApiBuilder extends ApiBuilder<AudioApi> {
    public AudioApiBuilder(EzCastSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    public AudioApiBuilder setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    @Override
    public AudioApi build() {
        // Gives null when no device was given.
        return getDevice() != null ? getDevice().createAudioApi(this) : null;
    }
}
