/*
 * Keeps one process-wide casting manager that holds a lazily built ApiManager player, the current
 * device, the current activity and context, a device session, and listener hooks that floating
 * windows and dialogs read back. Call setContext or init first, because receiver registration and
 * the host-request responses use that context. Window actions go through StandOutWindow, and the
 * start methods wait for overlay permission first. resetPlayer discards the player and restores
 * the default device. shutdown only releases the streamer and keeps the same player object.
 */
package app.control;

import app.auth.PermissionHelper;
import app.common.AppSettings;
import app.mirror2.ApiManager;
import app.session.DeviceHandler;
import app.session.DeviceHandlerFactory;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.helper.MediaControlReceiver;
import com.teltetix.ezdisplay.service.MediaPlayerWindow;
import com.teltetix.ezscreen.service.AndroidRxWindow;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.HostControlGateway;
import com.teltetix.iezvu.widget.HostRequestDialog;
import com.teltetix.iezvu.widget.HostRequestWaitDialog;

import app.util.Logger;
import app.ui.ConfirmationListener;

import wei.mark.standout.StandOutWindow;

public class MediaPlayerManager implements MediaPlayerApi.MediaPlayerStateListener {

    private static MediaPlayerManager instance;
    private ApiManager mediaPlayer;
    private Activity activity = null;
    private ConfirmationListener helper;
    private MediaControlReceiver receiver;
    /**
     * Starts as the default demo device, and resetPlayer restores it.
     */
    private DeviceInfo deviceInfo = DemoDeviceInfo.createDefault();
    /**
     * Guards registerMediaReceiver and unregisterMediaReceiver so the receiver is registered at
     * most once at a time.
     */
    private boolean receiverRegistered = false;
    private HostRequestListener hostRequestCallback = null;

    private MediaPlayerWindow.StreamErrorListener overlay;

    private DeviceHandler session;

    /**
     * Reuses the existing session and reattaches it to the given activity when a session exists
     * and the device name matches deviceInfo's name. Otherwise it stops the old session and builds
     * a new one. The match is checked against the deviceInfo field, which this method leaves
     * unchanged.
     */
    public DeviceHandler connectSession(final Activity activity, final DeviceInfo device) {
        if (session == null || !deviceInfo.getName().equals(device.getName())) {
            disconnectSession();
            session = DeviceHandlerFactory.create(activity, device);
        } else {
            session.attach(activity);
        }
        return session;
    }

    /**
     * A second call finds session null and does nothing.
     */
    public void disconnectSession() {
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    private static final String TAG = "d";

    Context context;

    /**
     * Private, so getInstance is the only way to get a manager; the one receiver object is reused
     * by every register and unregister call.
     */
    private MediaPlayerManager() {
        receiver = new MediaControlReceiver();
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    /**
     * Counts PAUSED as well as PLAYING, so shutdown also suspends a paused stream.
     */
    private boolean isPlaybackActive() {
        return this.mediaPlayer != null
                && (MediaPlayerApi.State.PLAYING == this.mediaPlayer.getPlayerState()
                || MediaPlayerApi.State.PAUSED == this.mediaPlayer.getPlayerState());
    }

    /**
     * Clears the overlay listener whenever a player exists, but closes floating player window 0
     * only while the player is in STREAM state.
     */
    public void stopStreaming(Context context) {
        if (this.mediaPlayer != null) {
            setOverlay(null);
        }
        if (this.mediaPlayer != null
                && this.mediaPlayer.getCurrentState() == ApiManager.State.STREAM) {
            StandOutWindow.close(context, MediaPlayerWindow.class, 0);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Closes the HostRequestDialog window with id 0.
     */
    public void showHostRequestWindow(Context context) {
        StandOutWindow.close(context, HostRequestDialog.class, 0);
    }



    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Also pushes the new device to the player's device listeners, creating the player if none
     * exists yet.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        getPlayer().notifyDeviceListeners(this.deviceInfo);
    }

    public void setHostRequestCallback(HostRequestListener hostRequestCallback) {
        this.hostRequestCallback = hostRequestCallback;
    }

    public void setHelper(ConfirmationListener helper) {
        this.helper = helper;
    }

    public void setOverlay(MediaPlayerWindow.StreamErrorListener listener) {
        overlay = listener;
    }

    public void showOverlay(Context context) {
        StandOutWindow.show(context, MediaPlayerWindow.class, 0);
    }

    public void applyDevice(DeviceInfo deviceInfo) {
        getPlayer().onDeviceSelected(deviceInfo);
    }

    /**
     * Synchronized with registerMediaReceiver so the flag and the registration change together. If
     * the receiver is no longer registered, the IllegalArgumentException is logged and ignored,
     * and the flag is cleared in either case.
     */
    public synchronized void unregisterMediaReceiver() {
        if (receiverRegistered && context != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "ignore for unregister twice exception ");
            }
            receiverRegistered = false;
        }
    }

    public void closePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stopPlayback();
        }
    }

    public void closeHelper() {
        if (helper != null) {
            helper.onWait();
        }
    }

    /**
     * Creates the player lazily. After resetPlayer sets it to null, the next call builds a fresh
     * one, and every alias below returns this same object.
     */
    public ApiManager getPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new ApiManager();
        }
        return mediaPlayer;
    }

    public Activity getActivity() {
        return activity;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public HostRequestListener getHostRequestCallback() {
        return hostRequestCallback;
    }

    public ConfirmationListener getHelper() {
        return helper;
    }

    /**
     * Defaults to 1920x1080 and uses the device's max_w and max_h only when both exist and max_w
     * is below 1920. For example, max_w "1280" with max_h "720" gives {1280, 720}, while max_w
     * "3840" keeps {1920, 1080}. Non-numeric values throw NumberFormatException.
     */
    public int[] getResolution(DeviceInfo deviceInfo) {
        int[] resolution = {1920, 1080};
        String maxW = deviceInfo.getParameter("max_w");
        String maxH = deviceInfo.getParameter("max_h");
        if (maxW != null && maxH != null && Integer.valueOf(maxW) < 1920) {
            resolution[0] = Integer.valueOf(maxW);
            resolution[1] = Integer.valueOf(maxH);
        }
        return resolution;
    }

    public MediaPlayerWindow.StreamErrorListener getOverlay() {
        return overlay;
    }

    /**
     * Calls disconnectAuthorization on an existing player and does nothing otherwise.
     */
    public void pausePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.disconnectAuthorization();
        }
    }

    /**
     * Both dimensions come from the player, so reading them creates the player if it is absent.
     */
    public int getVideoWidth() {
        return getPlayer().getTargetWidth();
    }

    public int getVideoHeight() {
        return getPlayer().getTargetHeight();
    }

    /**
     * Each player state event is forwarded unchanged to stateListener.
     */
    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi playerApi, int exceptionCode, String msg) {
        stateListener.mediaPlayerDidFailed(playerApi, exceptionCode, msg);
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi playerApi) {
        stateListener.mediaPlayerDidStart(playerApi);
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi playerApi, MediaPlayerApi.Cause cause) {
        stateListener.mediaPlayerDidStop(playerApi, cause);
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi playerApi, long duration) {
        stateListener.mediaPlayerDurationIsReady(playerApi, duration);
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi playerApi, long position) {
        stateListener.mediaPlayerTimeDidChange(playerApi, position);
    }

    /**
     * Hides floating player window 0 without closing it.
     */
    public void startWindow(Context context) {
        StandOutWindow.hide(context, MediaPlayerWindow.class, 0);
    }

    /**
     * Pauses stream playback on an existing player and does nothing before one is created.
     */
    public void releasePlayerState() {
        if (mediaPlayer != null) {
            mediaPlayer.pauseStreamPlayback();
        }
    }

    public void onActivityPaused(Activity activity) {

    }

    private MediaPlayerApi.MediaPlayerStateListener stateListener;

    /**
     * Once overlay permission is granted, hands the bundle to AndroidRxWindow window 0 with
     * windowId as the request code. A denial does nothing.
     */
    public void startRemoteWindow(final Activity activity, final Bundle bundle, final int windowId) {
        PermissionHelper.checkOverlayPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                StandOutWindow.sendData(activity, AndroidRxWindow.class, 0, windowId, bundle, AndroidRxWindow.class, 0);
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Same permission gate, sending the bundle to HostRequestDialog with request code 0.
     */
    public void showHostRequest(final Activity activity, final Bundle bundle) {
        PermissionHelper.checkOverlayPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                StandOutWindow.sendData(activity, HostRequestDialog.class, 0, 0, bundle, HostRequestDialog.class, 0);

            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * With permission granted and a video height other than 1, the request goes through host
     * control: a response callback is installed and then requestStreamFullScreen is sent. "allow"
     * closes the wait dialog and sends the bundle to the player window, "deny" closes it and shows
     * a toast, "wait" shows it, and any other reply is ignored. A height of 1 sends the bundle
     * straight away. If no gateway exists, nothing happens.
     */
    public void startMirrorWindow(final Activity activity, final Bundle bundle, final int windowId) {
        PermissionHelper.checkOverlayPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if (1 != getVideoHeight()) {
                    HostControlGateway hostControlGateway = HostControlGateway.getInstance();
                    if (hostControlGateway != null) {
                        // Installed before the request is sent so the response finds this callback
                        // in place. It uses the context field, not the activity, so setContext
                        // must already have run.
                        setHostRequestCallback(new HostRequestListener() {
                            @Override
                            public void onResponse(String value) {
                                if (value.compareTo("allow") == 0) {
                                    StandOutWindow.close(context, HostRequestWaitDialog.class, 0);
                                    StandOutWindow.sendData(context, MediaPlayerWindow.class, 0, windowId, bundle, MediaPlayerWindow.class, 0);
                                } else if (value.compareTo("deny") == 0) {
                                    StandOutWindow.close(context, HostRequestWaitDialog.class, 0);
                                    Toast.makeText(context, context.getString(R.string.host_control_message_deny), Toast.LENGTH_LONG).show();
                                } else if (value.compareTo("wait") == 0) {
                                    StandOutWindow.show(context, HostRequestWaitDialog.class, 0);
                                }
                            }

                        });
                        hostControlGateway.requestStreamFullScreen();
                    }

                } else {
                    StandOutWindow.sendData(activity, MediaPlayerWindow.class, 0, windowId, bundle, MediaPlayerWindow.class, 0);
                }
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Only a PigeonDeviceInfo can give true, and only when its isPigeon flag is set.
     */
    public boolean isPigeonDevice() {
        if (getDeviceInfo() instanceof PigeonDeviceInfo) {
            return ((PigeonDeviceInfo) getDeviceInfo()).isPigeon();
        }
        return false;
    }

    /**
     * Needs both the device's AAC-ELD support and Android 10 (API 29) or later.
     */
    public boolean supportsAacEld() {
        return getDeviceInfo().supportAACELD() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public interface HostRequestListener {
        void onResponse(String value);
    }

    /**
     * Needs a context from setContext first. Without one, or when the receiver is already
     * registered, it does nothing.
     */
    public synchronized void registerMediaReceiver() {
        if (!receiverRegistered && context != null) {
            context.registerReceiver(receiver, new IntentFilter(MediaControlReceiver.VOLUME_CHANGED_ACTION));
            receiverRegistered = true;
        }
    }

    /**
     * Re-enables AppSettings and calls resetAll on the player. It then drops the player so
     * getPlayer builds a new one, and restores the default device.
     */
    public void resetPlayer() {
        AppSettings.setEnabled(true);
        if ( this.mediaPlayer != null ) {
            mediaPlayer.resetAll();
            this.mediaPlayer = null;
        }
        this.deviceInfo = DemoDeviceInfo.createDefault();
    }

    /**
     * Unregisters the receiver, suspends the streamer only while playing or paused, and then
     * releases the streamer. The player reference is kept, so getPlayer later returns the released
     * instance.
     */
    public void shutdown() {
        if ( this.mediaPlayer != null ) {
            unregisterMediaReceiver();
            if ( this.isPlaybackActive() ) {
                mediaPlayer.suspendStreamer();
            }
            this.mediaPlayer.releaseStreamer();
        }
    }

    // ---- members its callers use under its other names (CastManager, PlaybackController,
    // AppContext, SessionManager): the one session singleton ----

    /** The player engine, as the session, the player session or the mirror client. */
    public ApiManager getSession() {
        return getPlayer();
    }

    public ApiManager getPlayerSession() {
        return getPlayer();
    }

    public ApiManager getMirrorClient() {
        return getPlayer();
    }

    public ApiManager getApiManager() {
        return getPlayer();
    }

    /** Pigeon receivers take a whole playlist; other receivers are given one URL at a time. */
    public boolean isPlaylistSupported() {
        return isPigeonDevice();
    }

    /** The volume-down path, as the floating player's key handling takes it. */
    public void pause() {
        // Goes through closePlayer, which does nothing when no player exists.
        closePlayer();
    }

    public DeviceInfo getCurrentDevice() {
        return getDeviceInfo();
    }

    public void setDevice(DeviceInfo deviceInfo) {
        setDeviceInfo(deviceInfo);
    }

    public void init(Context context) {
        setContext(context);
    }

    public void stop() {
        // Uses the context stored by setContext or init.
        stopStreaming(context);
    }

    public void release() {
        shutdown();
    }

    /**
     * Clears the activity only if it is the stored one, so a call from an older activity cannot
     * drop a newer one.
     */
    public void unregister(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    public Activity getCurrentActivity() {
        return getActivity();
    }

    public void onModeStarted(Activity activity) {
        setActivity(activity);
    }

    public void handleProjectionFailed() {
        getPlayer().onProjectionCancelled();
    }

    public void setConfirmationListener(ConfirmationListener listener) {
        setHelper(listener);
    }

    public void closeMediaPlayerWindow(Context context) {
        StandOutWindow.close(context, MediaPlayerWindow.class, 0);
    }

    public void dismissStandby() {
        getPlayer().pauseDisplay();
    }

    /** What EZChannel screens hand over when a device is ready and nothing is to follow. */
    public interface EmptyCallback {
    }

    /** The receiver shows its Miracast page (its audio then comes from Miracast). */
    public boolean isMiracastActive() {
        // A null remote channel counts as not active.
        com.teltetix.iezvu.RemoteDevice remote = getPlayer().getRemoteChannel();
        return remote != null && remote.getFunction() == com.teltetix.iezvu.RemoteDevice.DeviceFunction.MIRACAST;
    }

    /** Leaves the receiver's host control (the JSON-RPC control link). */
    public void disconnectHost() {
        com.teltetix.iezvu.helper.HostControlGateway gateway = com.teltetix.iezvu.helper.HostControlGateway.getInstance();
        // Without a gateway instance there is no host control to leave, so nothing happens.
        if (gateway != null) {
            gateway.destroy();
        }
    }
}
