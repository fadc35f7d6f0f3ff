/*
 * Base fragment that captures its own view for the connected display. On view creation it
 * registers for device changes, picks H.264 or image capture by device support and starts capture
 * of the capture view. onStart and onStop start and stop the capture session. A DisplayCondition,
 * when set, can block or disallow display. The DisplayState is saved across recreation and
 * remembers whether a subclass paused display, so onStart won't restart it.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.view.CaptureView;

import app.control.MediaPlayerManager;
import app.util.Logger;
import app.mirror2.ApiManager;

public abstract class WifiDisplayFragment extends Fragment implements ApiManager.DeviceListener
{
    /**
     * Optional gate on display. isBlocked only suppresses the session start and stop in onStart
     * and onStop. isAllowed also guards capture setup, refreshCast, startDisplay and stopDisplay.
     */
    public interface DisplayCondition {
        public boolean isBlocked();
        public boolean isAllowed();
    }
    public enum DisplayState {
        INIT,
        PAUSED,
        DISPLAY
    }
    private ApiManager displayController;
    protected CaptureView captureView;
    private DisplayState displayState = DisplayState.INIT;
    private DisplayCondition displayCondition;

    /**
     * Child class must implement this method to provide the layout resource id for their layout
     */
    protected abstract int getLayoutResId();

    /**
     * With no condition set, display is never blocked and always allowed.
     */
    private boolean isBlocked() {
        return displayCondition!=null ? displayCondition.isBlocked() : false;
    }

    private boolean isAllowed() {
        return displayCondition!=null ? displayCondition.isAllowed() : true;
    }

    private void stopDisplayIfNeeded() {
        // A WebViewerFragment that is mirroring the screen keeps the player's state; every other
        // case restores the player's previous state.
        if (this instanceof WebViewerFragment) {
            if (isScreenMirroring()) {
                return;
            }
        }
        MediaPlayerManager.getInstance().getPlayer().restorePreviousState();
    }

    private void updateCaptureType() {
        if (captureView!=null) {
            // Uses H.264 capture when the device supports image-to-H.264 conversion, and image
            // capture otherwise.
            if (getDeviceInfo().supportImageToH264())
                captureView.setCatureType(CaptureView.CaptureType.TYPE_H264);
            else
                captureView.setCatureType(CaptureView.CaptureType.TYPE_IMAGE);
        }

    }

    @Override
    public void onDeviceChanged(DeviceInfo newDeviceInfo) {
        updateCaptureType();
    }

    protected DeviceInfo getDeviceInfo() {
        return MediaPlayerManager.getInstance().getDeviceInfo();
    }

    protected boolean isScreenMirroring() {
        return MediaPlayerManager.getInstance().getPlayer().isH264Streaming();
    }

    protected boolean isStreamingActive() {
        return MediaPlayerManager.getInstance().getPlayer().isStreamerPlaying();
    }

    protected void stopDisplayIfAllowed() {
        if (isAllowed()) {
            displayController.refreshCast();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState!=null) {
            // Restores the state saved by onSaveInstanceState, so a paused display stays paused
            // after recreation.
            displayState = (DisplayState)savedInstanceState.getSerializable("com.teltetix.WifiDisplayFragment.pause_display");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutResId(), container, false);
        captureView = (CaptureView) view.findViewById(R.id.capture_view);
        displayController = MediaPlayerManager.getInstance().getPlayer();
        // Registered here and removed in onDestroyView, so device changes update the capture type
        // only while the view exists.
        displayController.addDeviceListener(this);
        if (isAllowed()) {
            Bundle bundle = getArguments();
            // Requires fragment arguments; the category is passed as the capture name.
            String category = bundle.getString("com.teltetix.MediaPlayerWindow.category");
            updateCaptureType();
            displayController.startCaptureWithName(captureView, category);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        displayController.removeDeviceListener(this);
        // While the streamer is playing, leaving the view does not touch the player state.
        if (!isStreamingActive()) {
            stopDisplayIfNeeded();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Logger.d("WifiDisplayFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.d("WifiDisplayFragment", "onResume");
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("com.teltetix.WifiDisplayFragment.pause_display",displayState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // INIT and DISPLAY resume the capture session; PAUSED, set by stopDisplay, stays stopped
        // until startDisplay.
        switch (displayState) {
            case INIT:
            case DISPLAY:
                if (isAllowed() && !isBlocked()) {
                    displayController.startCaptureSession();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onStop() {
            super.onStop();
            // Uses the same check as onStart, so a stop only happens where a start could have.
            if (isAllowed() && !isBlocked()) {
                displayController.stopLiveCam();
            }
    }

    protected void setDisplayCondition(DisplayCondition condition) {
        displayCondition = condition;
    }


    protected void startDisplay() {
        // The state is recorded even when display is not allowed, so a later onStart acts on it if
        // the condition allows by then.
        displayState = DisplayState.DISPLAY;
        if (isAllowed()) {
            Bundle bundle = getArguments();
            String category = bundle.getString("com.teltetix.MediaPlayerWindow.category");
            displayController.startCaptureWithName(captureView, category);

            displayController.startCaptureSession();
        }
    }

    protected void stopDisplay() {
        displayState = DisplayState.PAUSED;
        if (isAllowed()) {
            // For Google Cast devices with media still streaming, display is left running; every
            // other case pauses it.
            if (displayController.isStreamerPlaying() && getDeviceInfo() instanceof GoogleCastDeviceInfo) {
                Logger.d("WifiDisplayFragment", "don't stop application for googlecast if still mediastreaming");

            } else {
                displayController.pauseDisplay();

            }
        }
    }

}
