/*
 * Fluent builder for a MediaPlayerApi: it stores an optional connection manager and state
 * listener, then build() asks the device to create the player from this builder. LinkMediaPlayer
 * reads the listener only once, in its constructor.
 */
package com.teltetix.androidkit.ezcast;

/**
 * Builds the device's MediaPlayerApi.
 */
public class MediaPlayerApiBuilder extends ApiBuilder<MediaPlayerApi> {
    private MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener;

    public MediaPlayerApiBuilder(EzCastSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    public MediaPlayerApiBuilder setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    public MediaPlayerApiBuilder setMediaPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        this.mediaPlayerStateListener = listener;
        return this;
    }

    public MediaPlayerApi.MediaPlayerStateListener getMediaPlayerStateListener() {
        return mediaPlayerStateListener;
    }

    @Override
    public MediaPlayerApi build() {
        // A null device gives a null player.
        return getDevice() != null ? getDevice().createMediaPlayerApi(this) : null;
    }
}
