/*
 * Coordinates the app's link to a cast receiver. It obtains display authorization through an
 * AuthorizationApi, then drives either a ScreenMirrorController (capture, JPEG or YUV frames,
 * H.264 frames) or a MediaPlayerController (URL playback), and relays SDK callbacks to registered
 * listener lists. The entry points that start content go through authorizeAndConnect, which either
 * builds a fresh authorizer and requests a display slot or grants the supplied listener at once;
 * the content work then runs inside that listener's grant callback. A stack of ApiState values
 * records what is being shown, so switchDevice and restorePreviousState can replay the right mode.
 * Device info and the current Activity come from the MediaPlayerManager singleton, and split count
 * and position are shared through DisplayPosition's static accessors.
 */
package com.teltetix.iezvu.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.YuvImage;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import app.util.Logger;
import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApi.AuthorizationListener;
import com.teltetix.androidkit.ezcast.AuthorizationApi.AuthorizationListener.DeniedReason;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApi.DisplayListener;
import com.teltetix.androidkit.ezcast.DisplayApi.Role;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApi.Cause;
import com.teltetix.androidkit.ezcast.MediaPlayerApi.MediaPlayerStateListener;
import com.teltetix.androidkit.ezcast.MediaPlayerApi.State;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.helper.StandbyImageHelper;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.ezdisplay.view.CaptureView;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.ControlEvent.DisplayControllerInfo;
import com.teltetix.iezvu.ControlEvent.DisplayControllerListener;
import com.teltetix.iezvu.ControlEvent.DisplayControllerState;
import com.teltetix.iezvu.mode2.AbstractDeviceController;
import com.teltetix.iezvu.helper.DisplayPosition;
import com.teltetix.iezvu.media.MediaPlayListService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiManager implements AuthorizationListener, DisplayListener, MediaPlayerStateListener, DisplayControllerListener {
    /**
     * Non-null only between a successful build in authorizeAndConnect and disconnect; isConnected
     * reports exactly this, and a null value lets the next authorization build a new one.
     */
    private AuthorizationApi authorizer;
    /**
     * Set only by connectToDisplay; this class's own authorization callbacks forward to it when it
     * is non-null.
     */
    private AuthorizationListener grantListener;
    private ControlEvent displayController;
    /**
     * Tag of the last granted capture; markMirrorStatus writes a preference for only three
     * specific tags.
     */
    private String sourceTag;
    /**
     * Cleared by switchDevice and set again only by allowDisplay; within this class it is read
     * only by isDisplayAllowed.
     */
    private boolean canDisplay = true;

    public class StreamRequest {
        public String url, title, thumbnailUrl;
        public long duration;
        public StreamRequest(String u, String t, long d, String thumb) {
            url = u;
            title = t;
            duration = d;
            thumbnailUrl = thumb;
        }
    }

    public enum ApiState {
        Idle,
        Display,
        H264_STREAMING,
        CAPTURE,
        Stream
    }

    /**
     * Last media request, written by StreamAuthorizationListener.startPlayback and read back by
     * restoreStreamState; it stays null until a playback has been attempted.
     */
    StreamRequest streamInfo; 
    MediaPlayerController mediaPlayer;
    ScreenMirrorController streamController;
    VideoView videoView;

    /**
     * Subtitle stream waiting for a media player to exist; StreamTask uploads it and clears it
     * before playback starts.
     */
    InputStream pendingStream = null;
    String pendingStreamName = null;
    /**
     * Remembered so that restorePreviousState can restart capture on the same view.
     */
    private CaptureView captureView = null;

    // History of states; the top element is the current state
    private Stack<ApiState> stateStack;

    /**
     * Each ArrayList is guarded by synchronizing on itself, and dispatch holds that lock while
     * calling out, so a listener that adds or removes itself inside a callback can make the loop
     * throw ConcurrentModificationException.
     */
    private ArrayList<MediaPlayerStateListener> mediaPlayerListeners = new ArrayList<MediaPlayerStateListener>();
    /**
     * Copy-on-write, so dispatch iterates a snapshot and a listener can remove itself during a
     * callback without error.
     */
    private CopyOnWriteArrayList<DisplayListener> displayListeners = new CopyOnWriteArrayList<DisplayListener>();
    private ArrayList<ConnectionManager> connectionManagers = new ArrayList<ConnectionManager>();
    private ArrayList<DeviceListener> deviceListeners = new ArrayList<DeviceListener>();
    private ArrayList<DisplayControllerListener> displayControllerListeners = new ArrayList<DisplayControllerListener>();

    public ApiManager() {
        stateStack = new Stack<ApiState>();
        // Seeding Idle means the stack is never empty, because restorePreviousState pops only when
        // two or more entries exist and popState pops only a Stream pushed above something.
        stateStack.push(ApiState.Idle);
    }

    @Override
    public void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int position) {
        if (grantListener!=null) {
            grantListener.authorizationIsGranted(authorizer, splitCount, position);
        }
    }

    @Override
    public void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason) {
        if (grantListener!=null) {
            grantListener.authorizationIsDenied(authorizer, reason);
        }
        MediaPlayerManager.getInstance().setActivity(MediaPlayerManager.getInstance().getActivity());
        // Shows a non-cancelable denial notice on the MediaPlayerManager activity after the grant
        // listener has been told.
        NonCancelableDialogFragment.newInstance(0, MediaPlayerManager.getInstance().getActivity().getString(R.string.message_request_denied), android.R.drawable.ic_dialog_info).show(MediaPlayerManager.getInstance().getActivity().getFragmentManager(), MediaPlayerManager.getInstance().getActivity().getString(R.string.title_request_denied));
    }

    /*********** Media Player Stuff *********************************************/
    public void addMediaPlayerListener(MediaPlayerStateListener l) {
        // Duplicates are ignored, so a listener registered twice still receives each event once.
        synchronized(mediaPlayerListeners) {
            if (!mediaPlayerListeners.contains(l)) {
                mediaPlayerListeners.add(l);
            }
        }
    }

    public void removeMediaPlayerListener(MediaPlayerStateListener l) {
        synchronized(mediaPlayerListeners) {
            if (mediaPlayerListeners.contains(l)) {
                mediaPlayerListeners.remove(l);
            }
        }
    }

    /*********** Display Stuff *********************************************/
    public void addDisplayListener(DisplayListener l) {
        synchronized(displayListeners) {
            if (!displayListeners.contains(l)) {
                displayListeners.add(l);
            }
        }
    }

    public void removeDisplayListener(DisplayListener l) {
        synchronized(displayListeners) {
            if (displayListeners.contains(l)) {
                displayListeners.remove(l);
            }
        }
    }

    public void addConnectionManager(ConnectionManager cm) {
        synchronized(connectionManagers) {
            if (!connectionManagers.contains(cm)) {
                connectionManagers.add(cm);
            }
        }
    }

    public void removeConnectionManager(ConnectionManager cm) {
        synchronized(connectionManagers) {
            if (connectionManagers.contains(cm)) {
                connectionManagers.remove(cm);
            }
        }
    }

    public void addDeviceListener(DeviceListener l) {
        synchronized(deviceListeners) {
            if (!deviceListeners.contains(l)) {
                deviceListeners.add(l);
            }
        }
    }

    public void removeDeviceListener(DeviceListener l) {
        synchronized(deviceListeners) {
            if (deviceListeners.contains(l)) {
                deviceListeners.remove(l);
            }
        }
    }


    public ControlEvent getDisplayController() {
        // Created lazily for the current device and activity; after releaseDisplayController the
        // next call builds a new one.
        if (displayController == null) {
            createDisplayController();
        }
        return displayController;
    }

    public void addDisplayControllerListener(DisplayControllerListener l) {
        synchronized (displayControllerListeners) {
            if (!displayControllerListeners.contains(l)) {
                displayControllerListeners.add(l);
            }
        }
    }

    public void removeDisplayControllerListener(DisplayControllerListener l) {
        synchronized (displayControllerListeners) {
            if (displayControllerListeners.contains(l)) {
                displayControllerListeners.remove(l);
            }
        }
    }

    @Override
    public void onStateChanged(ControlEvent controller, DisplayControllerState state) {
        // Events from the ControlEvent this class registered with in createDisplayController are
        // relayed to every registered controller listener.
        synchronized (displayControllerListeners) {
            for (DisplayControllerListener l : displayControllerListeners) {
                l.onStateChanged(controller, state);
            }
        }
    }

    @Override
    public void onStateChanged(ControlEvent controller, DisplayControllerState state, DisplayControllerInfo info) {
        synchronized (displayControllerListeners) {
            for (DisplayControllerListener l : displayControllerListeners) {
                l.onStateChanged(controller, state, info);
            }
        }
    }

    @Override
    public void onConnected(ControlEvent controller) {
        synchronized (displayControllerListeners) {
            for (DisplayControllerListener l : displayControllerListeners) {
                l.onConnected(controller);
            }
        }
    }

    @Override
    public void onError(ControlEvent controller, Exception e) {
        synchronized (displayControllerListeners) {
            for (DisplayControllerListener l : displayControllerListeners) {
                l.onError(controller, e);
            }
        }
    }

    @Override
    public void onDisconnected(ControlEvent controller) {
        synchronized (displayControllerListeners) {
            for (DisplayControllerListener l : displayControllerListeners) {
                l.onDisconnected(controller);
            }
        }
    }

    public void connectToDisplay(AuthorizationListener l, int splitCount, int pos) {
        // The same listener is the grant listener and the one handed to any new authorizer, so it
        // hears the grant directly.
        setGrantListener(l);
        authorizeAndConnect(MediaPlayerManager.getInstance().getDeviceInfo(), l, splitCount, pos);
    }

    private void setGrantListener(AuthorizationListener l) {
        this.grantListener = l;
    }

    private void authorizeAndConnect(DeviceInfo devInfo, AuthorizationListener l, int splitCount, int pos) {
        // A new authorizer is built when none exists for a generic device, or when the caller
        // names a split and position that differ from the stored ones; the device tested and used
        // is the one MediaPlayerManager currently holds.
        if ((authorizer == null && AbstractDeviceController.isGenericDevice(MediaPlayerManager.getInstance().getDeviceInfo())) || isPositionChanged(splitCount, pos)) {
            // Any previous authorizer is dropped first so that only one connection is kept.
            disconnect();

            authorizer = new AuthorizationApiBuilder(EzCastSdk.getSharedSdk(), MediaPlayerManager.getInstance().getDeviceInfo()).setAuthorizationListener(l).build();
            if (authorizer != null) {
                authorizer.connect();
                // The request is answered through the listener's grant or deny callback.
                authorizer.requestToDisplay(splitCount, pos);
            }
        } else {
            // Otherwise the listener is granted at once, on the calling thread, with the stored
            // split count and position, so repeat sends after the first grant run synchronously.
            l.authorizationIsGranted(authorizer, DisplayPosition.getSplitCount(), DisplayPosition.getPosition());
        }
    }

    private boolean isPositionChanged(int splitCount, int pos) {
        // A (0,0) request means no specific slot and never counts as a change. Example: with
        // stored split 4 and position 2, a request of (4,3) returns true, while (4,2) and (0,0)
        // return false.
        return (splitCount!=0||pos!=0) && (splitCount!=DisplayPosition.getSplitCount() || pos!=DisplayPosition.getPosition());
    }

    final void initStreamController() {
        streamController = new ScreenMirrorController();
        // This class becomes the controller's display listener, so remote display requests reach
        // displayListeners.
        streamController.setDisplayListener(this);
    }

    private ControlEvent createDisplayController() {
        displayController = new ControlEvent(MediaPlayerManager.getInstance().getDeviceInfo(), MediaPlayerManager.getInstance().getActivity());
        displayController.addDisplayControllerListener(this);
        return displayController;
    }

    public void releaseDisplayController() {
        // Detaches this class, releases the controller and nulls the field, so that
        // getDisplayController builds a new one.
        if (displayController != null) {
            displayController.removeDisplayControllerListener(this);
            displayController.release();
            displayController = null;
        }
    }

    public boolean isConnected() {
        return authorizer != null;
    }

    private void authorizeWithListener(DeviceInfo di, AuthorizationListener l) {
        // (0,0) never counts as a position change, so an existing authorizer is reused and its
        // grant is immediate.
        authorizeAndConnect(di, l, 0, 0);
    }

    public void disconnect() {
        if (authorizer != null) {
            authorizer.disconnect();
            authorizer = null;
        }
    }

    public void startCapture(final CaptureView view) {
        // Uses the tag "default", which markMirrorStatus never records.
        startNamedCapture(view, "default");
    }

    public void startNamedCapture(final CaptureView view, final String tag) {
        // Nothing is captured yet: the grant only records the tag and view and attaches the view,
        // and resumeCapture later starts capture and sets CAPTURE.
        authorizeWithListener(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int pos) {
                if (streamController == null) {
                    initStreamController();
                }
                sourceTag = tag;
                captureView = view;
                streamController.attachCaptureView(view);
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason) {
                disconnect();
                MediaPlayerManager.getInstance().setActivity(MediaPlayerManager.getInstance().getActivity());
                NonCancelableDialogFragment.newInstance(0, MediaPlayerManager.getInstance().getActivity().getString(R.string.message_request_denied), android.R.drawable.ic_dialog_info).show(MediaPlayerManager.getInstance().getActivity().getFragmentManager(), MediaPlayerManager.getInstance().getActivity().getString(R.string.title_request_denied));
            }
        });
    }

    public void resumeCapture() {
        // Does nothing until a capture grant has created the stream controller. The state changes
        // to CAPTURE before capture starts, so a previous H264_STREAMING state stops the mirror
        // service first.
        if (streamController != null) {
            reauthorizeCurrent();
            changeState(ApiState.CAPTURE);
            streamController.startCapture();
        }
    }

    public void onPositionChange(int splitCount, int pos) {
        if (streamController != null) {
            streamController.resumeDisplaying();
        }
    }

    public void reauthorizeCurrent() {
        onPositionChange(DisplayPosition.getSplitCount(), DisplayPosition.getPosition());
    }

    public void streamH264(final byte[] bytes, final int offset, final int size) {
        // Each frame goes through authorization again; after the first grant the existing
        // authorizer is reused and the frame is sent synchronously on the calling thread.
        authorizeWithListener(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationListener() {

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int pos) {
                if (streamController == null) {
                    initStreamController();
                }
                DisplayPosition.setSplitCount(splitCount);
                DisplayPosition.setPosition(pos);
                if (streamController != null) {
                    changeState(ApiState.H264_STREAMING);
                    streamController.sendH264Frame(bytes, offset, size);
                }
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason) {
                disconnect();
            }
        });
    }

    void changeState(ApiState state) {
        // Pushes only when the state differs from the top, so repeated calls do not grow the
        // history, and leaving H264_STREAMING for any other state stops the mirror service.
        // Example: stack [Idle, CAPTURE] plus Stream gives [Idle, CAPTURE, Stream], and a second
        // Stream call only logs.
        ApiState lastState = getCurrentState();
        if (lastState != state) {
            stateStack.push(state);

            if (state != ApiState.H264_STREAMING) {
                if (lastState == ApiState.H264_STREAMING) {
                    stopMirror();
                }
            }
            Logger.d("ApiManager", " lastState = " + lastState + ", newstate = " + state);
        } else {
            Logger.d("ApiManager", " same state = " + lastState);
        }
    }

    public ApiState getCurrentState() {
        return stateStack.size() > 0 ? stateStack.lastElement() : ApiState.Idle;
    }

    public ApiState getPreviousState() {
        // Entry just below the top, or Idle when fewer than two entries exist.
        return stateStack.size()>=2 ? stateStack.elementAt(stateStack.size()-2) : ApiState.Idle;
    }

    public void startDisplayStream(final InputStream stream, final long len) {
        // Sends one JPEG frame read from the stream after authorization and marks the Display
        // state.
        authorizeWithListener(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationListener() {

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int pos) {
                if (streamController == null) {
                    initStreamController();
                }
                DisplayPosition.setSplitCount(splitCount);
                DisplayPosition.setPosition(pos);
                if (streamController != null) {
                    changeState(ApiState.Display);
                    streamController.sendJpegFrame(stream, len);
                }
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason) {
                disconnect();
            }

        });
    }

    public void startYuvDisplay(final YuvImage image, final int quality) {
        // Sends one YUV frame at the given quality after authorization and marks the Display
        // state.
        authorizeWithListener(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int pos) {
                if (streamController == null) {
                    initStreamController();
                }
                DisplayPosition.setSplitCount(splitCount);
                DisplayPosition.setPosition(pos);
                if (streamController != null) {
                    changeState(ApiState.Display);
                    streamController.sendYuvFrame(image, quality);
                }
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason) {
                disconnect();
            }
        });
    }

    public void pauseStreaming() {
        if (streamController != null) {
            streamController.resendLastImage();
        }
    }

    public void resumeStreaming() {
        if (streamController != null) {
            streamController.pauseCapture();
        }
    }

    public void skipStreaming() {
        if (streamController != null) {
            streamController.resumeCapture();
        }
    }

    public void stopStreaming() {
        if (streamController != null) {
            streamController.stopDisplaying();
        }

    }

    public boolean startMediaStream(final Context ctx, final String url, final String title, final long duration, final String thumbnailUrl) {
        // Display mode is stopped before authorization so that media playback replaces it; the
        // method returns true whatever the authorization outcome.
        if (getCurrentState() == ApiState.Display && streamController != null) {
            streamController.stopDisplaying();
        }

        authorizeWithListener(MediaPlayerManager.getInstance().getDeviceInfo(), new StreamAuthorizationListener(this, url, title, duration, thumbnailUrl, ctx));
        return true;
    }

    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    public boolean isMediaPlaying() {
        return mediaPlayer != null ? mediaPlayer.pause() : false;
    }

    public boolean isMediaPaused() {
        return mediaPlayer != null ? mediaPlayer.resume() : false;
    }

    public void seekMediaPlayer(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seek(msec);
        }
    }

    public void pauseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.decreaseVolume();
        }
    }

    public void resumeMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.increaseVolume();
        }
    }

    public State getMediaPlayerState() {
        // Reports UNKNOWN when no player has been created.
        return (mediaPlayer!=null) ? mediaPlayer.getState() : State.UNKNOWN;
    }

    public void setPendingMedia(InputStream is, String name) {
        // With a player the subtitle is uploaded at once; otherwise only the latest pair is kept,
        // replacing any earlier pending one, for StreamAuthorizationListener to upload before
        // playback.
        if (mediaPlayer != null) {
            mediaPlayer.uploadSubtitle(is, name);
        } else {
            pendingStream = is;
            pendingStreamName = name;
        }
    }

    public boolean isDisplayAllowed() {
        return canDisplay;
    }

    public void allowDisplay() {
        canDisplay = true;
    }

    public void switchDevice(final DeviceInfo device) {
        // Stays false until allowDisplay is called; neither callback below restores it.
        canDisplay = false;
        // Dropping the authorizer and display controller first makes the authorization below build
        // a fresh connection, whose grant replays the mode that was active.
        disconnect();
        releaseDisplayController();
        authorizeWithListener(device, new AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int pos) {
                ApiState current = getCurrentState();
                // A device without H.264 support cannot resume mirroring, so the mode below it is
                // restored instead. Example: stack [Idle, CAPTURE, H264_STREAMING] on such a
                // device restores capture.
                if (!device.supportH264Streaming() && ApiState.H264_STREAMING == current) {
                    current = getPreviousState();
                }

                switch (current) {
                    case CAPTURE:
                        restoreCaptureState();
                        notifyDeviceListeners(device);
                        break;
                    case H264_STREAMING:
                        restoreH264State();
                        notifyDeviceListeners(device);
                        break;
                    case Stream:
                        restoreStreamState();
                        notifyDeviceListeners(device);
                        break;
                    // Display mode is resumed as capture.
                    case Display:
                        restoreCaptureState();
                        notifyDeviceListeners(device);
                        break;
                    case Idle:
                        if (streamController != null) {
                            streamController.restartSession();
                        }
                        notifyDeviceListeners(device);
                        break;
                }
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason) {
                // Listeners are told of the new device even when display is denied.
                notifyDeviceListeners(device);
            }
        });
    }

    private void restoreCaptureState() {
        if (streamController != null) {
            streamController.restartSession();
            resumeCapture();
        }
    }

    private void restoreStreamState() {
        releaseMediaPlayer();
        // Relies on streamInfo from an earlier playback; the request goes through authorization
        // again.
        startMediaStream(MediaPlayerManager.getInstance().getActivity(), streamInfo.url, streamInfo.title, streamInfo.duration, streamInfo.thumbnailUrl);
    }

    private void restoreH264State() {
        if (streamController != null) {
            // The session is restarted before the mirror service is told to start.
            streamController.restartSession();
            startMirror();
        }
    }

    public void releaseMediaPlayer() {
        // Playback is stopped only while playing or paused; then the player is disconnected and
        // dropped, so the next media grant builds a new one.
        if (mediaPlayer != null) {
            if (isMediaActive()) {
                mediaPlayer.stop();
            }
            mediaPlayer.disconnectPlayer();
            mediaPlayer = null;
        }
    }

    public void releaseStreamController() {
        if (streamController != null) {
            streamController.release();
            streamController = null;
        }
    }

    public void clearListeners() {
        // displayControllerListeners is not cleared here.
        mediaPlayerListeners.clear();
        displayListeners.clear();
        connectionManagers.clear();
        deviceListeners.clear();
    }

    public void resetAll() {
        // Disconnects before releasing the player and stream controller; listeners are cleared
        // last.
        disconnect();
        releaseMediaPlayer();
        releaseStreamController();
        clearListeners();
    }

    public void notifyDeviceListeners(DeviceInfo di) {
        synchronized (deviceListeners) {
            for (DeviceListener l : deviceListeners) {
                l.onDeviceChanged(di);
            }
        }
    }

    /**************** MediaPlayerStateListener **********************************/
    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {
        synchronized (mediaPlayerListeners) {
            for (MediaPlayerStateListener l : mediaPlayerListeners) {
                l.mediaPlayerDidStart(api);
            }
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, Cause reason) {
        synchronized (mediaPlayerListeners) {
            for (MediaPlayerStateListener l : mediaPlayerListeners) {
                l.mediaPlayerDidStop(api, reason);
            }
        }
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, int errorcode, String message) {
        synchronized (mediaPlayerListeners) {
            for (MediaPlayerStateListener l : mediaPlayerListeners) {
                l.mediaPlayerDidFailed(api, errorcode, message);
            }
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi api, long timeInMilliSeconds) {
        synchronized (mediaPlayerListeners) {
            for (MediaPlayerStateListener l : mediaPlayerListeners) {
                l.mediaPlayerTimeDidChange(api, timeInMilliSeconds);
            }
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi api, long durationInMilliSeconds) {
        synchronized (mediaPlayerListeners) {
            for (MediaPlayerStateListener l : mediaPlayerListeners) {
                l.mediaPlayerDurationIsReady(api, durationInMilliSeconds);
            }
        }
    }

    /******************* DisplayApi.DisplayListener impl **************************************/
    @Override
    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int splitCount, int position) {
        synchronized (displayListeners) {
            for (DisplayListener l : displayListeners) {
                l.remoteRequestToStartDisplaying(displayApi, splitCount, position);
            }
        }
    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
        synchronized (displayListeners) {
            for (DisplayListener l : displayListeners) {
                l.remoteRequestToStopDisplaying(displayApi);
            }
        }
    }

    @Override
    public void remoteRequestToDisconnect(final DisplayApi displayApi) {
        // The flag is set before dispatch, so listeners already see the remote disconnect.
        DisplayPosition.setRemoteDisconnected(true);
        synchronized (displayListeners) {
            for (DisplayListener l : displayListeners) {
                l.remoteRequestToDisconnect(displayApi);
            }
        }
    }

    @Override
    public void positionDidChange(DisplayApi displayApi, int splitCount, int position) {
        synchronized (displayListeners) {
            for (DisplayListener l : displayListeners) {
                l.positionDidChange(displayApi, splitCount, position);
            }
        }
    }

    @Override
    public void roleDidChange(DisplayApi displayApi, Role newRole) {
        synchronized (displayListeners) {
            for (DisplayListener l : displayListeners) {
                l.roleDidChange(displayApi, newRole);
            }
        }
    }

    private boolean isMediaActive() {
        return mediaPlayer!=null && (State.PLAYING == mediaPlayer.getState() || State.PAUSED == mediaPlayer.getState());
    }

    public void setVideoView(VideoView vv) {
        this.videoView = vv;
    }

    public interface DeviceListener {
        public void onDeviceChanged(DeviceInfo newDeviceInfo);
    }

    private void stopMirror() {
        // Below Lollipop nothing is sent to the screen-cast service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.content.Context context = MediaPlayerManager.getInstance().getActivity();
            Intent it = new Intent(context, ScreenCastService.class);
            it.setAction("com.teltetix.ezdisplay.service.stopmirror");
            context.startService(it);
        }
    }

    private void startMirror() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.content.Context context = MediaPlayerManager.getInstance().getActivity();
            // The media playlist service is stopped before mirroring is started.
            stopMediaService();

            Intent it = new Intent(context, ScreenCastService.class);
            it.setAction("com.teltetix.ezdisplay.service.initmirror");
            context.startService(it);
        }
    }

    public void popState() {
        // Only a Stream on top is removed; if capture lies beneath it, the capture source's mirror
        // status preference is set again.
        if (getCurrentState() == ApiState.Stream) {
            stateStack.pop();
            if (getCurrentState() == ApiState.CAPTURE) {
                markMirrorStatus();
            }
        }
    }

    public void pushStreamState() {
        changeState(ApiState.Stream);
    }

    public void restorePreviousState() {
        // Drops the top state when something lies below it, then re-enters the mode now on top
        // unless media is playing or paused. Example: stack [Idle, CAPTURE, Stream] becomes [Idle,
        // CAPTURE], and capture restarts on captureView.
        Activity context = MediaPlayerManager.getInstance().getActivity();
        ApiState current = getCurrentState();
        if (stateStack.size() >= 2) {
            stateStack.pop();
        }
        ApiState restore = getCurrentState();
        Logger.d("ApiManager", "currentState = " + current + " restoreState = " + restore);
        if (restore == ApiState.H264_STREAMING) {
            if (!isMediaActive()) {
                // The top is already H264_STREAMING here, so changeState only logs; displaying is
                // stopped and the mirror service started again.
                changeState(ApiState.H264_STREAMING);
                stopStreaming();
                startMirror();
            } else {
                Logger.d("ApiManager", "keep playing, don't change state");
            }
        } else if (restore == ApiState.CAPTURE) {
            if (!isMediaActive()) {
                // Status is recorded before startCapture, whose grant replaces sourceTag with
                // "default" and may run immediately.
                markMirrorStatus();
                startCapture(captureView);
                resumeCapture();
            } else {
                Logger.d("ApiManager", "keep playing, don't change state");
            }
        } else if (restore == ApiState.Display) {
            // Display mode is restored by sending the standby image.
            StandbyImageHelper.sendStandByImage(context);
        } else if (restore == ApiState.Stream) {
            //do nothing
        } else if (restore == ApiState.Idle) {
            //do nothing
        }
    }

    private void markMirrorStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MediaPlayerManager.getInstance().getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // Only these three tags produce a key, formed as the tag plus "_mirrorstatus"; commit
        // writes it synchronously.
        if ("web".equals(sourceTag) || "cloud_video".equals(sourceTag) || "ezchannel".equals(sourceTag)) {
            editor.putBoolean(sourceTag + "_mirrorstatus", true);
            editor.commit();
        }
    }

    private void stopMediaService() {
        Activity act = MediaPlayerManager.getInstance().getActivity();
        MediaPlayerManager.getInstance().setActivity(act);
        act.stopService(new Intent(act, MediaPlayListService.class));
    }
}
