/*
 * Fluent builder for a MessageApi; unlike the other builders, its connection-manager setter takes
 * the MessageApi.ConnectionManager subtype, which adds an onDisconnect callback.
 */
package com.teltetix.androidkit.ezcast;

/**
 * Builds the device's MessageApi.
 */
public class MessageApiBuilder extends ApiBuilder<MessageApi> {
    private MessageApi.MessageListener messageListener;

    public MessageApiBuilder(EzCastSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    public MessageApiBuilder setConnectionManager(MessageApi.ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    public MessageApiBuilder setMessageListener(MessageApi.MessageListener listener) {
        this.messageListener = listener;
        return this;
    }

    public MessageApi.MessageListener getMessageListener() {
        return messageListener;
    }

    @Override
    public MessageApi build() {
        // Returns null with no device, and LanDeviceInfo's createMessageApi also returns null
        // unless a subclass overrides it.
        return getDevice() != null ? getDevice().createMessageApi(this) : null;
    }
}
