/*
 * Shared connection lifecycle for the projector APIs. The constructor takes the projector from the
 * builder's device. Connect opens one connection through RemoteDisplayManager and registers for
 * its errors, and disconnect undoes those steps in reverse order. Subclasses override onConnected
 * and onDisconnected to attach their own listeners, and read the protected session field, which is
 * null whenever no connection is open. Connection errors go on to the builder's connection
 * manager.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ApiBuilder;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.TrackableApi;
import com.teltetix.falcon.Falcon;
import com.teltetix.stream.MultiRegionsStatus;
import com.teltetix.stream.RemoteDisplayConnection;
import com.teltetix.stream.RemoteDisplayManager;

public class PigeonBaseApi extends TrackableApi implements Api, RemoteDisplayConnection.ErrorListener {
    protected Falcon.ProjectorInfo projectorInfo;
    protected RemoteDisplayConnection session;
    protected ConnectionManager connectionManager;

    public <T> PigeonBaseApi(ApiBuilder<?> apiBuilder) {
        super(apiBuilder);
        // The device must be a PigeonDeviceInfo; any other type fails here with a
        // ClassCastException.
        PigeonDeviceInfo deviceInfo = (PigeonDeviceInfo) apiBuilder.getDevice();
        projectorInfo = deviceInfo.getProjectorInfo();
        connectionManager = apiBuilder.getConnectionManager();
    }

    @Override
    public void connect() {
        // Calls made while already connected are ignored, so at most one connection is held at a
        // time.
        if (session == null) {
            session = RemoteDisplayManager.createConnection(projectorInfo.getAddress(), projectorInfo);
            session.addErrorListener(this);
            // The subclass hook runs before the superclass is told of the connection, so its
            // listeners are already in place.
            onConnected(session);
            super.connect();
        }
    }

    @Override
    public void disconnect() {
        if (session != null) {
            // The hook runs while the session is still live, so subclasses can detach listeners
            // before the connection is released.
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
    public void onConnectionFailed(RemoteDisplayConnection conn, Exception cause) {
        if (connectionManager != null) {
            connectionManager.onConnectionFailed(this, cause);
        }
    }

    /**
     * Returns 0 when not connected or when the connection does not report its dimensions; getWidth
     * behaves the same way.
     */
    public int getHeight() {
        if(session instanceof MultiRegionsStatus){
            return ((MultiRegionsStatus) session).getHeight();
        }
        return 0;
    }

    public int getWidth() {
        if(session instanceof MultiRegionsStatus){
            return ((MultiRegionsStatus) session).getWidth();
        }
        return 0;
    }
}
