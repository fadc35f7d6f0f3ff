/*
 * TrackableApi that opens one RemoteDisplayConnection on connect() and releases it on
 * disconnect(), calls the onConnected and onDisconnected hooks for subclasses, and forwards
 * connection errors to the builder's connection manager. Each call does nothing when the session
 * is already in the requested state.
 */
package com.teltetix.androidkit.ezcast.imp;

import com.teltetix.androidkit.ezcast.ApiBuilder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.TrackableApi;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.falcon.Falcon;
import com.teltetix.stream.RemoteDisplayConnection;
import com.teltetix.stream.RemoteDisplayManager;

/**
 * One link to a LAN receiver from connect() to disconnect(); link errors go to
 * the builder's connection manager.
 */
public class LinkApi extends TrackableApi implements RemoteDisplayConnection.ErrorListener {
    protected RemoteDisplayConnection session;

    public LinkApi(ApiBuilder<?> builder) {
        super(builder);
    }

    @Override
    public void connect() {
        if (session == null) {
            DeviceInfo device = getBuilder().getDevice();
            // Projectors connect through their ProjectorInfo; every other device must be a
            // LanDeviceInfo, since its port is read through that cast.
            if (device instanceof PigeonDeviceInfo) {
                Falcon.ProjectorInfo info = ((PigeonDeviceInfo) device).getProjectorInfo();
                session = RemoteDisplayManager.createConnection(info.getAddress(), info);
            } else {
                session = RemoteDisplayManager.createConnection(device.getIpAddress(), ((LanDeviceInfo) device).getPort(), null);
            }
            session.addErrorListener(this);
            // The hook runs before the connected flag is set, so a subclass attaches while
            // isConnected() is still false.
            onConnected(session);
            super.connect();
        }
    }

    @Override
    public void disconnect() {
        if (session != null) {
            // The hook runs while the session is still open, before the error listener is removed
            // and the connection is released.
            onDisconnected(session);
            session.removeErrorListener(this);
            RemoteDisplayManager.releaseConnection(session);
            session = null;
            super.disconnect();
        }
    }

    protected void onConnected(RemoteDisplayConnection session) {
    }

    protected void onDisconnected(RemoteDisplayConnection session) {
    }

    @Override
    public void onConnectionFailed(RemoteDisplayConnection connection, Exception cause) {
        if (getBuilder().getConnectionManager() != null) {
            getBuilder().getConnectionManager().onConnectionFailed(this, cause);
        }
    }
}
