/*
 * Connects a caller to a display session in both directions. Screen frames go out to the session
 * held by the base class: H.264, JPEG or YUV data, or a resend of the last image. Session events
 * come back to the DisplayListener taken from the builder. attachListeners installs one session
 * listener and detachListeners removes that same instance. Every send is skipped when no session
 * is present.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import android.graphics.YuvImage;

import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;

import java.io.InputStream;

import base.ApiBase;
import media.format.DisplaySession;

public class DisplayApiImpl extends ApiBase implements DisplayApi {
    public DisplayApiImpl(DisplayApiBuilder builder) {
        super(builder);
        // Can be null; each callback below checks it before relaying, so with no listener, session
        // events are dropped.
        mDisplayListener = builder.getDisplayListener();
    }

    @Override
    protected void attachListeners(DisplaySession session) {
        // Each callback passes this API object, not the session argument, so the DisplayListener
        // always receives DisplayApiImpl.
        mSessionListener = new DisplaySession.SessionListener() {
            @Override
            public void onRemoteDisconnectRequested(DisplaySession session) {
                if (mDisplayListener != null) {
                    mDisplayListener.remoteRequestToDisconnect(DisplayApiImpl.this);
                }
            }

            @Override
            public void onRemoteStartDisplayingRequested(DisplaySession session, int width, int height) {
                if (mDisplayListener != null) {
                    mDisplayListener.remoteRequestToStartDisplaying(DisplayApiImpl.this, width, height);
                }
            }

            @Override
            public void onRemoteStopDisplayingRequested(DisplaySession session) {
                if (mDisplayListener != null) {
                    mDisplayListener.remoteRequestToStopDisplaying(DisplayApiImpl.this);
                }
            }

            @Override
            public void onPositionChanged(DisplaySession session, int position, int duration) {
                if (mDisplayListener != null) {
                    mDisplayListener.positionDidChange(DisplayApiImpl.this, position, duration);
                }
            }
        };
        session.setSessionListener(mSessionListener);
    }

    /**
     * Removal uses the instance stored by the last attachListeners call, so it only matches if
     * attach ran earlier on this object; a second attach overwrites the field.
     */
    @Override
    protected void detachListeners(DisplaySession session) {
        session.removeSessionListener(mSessionListener);
    }

    private DisplaySession.SessionListener mSessionListener;
    private DisplayListener mDisplayListener;

    @Override
    public void sendH264EncodedScreenData(byte[] encodedData, int size, int tsec) throws Exception {
        // Same single read of the session field as the other send methods, so the null check and
        // the call see one reference.
        DisplaySession session = this.session;
        if (session != null) {
            session.sendH264EncodedData(encodedData, size, tsec);
        }
    }

    @Override
    public void sendJpegEncodedScreenData(InputStream stream, long tmpUs) throws Exception {
        DisplaySession session = this.session;
        if (session != null) {
            session.sendJpegEncodedData(stream);
        }
    }

    @Override
    public void sendYuvScreenData(YuvImage yuvImage, int position)
            throws Exception {
        DisplaySession session = this.session;
        if (session != null) {
            session.sendYuvScreenData(yuvImage, position);
        }
    }

    @Override
    public void resendLastImage() throws Exception {
        DisplaySession session = this.session;
        if (session != null) {
            session.resendLastImage();
        }
    }

    @Override
    public void startDisplaying() {
        // Starting and stopping display only switch the base class's Wi-Fi display tracking; no
        // session call is made here.
        startTrackingWifiDisplay();
    }

    @Override
    public void stopDisplaying() {
        stopTrackingWifiDisplay();
    }
}
