/*
 * Connects this app to one cast receiver and routes everything it sends there: still images, raw
 * and H.264 frames, camera frames, audio buffers, media URLs, playlists and an IP camera stream.
 * Each public sender first calls authorize(), which either builds a new authorization for the
 * current device or calls the supplied listener straight back as granted. The grant callback then
 * lazily creates the session it needs: the display session, the streamer, the IP-camera media
 * session or the audio session. A stack of State values records what the receiver shows, so
 * restorePreviousState() and authorizeAndResume() can rebuild the lower activity after one ends or
 * after the device changes. Callbacks from the sessions and the remote-device channel come back
 * through this object and are forwarded to its listener lists.
 */
package app.mirror2;

import app.auth.CloudVideoService;
import app.auth.AppStorage;
import app.common.AppSettings;
import app.common.DebugHistory;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.debug.DebugInfo;
import app.host.ConfigProvider;
import app.util.Logger;
import media.MediaPlaylist;
import response.PlaylistItem;
import app.service2.ServiceBitmask.ServiceType;
import app.session.DeviceHandler;
import app.util2.StreamingStandby;
import app.util2.VideoSizeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonBaseApi;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastApi;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.CastPresentationScreen;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.activity.StandByImageHelper;
import com.teltetix.ezdisplay.activity.PasscodeDialogFragment;
import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.ezdisplay.view.CaptureView;
import com.teltetix.iezvu.RemoteDevice;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.BluetoothAudioHelper;
import com.teltetix.iezvu.helper.HostControlGateway;
import com.teltetix.iezvu.media.MediaPlayListService;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jcodec.common.model.Size;

/**
 * Acts both as the caller-facing player facade and as the single listener that every session
 * created here reports to. The sessions are handed `this` when they are built, so their events
 * reach the listener lists below. All session fields are created lazily inside grant callbacks and
 * are set back to null by their release methods, and the rest of the code checks for null before
 * using them.
 */
public class ApiManager implements MediaPlayerApi.MediaPlayerStateListener, DisplayApi.DisplayListener, RemoteDevice.RemoteDeviceListener, AuthorizationApi.AuthorizationListener, PasscodeDialogFragment.OnPasscodeListener, ConnectionManager {

    /**
     * Set to false by changeDevice() and otherwise changed only through setAutoConnect(); nothing
     * else in this class reads it.
     */
    private boolean autoConnectEnabled = true;
    /**
     * Holds a stream that arrives before a streamer exists. The next granted startPlayback or
     * startMediaStream uploads it on a background thread and then clears both fields.
     */
    private InputStream pendingStream = null;
    private String pendingStreamName = null;
    /**
     * Kept together with captureName so capture can be restarted with the same view and name when
     * restorePreviousState() or authorizeAndResume() returns to CAPTURE.
     */
    private CaptureView captureView = null;
    private String captureName = "default";
    /**
     * Service type that was current when the last URL or playlist stream started.
     * isServiceChanged() compares it to the current one, so an H.264 state is not revived under a
     * different service.
     */
    private ServiceType savedServiceType;

    /**
     * Arguments of the last startPlayback() call, recorded so resumePendingStream() can replay the
     * same URL, name, position and extra on a newly authorized non-Pigeon device.
     */
    public class PlaybackParams {
        public String url;
        public String name;
        public long startPosition;
        public String extra;

        public PlaybackParams(String uri, String nm, long posMs, String extr) {
            this.url = uri;
            this.name = nm;
            this.startPosition = posMs;
            this.extra = extr;
        }
    }
    /**
     * Null until the first startPlaybackStream() runs. While it is null, resumePendingStream()
     * falls back to currentMedia.
     */
    private PlaybackParams pendingPlayback;

    private TextureView mainTextureView;
    private TextureView secondaryTextureView;

    /**
     * Posts delayed work to the UI thread. The 500 ms retries in sendImageStream() and
     * showCastStandby() run here.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothAudioHelper bluetoothHelper = new BluetoothAudioHelper();

    /**
     * Set only after streamer.playMedia() returns without throwing, so a failed start leaves the
     * previous item in place for resuming.
     */
    private MediaPlaylist currentMedia = null;

    /**
     * Top of the stack is the current activity and the entries beneath it are what to return to.
     * The constructor and resetStateStack() both seed it with IDLE, and restorePreviousState()
     * never pops below one entry.
     */
    private Stack<State> stateStack;

    /**
     * Activities the receiver can be showing. IPCAM is pushed only by startIpCam(), and release()
     * and onProjectionCancelled() pop IPCAM and H264_STREAMING respectively through
     * restorePreviousState().
     */
    public enum State {
        IDLE,
        DISPLAY,
        H264_STREAMING,
        CAPTURE,
        STREAM,
        LIVECAM,
        IPCAM
    }

    /**
     * Copy-on-write lists let the fan-out loops iterate a snapshot. A listener added or removed
     * during a callback therefore takes effect from the next event, not the current one.
     */
    private CopyOnWriteArrayList<MediaPlayerApi.MediaPlayerStateListener> mediaPlayerListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DisplayApi.DisplayListener> displayListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<ConnectionManager> connectionListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<RemoteDevice.RemoteDeviceListener> ezcastListeners = new CopyOnWriteArrayList<>();

    /**
     * Non-null exactly while an authorization is held. isAuthorized(), isTrusted() and
     * getTargetWidth()/getTargetHeight() all derive from it.
     */
    private AuthorizationApi authorizationApi;
    /**
     * Set only by connect(). The class's own authorizationIsGranted/authorizationIsDenied forward
     * to it.
     */
    private AuthorizationApi.AuthorizationListener pendingAuthListener;
    private AirMicService mediaSession;
    private AirSetupService streamer;
    private RemoteDevice ezcastApi;
    private DeviceItem audioSession;
    /**
     * Package-private, unlike the other sessions. The grant callbacks recreate it whenever it is
     * null, and changeDevice(), resetAll() and resetSession() drop it.
     */
    DisplaySession displaySession;

    /**
     * Starts with IDLE on the stack, so getCurrentState() and getPreviousState() have a value
     * before any activity begins.
     */
    public ApiManager() {
        stateStack = new Stack<>();
        stateStack.push(State.IDLE);
    }

    private void resetStateStack() {
        stateStack.clear();
        stateStack.push(State.IDLE);
    }

    final void changeState(State state) {
        // Asking for the state that is already on top changes nothing: no push, no mirror stop and
        // no Bluetooth change.
        State currentState = getCurrentState();
        if (currentState != state) {
            // Going from CAPTURE to DISPLAY is not stacked. CAPTURE is popped and whatever lay
            // below it is resumed, so DISPLAY itself is never pushed in this case.
            if (currentState == State.CAPTURE && state == State.DISPLAY) {
                restorePreviousState();
                return;
            }
            // Under the camera service, LIVECAM and CAPTURE replace each other on top instead of
            // stacking. For example, [IDLE, LIVECAM] followed by changeState(CAPTURE) gives [IDLE,
            // CAPTURE], not [IDLE, LIVECAM, CAPTURE].
            if (getCurrentServiceType() == ServiceType.SERVICE_CAMERA) {
                if ((currentState == State.LIVECAM) && (state == State.CAPTURE)) {
                    stateStack.pop();
                } else if ((state == State.LIVECAM) && (currentState == State.CAPTURE)) {
                    stateStack.pop();
                }
            }
            stateStack.push(state);

            // Leaving H.264 mirroring for any other state stops the display output and tells
            // ScreenCastService to stop mirroring. H264_STREAMING stays in the stack below the new
            // state, so restorePreviousState() can later restart it.
            if (state != State.H264_STREAMING && currentState == State.H264_STREAMING) {
                if (displaySession != null) {
                    displaySession.stopDisplay();
                }
                stopMirror();
            }
            // Bluetooth audio runs only while mirroring and while the target size is 1x1, which
            // getTargetWidth()/getTargetHeight() report whenever the authorization is not a
            // PigeonBaseApi. Every other transition disconnects it.
            if ((state == State.H264_STREAMING) && (getTargetWidth() == 1) && (getTargetHeight() == 1)) {
                Logger.debug( "ApiManager", " connect bt audio if needed");
                startBluetoothAudio();
            } else {
                stopBluetoothAudio();
            }
            Logger.debug( "ApiManager", " lastState = " + currentState + ", newstate = " + state);
        } else {
            Logger.debug( "ApiManager", " same state = " + currentState);
        }
    }

    /**
     * Returns the entry just below the top, or IDLE when the stack holds fewer than two entries.
     * It only reads the stack and does not pop.
     */
    public State getPreviousState() {
        if (stateStack.size() >= 2) {
            return stateStack.elementAt(stateStack.size() - 2);
        } else {
            return State.IDLE;
        }
    }

    public interface DeviceListener {
        void onDeviceChanged(DeviceInfo deviceInfo);
    }

    /**
     * The lock makes the contains-then-add step atomic, so the same listener is never registered
     * twice even from two threads. The other add methods follow the same pattern.
     */
    public void addConnectionListener(ConnectionManager listener) {

        synchronized (this.connectionListeners) {
            if (!this.connectionListeners.contains(listener)) {
                this.connectionListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added does nothing. All remove methods behave this way.
     */
    public void removeConnectionListener(ConnectionManager listener) {

        synchronized (this.connectionListeners) {
            if (this.connectionListeners.contains(listener)) {
                this.connectionListeners.remove(listener);
            }
        }
    }

    public void addMediaPlayerListener(MediaPlayerApi.MediaPlayerStateListener listener) {

        synchronized (this.mediaPlayerListeners) {
            if (!this.mediaPlayerListeners.contains(listener)) {
                this.mediaPlayerListeners.add(listener);
            }
        }
    }

    public void removeMediaPlayerListener(MediaPlayerApi.MediaPlayerStateListener listener) {

        synchronized (this.mediaPlayerListeners) {
            if (this.mediaPlayerListeners.contains(listener)) {
                this.mediaPlayerListeners.remove(listener);
            }
        }
    }

    public void addDisplayListener(DisplayApi.DisplayListener listener) {

        synchronized (this.displayListeners) {
            if (!this.displayListeners.contains(listener)) {
                this.displayListeners.add(listener);
            }
        }
    }

    public void removeDisplayListener(DisplayApi.DisplayListener listener) {

        synchronized (this.displayListeners) {
            if (this.displayListeners.contains(listener)) {
                this.displayListeners.remove(listener);
            }
        }
    }

    public void addEzcastListener(RemoteDevice.RemoteDeviceListener listener) {

        synchronized (this.ezcastListeners) {
            if (!this.ezcastListeners.contains(listener)) {
                this.ezcastListeners.add(listener);
            }
        }
    }

    public void removeEzcastListener(RemoteDevice.RemoteDeviceListener listener) {

        synchronized (this.ezcastListeners) {
            if (this.ezcastListeners.contains(listener)) {
                this.ezcastListeners.remove(listener);
            }
        }
    }

    public void addDeviceListener(DeviceListener listener) {

        synchronized (this.deviceListeners) {
            if (!this.deviceListeners.contains(listener)) {
                this.deviceListeners.add(listener);
            }
        }
    }

    public void removeDeviceListener(DeviceListener listener) {

        synchronized (this.deviceListeners) {
            if (this.deviceListeners.contains(listener)) {
                this.deviceListeners.remove(listener);
            }
        }
    }

    /**
     * Called by authorizeAndResume() on every grant or denial, so listeners learn of the device
     * even when authorization fails. The lock is held while each listener runs.
     */
    public void notifyDeviceListeners(DeviceInfo deviceInfo) {

        synchronized (this.deviceListeners) {
            for(DeviceListener listener: this.deviceListeners) {
                listener.onDeviceChanged(deviceInfo);
            }
        }
    }

    /**
     * Clears four of the five lists. The ezcast listeners are left as they are, and remain
     * registered until removeEzcastListener().
     */
    public void clearAllListeners() {

        this.mediaPlayerListeners.clear();
        this.displayListeners.clear();
        this.connectionListeners.clear();
        this.deviceListeners.clear();
    }

    /**
     * Registers this object as the session's display listener and connection manager, so display
     * and connection events reach the fan-out methods below.
     */
    final void createDisplaySession() {

        displaySession = new DisplaySession();
        displaySession.setDisplayListener(this);
        displaySession.setConnectionManager(this);
    }

    public void releaseDisplaySession() {

        if (displaySession != null) {
            displaySession.release();
            displaySession = null;
        }
    }

    private void createAudioSession() {

        audioSession = new DeviceItem();
    }

    public void releaseAudioSession() {

        if (audioSession != null) {
            audioSession.release();
            audioSession = null;
        }
    }

    /**
     * The channel is bound to whichever device and activity MediaPlayerManager holds at this
     * moment. getEzcastApi() rebuilds it when that device changes.
     */
    private RemoteDevice createEzcastApi() {

        ezcastApi = new RemoteDevice(MediaPlayerManager.getInstance().getDeviceInfo(), MediaPlayerManager.getInstance().getActivity());
        ezcastApi.addListener(this);
        return ezcastApi;
    }

    /**
     * Unregisters this object before releasing, so no callback from the old channel reaches the
     * ezcast listeners afterwards.
     */
    public void releaseEzcastApi() {

        if (ezcastApi != null) {
            ezcastApi.removeListener(this);
            ezcastApi.release();
            ezcastApi = null;
        }
    }

    public void releaseStreamer() {

        // A streamer that is PLAYING or PAUSED is suspended before release. An idle one is
        // released directly. The field is nulled, so the next startPlayback or startMediaStream
        // builds a fresh streamer.
        if (streamer != null) {
            if (isStreamerPlaying())
                streamer.suspend();
            streamer.release();
            streamer = null;
        }
    }

    public void cleanupStreamer() {

        if (streamer != null) {
            streamer.cleanup();
        }
    }

    /**
     * The view is stored even while no streamer exists. The grant callbacks apply it only for demo
     * devices when they create a streamer.
     */
    public void setMainView(TextureView textureView) {

        mainTextureView = textureView;
        if (streamer != null) {
            streamer.setTextureView(mainTextureView);
        }
    }

    /**
     * Stored for the IP-camera media session. startIpCam() applies it to a new session only for
     * demo devices, and updateVideoSize() re-applies it.
     */
    public void setSecondaryView(TextureView textureView) {

        secondaryTextureView = textureView;
        if (mediaSession != null) {
            mediaSession.setTextureView(secondaryTextureView);
        }
    }

    public void releaseMediaPlayer() {

        // Playback is stopped only when the session reports PLAYING or PAUSED, then the session is
        // released and the field nulled.
        if (mediaSession != null) {
            if (isMediaPlaying())
                mediaSession.stopPlayback();
            mediaSession.release();
            mediaSession = null;
        }
    }

    public void authorize(DeviceInfo di, AuthorizationApi.AuthorizationListener listener) {
        // Passing 0x0 means no size is requested, so an existing authorization is reused as it is
        // and only a missing one is built.
        requestConnection(di, listener, 0, 0);
    }

    /**
     * Requests authorization for the current device at the given size and reports the result to the listener.
     */
    public void connect(AuthorizationApi.AuthorizationListener listener, int width, int height) {

        // Recorded before the request so this class's own
        // authorizationIsGranted/authorizationIsDenied callbacks can forward to the same listener.
        setPendingListener(listener);
        requestConnection(MediaPlayerManager.getInstance().getDeviceInfo(), listener, width, height);
    }

    private void requestConnection(DeviceInfo deviceInfo, AuthorizationApi.AuthorizationListener listener, int width, int height) {

        // Because && binds tighter than ||, this reads as (no authorization and the device
        // supports media control) or a size change. Example: a Pigeon authorization reporting
        // 1920x1080 and connect(listener, 1280, 720) rebuilds the authorization. When the
        // condition is false, the listener is granted at once, even if authorizationApi is null.
        if (authorizationApi == null && DeviceHandler.supportsMediaControl(MediaPlayerManager.getInstance().getDeviceInfo()) || needsReconnect(width, height)) {

            // Any old authorization is disconnected first, which also stops Bluetooth audio, so
            // only one is held at a time.
            disconnectAuthorization();
            // The listener is set on the builder and is given to the new authorization rather than
            // called here. The builder uses the device that MediaPlayerManager currently holds,
            // not the deviceInfo argument.
            authorizationApi = (new AuthorizationApiBuilder(EzCastSdk.getSharedSdk(), MediaPlayerManager.getInstance().getDeviceInfo())).setAuthorizationListener(listener).build();
            if (authorizationApi != null) {
                if (authorizationApi instanceof GoogleCastApi) {
                    // The preference key is the fixed prefix followed by the device name, so each
                    // Google Cast device can keep its own standby image. The raw resource serves
                    // as the default image.
                    String settingKey = "com.teltetix.remote.WifiDisplayFragment.standByImageResID_" + MediaPlayerManager.getInstance().getDeviceInfo().getName();
                    InputStream standByImage = StandByImageHelper.openStandByImage(Application.getAppContext(), R.raw.ezcast_startstreaming, "adverImage", settingKey);
                    ((GoogleCastApi) authorizationApi).setStandByImage(standByImage);
                    ((GoogleCastApi) authorizationApi).setBackPressListener(new CastPresentationScreen.BackPressListener() {
                        @Override
                        public void onBackPressed() {
                            // The back key on the cast presentation screen is passed on to the
                            // current activity. It is ignored when no activity is set.
                            Activity activity = MediaPlayerManager.getInstance().getActivity();
                            if (activity != null) {
                                activity.onBackPressed();
                            }
                        }
                    });
                }
                // Connect first, then request display at the requested size. With 0x0 from
                // authorize(), no particular size is asked for.
                authorizationApi.connect();
                authorizationApi.requestToDisplay(width, height);
            }
        } else {
            // Reuse path: the current target size comes back, which is 1x1 unless a PigeonBaseApi
            // reports its own size.
            listener.authorizationIsGranted(authorizationApi, getTargetWidth(), getTargetHeight());
        }
    }

    private void setPendingListener(AuthorizationApi.AuthorizationListener pendingListener) {
        pendingAuthListener = pendingListener;
    }

    /**
     * Stops both the manager's streaming and MediaPlayListService. startMirror() calls this so
     * playlist playback and screen mirroring never run together.
     */
    private void stopPlayListService() {

        Context context = MediaPlayerManager.getInstance().getActivity();
        MediaPlayerManager.getInstance().stopStreaming(context);
        Intent serviceIntent = new Intent(context, MediaPlayListService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Screen mirroring is started only from API 21, the level that added Android's screen capture
     * API. On older releases the call does nothing.
     */
    private void startMirror() {
        if (Build.VERSION.SDK_INT >= 21) {
            Context context = MediaPlayerManager.getInstance().getActivity();
            stopPlayListService();
            Intent serviceIntent = new Intent(context, ScreenCastService.class);
            serviceIntent.setAction("com.teltetix.ezdisplay.service.initmirror");
            context.startService(serviceIntent);
        }
    }

    /**
     * Sends the stop action to the same service through startService. Also guarded to API 21 and
     * up.
     */
    private void stopMirror() {
        if (Build.VERSION.SDK_INT >= 21) {
            Context context = MediaPlayerManager.getInstance().getActivity();
            Intent serviceIntent = new Intent(context, ScreenCastService.class);
            serviceIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");
            context.startService(serviceIntent);
        }
    }

    private boolean isHostMode() {
        return AppSettings.getName().equals("host");
    }

    /**
     * Example: a non-Pigeon authorization reports 1x1, so a request for 1x1 reuses it, while
     * 1280x720 forces a reconnect. 0x0 never forces one.
     */
    private boolean needsReconnect(int width, int height) {
        if (width == 0 && height == 0) {
            return false;
        }

        return (width != getTargetWidth()) || (height != getTargetHeight());
    }

    /**
     * Called when the authorization refuses this phone. The pending listener is told first, then
     * streaming stops and a non-cancelable dialog reports the refusal.
     */
    public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {

        if (pendingAuthListener != null) {
            pendingAuthListener.authorizationIsDenied(remoteDevice, reason);
        }
        MediaPlayerManager.getInstance().stopStreaming(MediaPlayerManager.getInstance().getActivity());
        NonCancelableDialogFragment.newInstanceWithTitleRes(0, MediaPlayerManager.getInstance().getActivity().getString(R.string.message_request_denied), android.R.drawable.ic_dialog_info).show(MediaPlayerManager.getInstance().getActivity().getFragmentManager(), MediaPlayerManager.getInstance().getActivity().getString(R.string.title_request_denied));
    }

    /**
     * Forwards the grant and the granted size to the listener recorded by connect(), if there is
     * one.
     */
    public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {

        if (pendingAuthListener != null) {
            pendingAuthListener.authorizationIsGranted(remoteDevice, width, height);
        }
    }

    @Override
    public void onDisconnected(RemoteDevice remoteDevice) {

        synchronized (this.ezcastListeners) {
            for (RemoteDevice.RemoteDeviceListener listener: this.ezcastListeners) {
                listener.onDisconnected(remoteDevice);
            }
        }
    }

    @Override
    public void onFunctionChanged(RemoteDevice remoteDevice, RemoteDevice.DeviceFunction deviceFunction) {

        synchronized (this.ezcastListeners) {
            for (RemoteDevice.RemoteDeviceListener listener: this.ezcastListeners) {
                listener.onFunctionChanged(remoteDevice, deviceFunction);
            }
        }
    }

    @Override
    public void onError(RemoteDevice remoteDevice, Exception exception) {

        synchronized (this.ezcastListeners) {
            for (RemoteDevice.RemoteDeviceListener listener: this.ezcastListeners) {
                listener.onError(remoteDevice, exception);
            }
        }
    }

    @Override
    public void onFunctionStatusChanged(RemoteDevice remoteDevice, RemoteDevice.DeviceFunction deviceFunction, RemoteDevice.DeviceStatus deviceStatus) {

        synchronized (this.ezcastListeners) {
            for (RemoteDevice.RemoteDeviceListener listener: this.ezcastListeners) {
                listener.onFunctionStatusChanged(remoteDevice, deviceFunction, deviceStatus);
            }
        }
    }

    @Override
    public void onConnected(RemoteDevice remoteDevice) {

        synchronized (this.ezcastListeners) {
            for (RemoteDevice.RemoteDeviceListener listener: this.ezcastListeners) {
                listener.onConnected(remoteDevice);
            }
        }
    }

    /**
     * If a streamer exists it receives the stream straight away. Otherwise the stream waits for
     * the next granted startPlayback or startMediaStream. A second call before that replaces the
     * first stream.
     */
    public void setPendingStream(InputStream stream, String name) {
        if (streamer != null) {
            streamer.setStream(stream, name);
        } else {
            pendingStream = stream;
            pendingStreamName = name;
        }
    }

    /**
     * Full teardown, including all listener lists except the ezcast ones and Bluetooth audio.
     * Unlike resetSession(), it leaves the state stack as it is.
     */
    public void resetAll() {

        disconnectAuthorization();
        releaseStreamer();
        stopPlayListService();
        releaseDisplaySession();
        releaseAudioSession();
        clearAllListeners();
        stopBluetoothAudio();
    }

    /**
     * Reflects only whether an authorization object is held, not whether the receiver has granted
     * it yet.
     */
    public boolean isAuthorized() {

        return authorizationApi != null;
    }

    public void startCapture(final CaptureView view) {
        startCaptureWithName(view, "default");
    }

    /**
     * Storing the view and name inside the grant means a denied request keeps the earlier capture
     * target. Capture itself is started by startCaptureSession().
     */
    public void startCaptureWithName(final CaptureView view, final String name) {
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                handleAuthDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (displaySession == null) {
                    createDisplaySession();
                }
                captureName = name;
                captureView = view;
                displaySession.setCaptureView(view);
            }
        });
    }

    /**
     * Bluetooth audio is stopped before disconnecting. Nulling the field makes the next
     * authorize() build a new authorization.
     */
    public void disconnectAuthorization() {

        if (authorizationApi != null) {
            stopBluetoothAudio();

            authorizationApi.disconnect();
            authorizationApi = null;
        }
    }

    public void stopCaptureSession() {

        if (displaySession != null) {
            displaySession.stopCapture();
        }
    }

    @Override
    public void onCancel() {
    }

    /**
     * Switching devices keeps the state stack, so authorizeAndResume() can resume the same
     * activity on the new receiver. Mirroring is stopped early if the new device cannot take
     * H.264.
     */
    public void changeDevice(DeviceInfo deviceInfo) {

        autoConnectEnabled = false;
        if (getCurrentState() == State.H264_STREAMING && !deviceInfo.supportH264Streaming()) {
            stopMirror();
        }
        releaseDisplaySession();
        disconnectAuthorization();
        // An idle switch to a Pigeon device drops the old authorization and returns without
        // connecting again.
        if (getCurrentState() == State.IDLE && deviceInfo instanceof PigeonDeviceInfo) {
            return;
        }
        requestPasscodeOrAuthorize(false);
    }

    /**
     * When force is true, the passcode prompt is skipped. When a passcode is required, the
     * dialog's callback is onPasscodeEntered(). The activity must be an AppCompatActivity for the
     * cast to succeed.
     */
    private void requestPasscodeOrAuthorize(boolean force) {

        if (needsPasscode() && !force) {

            Activity activity = MediaPlayerManager.getInstance().getActivity();
            Bundle args = new Bundle();
            PasscodeDialogFragment dialog = PasscodeDialogFragment.newInstance();
            dialog.setCallback(this, args);
            dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), PasscodeDialogFragment.class.getSimpleName());
        } else {

            authorizeAndResume(MediaPlayerManager.getInstance().getDeviceInfo());
        }
    }

    private boolean needsPasscode() {

        // A passcode is asked for only in host mode, for an untrusted player, on a device whose
        // info carries a "passcode" parameter.
        return isHostMode() && !MediaPlayerManager.getInstance().getPlayer().isTrusted() && MediaPlayerManager.getInstance().getDeviceInfo().getParameter("passcode") != null;
    }

    private void resumePendingStream() {
        // The old streamer is released so the replay below builds a new one bound to the current
        // device.
        releaseStreamer();
        Activity activity = MediaPlayerManager.getInstance().getActivity();
        if (MediaPlayerManager.getInstance().isPigeonDevice() || pendingPlayback == null) {
            startMediaStream(activity, currentMedia);
        } else {
            // For non-Pigeon devices the arguments stored by startPlaybackStream are replayed;
            // without them the media item path above is used.
            PlaybackParams p = pendingPlayback;
            startPlayback(activity, p.url, p.name, p.startPosition, p.extra);
        }
    }

    public void resetSession() {
        disconnectAuthorization();
        releaseStreamer();
        stopPlayListService();
        releaseDisplaySession();
        releaseAudioSession();
        resetStateStack();
    }

    /**
     * Pops the top entry, then acts on the entry that becomes the top. With a single entry nothing
     * happens. Example: [IDLE, CAPTURE, H264_STREAMING] pops to CAPTURE. Capture restarts if the
     * streamer is idle and mirroring is enabled. Otherwise the method recurses and pops to IDLE.
     */
    public void restorePreviousState() {
        Activity activity = MediaPlayerManager.getInstance().getActivity();
        State lastState = getCurrentState();
        if (stateStack.size() >= 2) {
            stateStack.pop();
            State lowerState = getCurrentState();
            Logger.debug( "ApiManager", "currentState = " + lastState + " restoreState = " + lowerState);
            // Bluetooth audio belongs only to mirroring, so leaving H264_STREAMING disconnects it.
            if (lastState == State.H264_STREAMING) {
                stopBluetoothAudio();
            }
            if (lowerState == State.H264_STREAMING) {
                // A streamer that is PLAYING or PAUSED keeps the screen, so mirroring is not
                // restarted under it.
                if (isStreamerPlaying()) {
                    Logger.debug( "ApiManager", "keep playing, don't change state");
                } else {
                    // When the service differs from the one saved at the last stream start, the
                    // saved type is cleared and nothing restarts, even though H264_STREAMING is
                    // now on top.
                    if (isServiceChanged()) {
                        Logger.debug( "ApiManager", "service changed , clear saved streaming state and ignore");
                        savedServiceType = null;
                        return;
                    }

                    // Display output is stopped and the session dropped before the mirror service
                    // is started, so the two do not compete for the receiver.
                    pauseDisplay();
                    releaseDisplaySession();
                    startMirror();
                    startBluetoothAudio();
                }
            } else if (lowerState == State.CAPTURE) {
                if (isStreamerPlaying()) {
                    Logger.debug( "ApiManager", "keep playing, don't change state");
                } else {
                    if (isMirrorEnabled()) {
                        startCaptureWithName(captureView, captureName);
                        startCaptureSession();
                    } else {
                        // With mirroring disabled for this service, CAPTURE is skipped by popping
                        // again.
                        restorePreviousState();
                    }
                }
            } else if (lowerState == State.DISPLAY) {
                StreamingStandby.startStandbyImage(activity);
            } else if (lowerState == State.STREAM) {

            } else if (lowerState == State.IDLE) {
                // Back at idle, the standby image is shown only for a trusted player.
                if (MediaPlayerManager.getInstance().getPlayer().isTrusted()) {
                    StreamingStandby.startStandbyImage(activity);
                }
            } else if (lowerState == State.LIVECAM) {

            }
        }
    }

    /**
     * Reads "<service name>_mirrorstatus" from default shared preferences. The default is true for
     * "web" and false for "cloud_video" and "ezchannel". Any other service, or an activity that is
     * not a ConfigProvider, gives false.
     */
    private boolean isMirrorEnabled() {
        Activity activity = MediaPlayerManager.getInstance().getActivity();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (activity instanceof ConfigProvider) {
            ServiceType service = ((ConfigProvider) activity).getConfig();
            String serviceName = service.getServiceName();
            if ("web".equals(serviceName))
                return sharedPref.getBoolean(serviceName + "_mirrorstatus", true);
            if ("cloud_video".equals(serviceName)) {
                return sharedPref.getBoolean(serviceName + "_mirrorstatus", false);
            } else if ("ezchannel".equals(serviceName)) {
                return sharedPref.getBoolean(serviceName + "_mirrorstatus", false);
            }
        }
        return false;
    }

    public void showPhoto(InputStream photo, DeviceInfo deviceInfo) {

        // The stream must hold a decodable image, because decodeStream yields null otherwise and
        // the next line dereferences the result.
        Bitmap bitmap = BitmapFactory.decodeStream(photo);
        // The bitmap is scaled to the size VideoSizeUtils derives for this device from the
        // bitmap's own width and height, without filtering.
        Size deviceSize = VideoSizeUtils.deviceVideoSize(deviceInfo, bitmap.getWidth(), bitmap.getHeight(), 0);
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, deviceSize.getWidth(), deviceSize.getHeight(), false);
        changeState(State.DISPLAY);
        CloudVideoService cvs = new CloudVideoService();
        cvs.showBitmap(resized);
    }

    public void suspendStreamer() {

        if (streamer != null) {
            streamer.suspend();
        }
    }

    public void pauseDisplay() {

        if (displaySession != null) {
            displaySession.stopDisplay();
        }
    }

    /**
     * Restarts display output through applyResolution() using the current target size.
     */
    public void refreshDisplayOutput() {
        applyResolution(getTargetWidth(), getTargetHeight());
    }

    public void applyResolution(int width, int height) {

        // Only starts display on an existing session. Without a session nothing happens.
        if (displaySession != null) {
            displaySession.startDisplay();
        }
    }

    private void showStandby() {
        StreamingStandby.startStandbyImage(MediaPlayerManager.getInstance().getActivity());
    }

    /**
     * When the session is already displaying, the image goes out immediately. Otherwise display is
     * restarted and the send waits 500 ms on the main thread. The session is checked again inside
     * the delayed task because it may have been released in the meantime.
     */
    public void sendImageStream(final InputStream stream, final long length) {
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                handleAuthDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (displaySession == null) {
                    createDisplaySession();
                }
                if (displaySession != null) {
                    changeState(State.DISPLAY);
                    if (displaySession.isDisplaying()) {
                        displaySession.sendImage(stream, length);
                    } else {
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                refreshDisplayOutput();
                                if (displaySession != null) {
                                    displaySession.sendImage(stream, length);
                                }
                            }
                        }, 500);
                    }
                }
            }
        });
    }

    /**
     * Pushes the given state before every frame. Repeats of the same state are ignored by
     * changeState(). Google Cast receivers get their display restarted first when it is not
     * running.
     */
    public void sendFrame(final byte[] data, final int offset, final int length, final State state) {
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                handleAuthDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (displaySession == null) {
                    createDisplaySession();
                }
                if (displaySession != null) {
                    if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof GoogleCastDeviceInfo) {
                        if (!displaySession.isDisplaying()) {
                            refreshDisplayOutput();
                        }
                    }
                    changeState(state);
                    displaySession.sendFrame(data, offset, length);
                }
            }
        });
    }

    public void sendCaptureFrame(final byte[] data, final int offset, final int length) {
        // Capture frames use the shared path with CAPTURE as the state.
        sendFrame(data, offset, length, State.CAPTURE);
    }

    /**
     * Unlike sendFrame(), Google Cast receivers get refreshDisplayOutput() before every H.264
     * frame, whether or not the session is displaying.
     */
    public void sendH264Frame(final byte[] data, final int offset, final int length) {
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                handleAuthDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (displaySession == null) {
                    createDisplaySession();
                }
                if (displaySession != null) {
                    if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof GoogleCastDeviceInfo) {
                        refreshDisplayOutput();
                    }
                    changeState(State.H264_STREAMING);
                    displaySession.sendFrame(data, offset, length);
                }
            }
        });
    }

    public boolean isH264Streaming() {
        return getCurrentState() == State.H264_STREAMING;
    }

    /**
     * Drops the authorization so the next sender reconnects, stops streaming, and shows the
     * refusal dialog only while the activity is not finishing.
     */
    public void handleAuthDenied() {
        disconnectAuthorization();
        MediaPlayerManager.getInstance().stopStreaming(MediaPlayerManager.getInstance().getActivity());

        if (!MediaPlayerManager.getInstance().getActivity().isFinishing()) {
            NonCancelableDialogFragment.newInstanceWithTitleRes(0, MediaPlayerManager.getInstance().getActivity().getString(R.string.message_request_denied), android.R.drawable.ic_dialog_info).show(MediaPlayerManager.getInstance().getActivity().getFragmentManager(), MediaPlayerManager.getInstance().getActivity().getString(R.string.title_request_denied));
        }
    }

    /**
     * The true return only means the request was queued. Authorization, upload and play follow
     * asynchronously, and exceptions from play are only printed.
     */
    public boolean startPlayback(Context context, String url, String name, long startPosition, String extra) {
        // A still image on the receiver is stopped before the URL plays.
        if (getCurrentState() == State.DISPLAY) {
            if (displaySession != null) {
                displaySession.stopDisplay();
            }
        }
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                handleAuthDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (displaySession == null) {
                    createDisplaySession();
                }
                if (streamer == null) {
                    // The streamer reports player events to this object. Its own connection
                    // failures go to an empty handler and not to the connection listeners.
                    streamer = new AirSetupService();
                    streamer.init(MediaPlayerManager.getInstance().getDeviceInfo(), ApiManager.this, new ConnectionManager() {
                        @Override
                        public void onConnectionFailed(Api api, Exception ex) {

                        }
                    });
                }
                if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    streamer.setTextureView(mainTextureView);
                }
                // The pending stream is uploaded off the UI thread. onPostExecute then starts
                // playback on the UI thread, so play never begins before the upload returns, even
                // if the upload threw.
                if (pendingStream != null) {
                    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                streamer.setStream(pendingStream, pendingStreamName);
                                pendingStream = null;
                                pendingStreamName = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        protected void onPostExecute(final Void param) {
                            startPlaybackStream();
                        }
                    };
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    startPlaybackStream();
                }

            }

            // Records the state, the service type and the call arguments before play, so a later
            // restore or device switch can tell whether and how to replay this URL.
            private void startPlaybackStream() {
                try {
                    changeState(State.STREAM);
                    savedServiceType = getCurrentServiceType();
                    pendingPlayback = null;
                    pendingPlayback = new PlaybackParams(url, name, startPosition, extra);
                    streamer.play(context, url, name, startPosition, extra);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Same flow as startPlayback() but plays a MediaPlaylist. It does not record PlaybackParams,
     * so resumePendingStream() replays currentMedia for it.
     */
    public boolean startMediaStream(final Context context, final MediaPlaylist item) {
        if (getCurrentState() == State.DISPLAY) {
            if (displaySession != null) {
                displaySession.stopDisplay();
            }
        }
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                handleAuthDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (displaySession == null) {
                    createDisplaySession();
                }
                if (streamer == null) {
                    streamer = new AirSetupService();
                    streamer.init(MediaPlayerManager.getInstance().getDeviceInfo(), ApiManager.this, new ConnectionManager() {
                        @Override
                        public void onConnectionFailed(Api api, Exception ex) {

                        }
                    });
                }
                if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    streamer.setTextureView(mainTextureView);
                }
                if (pendingStream != null) {
                    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                streamer.setStream(pendingStream, pendingStreamName);
                                pendingStream = null;
                                pendingStreamName = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        protected void onPostExecute(final Void param) {
                            startStreaming();
                        }
                    };
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    startStreaming();
                }

            }

            private void startStreaming() {
                try {
                    changeState(State.STREAM);
                    savedServiceType = getCurrentServiceType();
                    streamer.playMedia(context, item);
                    currentMedia = item;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Each camera frame pushes LIVECAM and starts display if needed before the YUV image is sent
     * with its orientation.
     */
    public void sendLiveCamFrame(final YuvImage image, final int orientation) {
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                handleAuthDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (displaySession == null) {
                    createDisplaySession();
                }
                if (displaySession != null) {
                    changeState(State.LIVECAM);
                    if (!displaySession.isDisplaying()) {
                        displaySession.startDisplay();
                    }
                    displaySession.sendYuvImage(image, orientation);
                }
            }
        });
    }

    public void stopLiveCam() {

        if (displaySession != null) {
            displaySession.stopLiveCam();
        }
    }

    /**
     * Acts only when a display session already exists. It pushes CAPTURE, starts display output if
     * needed, then begins capture on the session.
     */
    public void startCaptureSession() {
        if (displaySession != null) {
            changeState(State.CAPTURE);
            if (displaySession == null) {
                createDisplaySession();
            }
            if (!displaySession.isDisplaying()) {
                refreshDisplayOutput();
            }
            displaySession.startCapture();
        }
    }

    /**
     * Runs only when the host gateway reports a Bluetooth device. The adapter is prepared on the
     * current activity, and with debug info enabled the device is serialized to JSON with Gson and
     * saved as a device-capability notification.
     */
    public void sendBluetoothCapability() {
        HostControlGateway hostControlGateway = HostControlGateway.getInstance();

        if (hostControlGateway != null && hostControlGateway.getBluetoothDevice() != null) {
            bluetoothHelper.initAdapter(MediaPlayerManager.getInstance().getActivity());
            boolean turnOn = AppStorage.isDebugInfoEnabled(Application.getAppContext());
            if (turnOn) {
                Gson gson = new Gson();
                String title = "[Success]" + "Bluetooth Capability Info";
                String log = gson.toJson(hostControlGateway.getBluetoothDevice());
                DebugInfo debugInfo = new DebugInfo(title, log);
                DebugHistory.saveAndShow(Application.getAppContext(), debugInfo, NotificationHelper.NotificationId.NOTIFICATION_DEVICE_CAPABILITY);
            }
        }
    }

    /**
     * Returns true whether or not a streamer exists to take the volume.
     */
    public boolean setStreamerVolume(int volume) {
        if (streamer != null) {
            streamer.setVolume(volume);
        }
        return true;
    }

    public void setAutoConnect(boolean autoConnect) {
        autoConnectEnabled = autoConnect;
    }

    public boolean isAutoConnect() {
        return autoConnectEnabled;
    }

    /**
     * Null when the activity is not a ConfigProvider. isServiceChanged() treats null as no change.
     */
    private ServiceType getCurrentServiceType() {
        Activity activity = MediaPlayerManager.getInstance().getActivity();
        if (activity instanceof ConfigProvider) {
            ServiceType service = ((ConfigProvider)activity).getConfig();
            return service;
        }
        return null;
    }

    /**
     * Skipped when the player supports AAC-ELD. The connection is made asynchronously.
     */
    private void startBluetoothAudio() {

        if (null != bluetoothHelper) {
            if (!MediaPlayerManager.getInstance().supportsAacEld()){
                bluetoothHelper.connectAudioAsync();
            }
        }
    }

    /**
     * Turning bluetooth audio off is done through disconnectCurrentDevice.
     */
    private void stopBluetoothAudio() {

        if (null != bluetoothHelper) {
            bluetoothHelper.disconnectCurrentDevice();
        }
    }

    public boolean isStreamerReady() {
        if (streamer != null) {
            return streamer.isReady();
        }

        return false;
    }

    public boolean isStreamerConnected() {
        if (streamer != null) {
            return streamer.isConnected();
        }
        return false;
    }

    public void pausePlayback() {
        if (streamer != null) {
            streamer.pause();
        }
    }

    public void stopPlayback() {
        if (streamer != null) {
            streamer.stop();
        }
    }

    public void pauseStreamPlayback() {
        if (streamer != null) {
            streamer.pauseStream();
        }
    }

    /**
     * Turning on takes effect only during H.264 mirroring. Turning off always disconnects.
     */
    public void setBluetoothActive(boolean active){
        if (active){
            if (getCurrentState() == State.H264_STREAMING){
                startBluetoothAudio();
            }
        }else {
            stopBluetoothAudio();
        }
    }

    /**
     * Falls back to UNKNOWN when no streamer exists.
     */
    public MediaPlayerApi.State getPlayerState() {
        if (streamer != null) {
            return streamer.getState();
        }
        return MediaPlayerApi.State.UNKNOWN;
    }

    /**
     * A paused streamer counts as playing, which keeps restorePreviousState() from taking the
     * screen back.
     */
    public boolean isStreamerPlaying() {
        return streamer != null && (MediaPlayerApi.State.PLAYING == streamer.getState() || MediaPlayerApi.State.PAUSED == streamer.getState());
    }

    public void refreshCast() {
        if (displaySession != null) {
            displaySession.refresh();
        }
    }

    public void setStreamerMode(int mode) {
        if (streamer != null) {
            streamer.setMode(mode);
        }
    }

    /**
     * Uses the separate media session rather than the streamer, so an IP camera can run next to a
     * URL stream. In this method a denial triggers no action.
     */
    public boolean startIpCam(final Context context, final MediaPlaylist item) {
        if (getCurrentState() == State.DISPLAY) {
            if (displaySession != null) {
                displaySession.stopDisplay();
            }
        }
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {

            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (displaySession == null) {
                    createDisplaySession();
                }
                if (mediaSession == null) {
                    mediaSession = new AirMicService();
                    mediaSession.init(MediaPlayerManager.getInstance().getDeviceInfo(), ApiManager.this, new ConnectionManager() {
                        @Override
                        public void onConnectionFailed(Api api, Exception ex) {

                        }
                    });
                }
                if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    mediaSession.setTextureView(secondaryTextureView);
                }
                changeState(State.IPCAM);
                if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                    // Precondition for non-Pigeon devices: the item's playlist is not empty and
                    // its first entry is a PlaylistItem.
                    PlaylistItem ipCamSource = item.getPlaylist().get(0);
                    // Only the source of the first entry is played, with -1 as the start position
                    // and empty name and extra.
                    mediaSession.play(context, ipCamSource.getSrc(), "", -1L, "");
                } else {
                    mediaSession.playMedia(context, item);
                }
            }
        });
        return true;
    }

    public boolean isMediaPlaying() {
        return mediaSession != null && (MediaPlayerApi.State.PLAYING == mediaSession.getState()
                || MediaPlayerApi.State.PAUSED == mediaSession.getState());
    }

    public void stopMediaSession() {
        if (mediaSession != null) {
            mediaSession.stop();
        }
    }

    public void switchToStreamState() {
        changeState(State.STREAM);
    }

    /**
     * A Pigeon authorization reports the receiver's size. Every other case, including no
     * authorization at all, yields 1, so 1x1 means that no Pigeon size is known.
     */
    public int getTargetWidth() {
        return authorizationApi instanceof PigeonBaseApi ? ((PigeonBaseApi)authorizationApi).getWidth() : 1;
    }

    public int getTargetHeight() {

        return authorizationApi instanceof PigeonBaseApi ? ((PigeonBaseApi)authorizationApi).getHeight() : 1;
    }

    /**
     * The stack is empty only briefly during resetStateStack(). IDLE covers that case.
     */
    public State getCurrentState() {
        if (stateStack.size() > 0)
            return stateStack.lastElement();
        else
            return State.IDLE;
    }

    /**
     * The audio session is created on the first granted buffer and reused afterwards. Sending
     * audio does not change the state stack.
     */
    public void sendAudioBuffer(final ByteBuffer buffer, final int length) {
        authorize(MediaPlayerManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                handleAuthDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                if (audioSession == null) {
                    createAudioSession();
                }
                if (audioSession != null) {
                    audioSession.sendAudio(buffer, length);
                }
            }
        });
    }

    /**
     * Returns null for non-Pigeon devices. A channel built for an earlier device is released and
     * rebuilt, so callers always get one bound to the current device.
     */
    public RemoteDevice getEzcastApi() {

        DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
        if (!(deviceInfo instanceof PigeonDeviceInfo)) {
            Logger.debug( "ApiManager", " device is not ezcast : "+deviceInfo.getClass().getSimpleName());
            return null;
        }
        if (ezcastApi != null && !deviceInfo.equals(ezcastApi.getDeviceInfo())) {
            releaseEzcastApi(); // the channel of a receiver connected before
        }
        if (ezcastApi == null) {
            createEzcastApi();
        }
        return ezcastApi;
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message) {

        synchronized (this.mediaPlayerListeners) {
            for(MediaPlayerApi.MediaPlayerStateListener listener: this.mediaPlayerListeners) {
                listener.mediaPlayerDidFailed(api, errorCode, message);
            }
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {

        synchronized (this.mediaPlayerListeners) {
            for(MediaPlayerApi.MediaPlayerStateListener listener: this.mediaPlayerListeners) {
                listener.mediaPlayerDidStart(api);
            }
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {

        synchronized (this.mediaPlayerListeners) {
            for(MediaPlayerApi.MediaPlayerStateListener listener: this.mediaPlayerListeners) {
                listener.mediaPlayerDidStop(api, cause);
            }
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {

        synchronized (this.mediaPlayerListeners) {
            for(MediaPlayerApi.MediaPlayerStateListener listener: this.mediaPlayerListeners) {
                listener.mediaPlayerDurationIsReady(api, duration);
            }
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {

        synchronized (this.mediaPlayerListeners) {
            for(MediaPlayerApi.MediaPlayerStateListener listener: this.mediaPlayerListeners) {
                listener.mediaPlayerTimeDidChange(api, time);
            }
        }
    }

    @Override
    public void onConnectionFailed(Api api, Exception exception) {

        synchronized (this.connectionListeners) {
            for(ConnectionManager listener: this.connectionListeners) {
                listener.onConnectionFailed(api, exception);
            }
        }
    }

    @Override
    public void positionDidChange(DisplayApi displayApi, int position, int total) {

        synchronized (this.displayListeners) {
            for(DisplayApi.DisplayListener listener: this.displayListeners) {
                listener.positionDidChange(displayApi, position, total);
            }
            // bluetooth audio is only used while this device is the sole screen
            if (1 == position && 1 == total) {
                if (isH264Streaming()) {
                    startBluetoothAudio();
                }
            } else {
                stopBluetoothAudio();
            }
        }
    }

    @Override
    public void remoteRequestToDisconnect(DisplayApi api) {

        // The state stack is reset before the listeners run, so they already see IDLE.
        AppSettings.setEnabled(true);
        resetStateStack();
        synchronized (this.displayListeners) {
            for(DisplayApi.DisplayListener listener: this.displayListeners) {
                listener.remoteRequestToDisconnect(api);
            }
        }
    }

    @Override
    public void roleDidChange(DisplayApi remoteDevice, DisplayApi.Role deviceRole) {

        synchronized (this.displayListeners) {
            for(DisplayApi.DisplayListener listener: this.displayListeners) {
                listener.roleDidChange(remoteDevice, deviceRole);
            }
        }
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int width, int height) {

        synchronized (this.displayListeners) {
            for(DisplayApi.DisplayListener listener: this.displayListeners) {
                listener.remoteRequestToStartDisplaying(displayApi, width, height);
            }
        }
    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {

        synchronized (this.displayListeners) {
            for(DisplayApi.DisplayListener listener: this.displayListeners) {
                listener.remoteRequestToStopDisplaying(displayApi);
            }
        }
    }

    @Override
    public void onPasscodeEntered(String passcode, Bundle user) {
        if (passcode != null && passcode.equals(getPasscode())) {
            authorizeAndResume(MediaPlayerManager.getInstance().getDeviceInfo());
        } else {
            Toast.makeText(MediaPlayerManager.getInstance().getActivity(), R.string.message_incorrect_passcode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resumes the top state on the device just authorized. Example: [IDLE, STREAM, H264_STREAMING]
     * on a device without H.264 resumes STREAM through resumePendingStream(). Every branch, and a
     * denial, ends with the device listeners being notified.
     */
    private void authorizeAndResume(final DeviceInfo deviceInfo) {
        authorize(deviceInfo, new AuthorizationApi.AuthorizationListener() {
            public void authorizationIsGranted(AuthorizationApi remoteDevice, int width, int height) {
                State state = getCurrentState();
                // A device that cannot take H.264 resumes the state below mirroring instead. The
                // stack itself is left unchanged.
                if (!deviceInfo.supportH264Streaming() && (State.H264_STREAMING == state)) {
                    state = getPreviousState();
                }
                if (displaySession == null) {
                    createDisplaySession();
                }
                switch (state) {
                    case IDLE:
                        notifyDeviceListeners(deviceInfo);
                        showCastStandby();
                        break;
                    case DISPLAY:
                        showStandby();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    case STREAM:
                        resumePendingStream();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    case H264_STREAMING:
                        startH264Streaming();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    case CAPTURE:
                        startCaptureStreaming();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    case LIVECAM:
                        startLiveCam();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    default:
                        notifyDeviceListeners(deviceInfo);
                        break;
                }
            }

            public void authorizationIsDenied(AuthorizationApi remoteDevice, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                notifyDeviceListeners(deviceInfo);
            }
        });
    }

    /**
     * Only Google Cast devices without H.264 get the standby image, 500 ms later on the main
     * thread.
     */
    private void showCastStandby() {
        DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
        if (deviceInfo instanceof GoogleCastDeviceInfo && !deviceInfo.supportH264Streaming()) {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    StreamingStandby.startStandbyImage(MediaPlayerManager.getInstance().getActivity());
                }
            }, 500);
        }
    }

    /**
     * Like the other resume helpers, this acts only when a display session exists. The grant
     * callback in authorizeAndResume() creates one just before.
     */
    private void startCaptureStreaming() {
        if (displaySession != null) {
            startCaptureWithName(captureView, captureName);
            startCaptureSession();
        }
    }

    private void startLiveCam() {
        if (displaySession != null) {
            displaySession.resumeLiveCam();
        }
    }

    private void startH264Streaming() {
        if (displaySession != null) {
            startMirror();
        }
    }

    /**
     * Returns the device's "passcode" parameter under the same conditions as needsPasscode().
     * Otherwise it returns the initial value.
     */
    private String getPasscode() {
        String passcode = "";
        if (isHostMode() && !MediaPlayerManager.getInstance().getPlayer().isTrusted()) {
            String passcodeParam = MediaPlayerManager.getInstance().getDeviceInfo().getParameter("passcode");
            if (passcodeParam != null) {
                passcode = passcodeParam;
            }
        }
        return passcode;
    }

    /**
     * True only when both the saved and the current service type are known and differ.
     */
    private boolean isServiceChanged() {
        ServiceType currentServiceType = getCurrentServiceType();
        return (savedServiceType != null && currentServiceType != null && currentServiceType != savedServiceType);
    }

    // ---- the player members the app's callers use ----

    /**
     * Trusted while this phone holds a granted place on the receiver; an untrusted phone in host
     * mode is asked for the device's passcode.
     */
    public boolean isTrusted() {
        return isAuthorized();
    }

    /**
     * The facade methods from here on only delegate. For example, isRemoteSession() and
     * isLocallyAuthorized() both come down to isAuthorized().
     */
    public boolean isRemoteSession() {
        return isTrusted();
    }

    public void addStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        addMediaPlayerListener(listener);
    }

    public void removeStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        removeMediaPlayerListener(listener);
    }

    /**
     * play() and playUrl() both go through startPlayback(), so the pending-stream upload and the
     * recorded PlaybackParams apply to either.
     */
    public boolean play(Context context, String url, String name, long startPosition, String extra) {
        return startPlayback(context, url, name, startPosition, extra);
    }

    public boolean playUrl(Context context, String url, String name, long startPosition, String extra) {
        return startPlayback(context, url, name, startPosition, extra);
    }

    /**
     * The receiver is handed the whole playlist; the player then plays its entries one after the
     * other, starting at its start index.
     */
    public boolean loadPlaylist(Context context, MediaPlaylist playlist) {
        return startMediaStream(context, playlist);
    }

    public boolean playPlaylist(Context context, MediaPlaylist playlist) {
        return startMediaStream(context, playlist);
    }

    public void uploadStream(InputStream stream, String name) {
        setPendingStream(stream, name);
    }

    public MediaPlayerApi.State getState() {
        return getPlayerState();
    }

    /**
     * The transport controls return false when no streamer exists. Otherwise they return what the
     * streamer reports.
     */
    public boolean pause() {
        return streamer != null && streamer.pause();
    }

    public boolean resume() {
        return streamer != null && streamer.resume();
    }

    public boolean stop() {
        return streamer != null && streamer.stop();
    }

    public boolean seek(int position) {
        return streamer != null && streamer.seek(position);
    }

    public void next() {
        if (streamer != null) {
            streamer.next();
        }
    }

    public void previous() {
        if (streamer != null) {
            streamer.previous();
        }
    }

    public void playNext() {
        next();
    }

    public void playPrevious() {
        previous();
    }

    /**
     * The index is passed to the streamer unchecked, and the call does nothing when no streamer
     * exists.
     */
    public void playIndex(int index) {
        if (streamer != null) {
            streamer.playIndex(index);
        }
    }

    public boolean increaseVolume() {
        return streamer != null && streamer.increaseVolume();
    }

    public boolean decreaseVolume() {
        return streamer != null && streamer.decreaseVolume();
    }

    /** The view an IP camera stream renders into (demo devices render locally). */
    public void setTextureView(TextureView textureView) {
        setSecondaryView(textureView);
    }

    /** Re-applies the texture view after the stream's video size changed. */
    public void updateVideoSize() {
        if (mediaSession != null) {
            mediaSession.setTextureView(secondaryTextureView);
        }
    }

    /** Ends the IP camera stream and returns to the state before it. */
    public void release() {
        releaseMediaPlayer();
        if (getCurrentState() == State.IPCAM) {
            restorePreviousState();
        }
    }

    public void sendImage(InputStream stream, long length) {
        sendImageStream(stream, length);
    }

    public void sendYuvImage(YuvImage image, int orientation) {
        sendLiveCamFrame(image, orientation);
    }

    public void onDeviceSelected(DeviceInfo deviceInfo) {
        changeDevice(deviceInfo);
    }

    /** The user refused the screen capture: the mirror state started for it is left. */
    public void onProjectionCancelled() {
        if (getCurrentState() == State.H264_STREAMING) {
            restorePreviousState();
        }
    }

    /** The receiver's remote-control channel (Pigeon devices only), or null. */
    public RemoteDevice getRemoteChannel() {
        return getEzcastApi();
    }

    public RemoteDevice getNetdiskHandler() {
        return getEzcastApi();
    }

    /**
     * Unlike getRemoteChannel(), this neither creates the channel nor checks that it matches the
     * current device. It returns null until getEzcastApi() has built one.
     */
    public RemoteDevice getRemoteWindow() {
        return ezcastApi;
    }

    /** Bluetooth audio follows the setting, which is kept for the next session too. */
    public void setAudioEnabled(boolean enabled) {
        AppStorage.setAudioEnabled(Application.getAppContext(), enabled);
        setBluetoothActive(enabled);
    }

    /**
     * Releases the IP-camera media session and the remote channel. The streamer and the
     * authorization stay in place.
     */
    public void disconnectPlayer() {
        releaseMediaPlayer();
        releaseEzcastApi();
    }

    /**
     * Stops the streamer through stopPlayback(). The stream's state entry stays on the stack.
     */
    public void resetPlayback() {
        stopPlayback();
    }

    public boolean isLocallyAuthorized() {
        return isAuthorized();
    }

    public RemoteDevice getRemoteControl() {
        return getRemoteChannel();
    }
}
