/*
 * Display api of the Android receiver. When the link connects, it registers a listener that
 * forwards the receiver's start, stop, position and disconnect requests to the builder's
 * DisplayListener, with this object as the source. That listener is removed on disconnect. The
 * frame-sending methods pass images straight to the current session and do nothing while there is
 * none. Start and stop map to tracking the wifi display.
 */
package com.teltetix.androidkit.ezcast.imp.androidrx;

import android.graphics.YuvImage;

import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.imp.LinkApi;
import com.teltetix.stream.RemoteDisplayConnection;

import java.io.InputStream;

/**
 * The Android receiver's display api: frames over its link, its requests to the listener.
 */
public class DeviceItem extends LinkApi implements DisplayApi {
    /**
     * May be null, so each forwarded request checks it before calling.
     */
    private final DisplayListener displayListener;
    /**
     * Kept so onDisconnected can remove the same instance it added; replaced on each connect.
     */
    private RemoteDisplayConnection.ConnectionListener requests;

    public DeviceItem(DisplayApiBuilder builder) {
        super(builder);
        displayListener = builder.getDisplayListener();
    }

    @Override
    protected void onConnected(RemoteDisplayConnection session) {
        // A new listener is made on each connect. It reports DeviceItem.this rather than the
        // connection c, so the app sees the api object.
        requests = new RemoteDisplayConnection.ConnectionListener() {
            @Override
            public void requestToStartDisplaying(RemoteDisplayConnection c, int width, int height) {
                if (displayListener != null) {
                    displayListener.remoteRequestToStartDisplaying(DeviceItem.this, width, height);
                }
            }

            @Override
            public void requestToStopDisplaying(RemoteDisplayConnection c) {
                if (displayListener != null) {
                    displayListener.remoteRequestToStopDisplaying(DeviceItem.this);
                }
            }

            @Override
            public void positionDidChange(RemoteDisplayConnection c, int position, int length) {
                if (displayListener != null) {
                    displayListener.positionDidChange(DeviceItem.this, position, length);
                }
            }

            @Override
            public void requestToDisconnect(RemoteDisplayConnection c) {
                if (displayListener != null) {
                    displayListener.remoteRequestToDisconnect(DeviceItem.this);
                }
            }
        };
        session.addListener(requests);
    }

    @Override
    protected void onDisconnected(RemoteDisplayConnection session) {
        // Removes the listener added in onConnected; the field keeps that instance until the next
        // connect.
        session.removeListener(requests);
    }

    @Override
    public void startDisplaying() {
        startTrackingWifiDisplay();
    }

    @Override
    public void stopDisplaying() {
        stopTrackingWifiDisplay();
    }

    @Override
    public void resendLastImage() throws Exception {
        // session is the inherited link and is null while not connected; in that case the frame is
        // dropped without an error.
        if (session != null) {
            session.resendLastImage();
        }
    }

    @Override
    public void sendJpegEncodedScreenData(InputStream jpeg, long timeout) throws Exception {
        if (session != null) {
            session.sendJpegEncodedScreenData(jpeg);
        }
    }

    @Override
    public void sendYuvScreenData(YuvImage image, int rotation) throws Exception {
        if (session != null) {
            session.sendYuvScreenData(image, rotation);
        }
    }

    @Override
    public void sendH264EncodedScreenData(byte[] data, int offset, int length) throws Exception {
        if (session != null) {
            session.sendH264EncodedScreenData(data, offset, length);
        }
    }
}
