/*
 * Collects the connection manager and the authorization listener, both set fluently, and has the
 * device create its AuthorizationApi from this builder.
 */
package com.teltetix.androidkit.ezcast;

/**
 * Builds the device's AuthorizationApi.
 */
public class AuthorizationApiBuilder extends ApiBuilder<AuthorizationApi> {
    private AuthorizationApi.AuthorizationListener authorizationListener;

    public AuthorizationApiBuilder(EzCastSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    public AuthorizationApiBuilder setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    /**
     * The listener is only stored here, for the device to read when build() passes this builder.
     */
    public AuthorizationApiBuilder setAuthorizationListener(AuthorizationApi.AuthorizationListener listener) {
        this.authorizationListener = listener;
        return this;
    }

    public AuthorizationApi.AuthorizationListener getAuthorizationListener() {
        return authorizationListener;
    }

    @Override
    public AuthorizationApi build() {
        // Gives null when no device was given.
        return getDevice() != null ? getDevice().createAuthorizationApi(this) : null;
    }
}
