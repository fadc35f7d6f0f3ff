/*
 * A foreground service that mirrors the device screen to a connected receiver, driven by action
 * strings in start intents. An "initmirror" intent checks runtime permissions and then asks the
 * player from MediaPlayerManager for authorization; a grant opens ProjectionActivity, which
 * presumably returns a result that arrives in a "startmirror" intent. "startmirror" builds the
 * notification and a ScreenCapture session, whose frame and audio listeners pass data to the
 * player while the static capturing flag is set and stopped is clear. Teardown goes through
 * stopScreenCapture and releaseResources, and orientation changes resize the running session.
 */
package com.teltetix.ezdisplay.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.helper.HostControlGateway;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import app.auth.AppStorage;
import app.auth.ScreenSizeUtil;
import app.common.AppSettings;
import app.control.MediaPlayerManager;
import app.mirror2.ApiManager;
import app.util2.DateUtils;
import app.util2.PendingIntentCompat;
import app.util2.StreamingStandby;
import app.util2.VideoSizeUtils;

import app.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import capture.ScreenCapture;
import app.event.MirrorStateEvent;
import com.teltetix.iezvu.config.FeatureFlags;

/**
 * Bound clients get the instance through LocalBinder; the service also receives player display and
 * device callbacks, but only while capture is set up.
 */
public class ScreenCastService extends Service implements DisplayApi.DisplayListener, ApiManager.DeviceListener {

    /**
     * Connection types choose the encoder preset; getConnectionType returns WIRE only when the
     * device's "type" parameter is "wire".
     */
    private static final int CONNECTION_TYPE_AIR = 0;
    private static final int CONNECTION_TYPE_WIRE = 1;

    /**
     * Created in startScreenCapture and stopped, released and nulled in stopScreenCapture, so
     * every other user checks it for null.
     */
    private ScreenCapture captureSession;
    /**
     * Refreshed from MediaPlayerManager on "initmirror" and on a restart with no intent; the
     * "cancelmirror" check reads it.
     */
    DeviceInfo device = null;
    /**
     * Set on "initmirror", cleared if RECORD_AUDIO is denied, then passed to ScreenCapture and
     * used to gate the mic recording toggles.
     */
    private boolean audioEnabled;
    /**
     * Reduced size from computeCaptureSize; getCaptureWidth/Height use it only when full
     * resolution is off and the screen is not portrait.
     */
    private int captureWidth;
    private int captureHeight;
    private Notification notification;
    /**
     * Static, so the value outlives this instance; startScreenCapture sets it and only
     * releaseResources clears it.
     */
    private static boolean capturing = false;
    private MirrorListener mirrorListener;
    /**
     * Taken from the "startmirror" call and used as both the startForeground id and the id
     * cancelNotification cancels.
     */
    private int startId;
    /**
     * Set by stopScreenCapture so the frame and audio listeners stop sending before the session's
     * own teardown callbacks run.
     */
    private boolean stopped;
    /**
     * Written by the session's recording listener and read through isAudioRecording.
     */
    private boolean micRecording;
    private DisplayManager displayManager;
    /**
     * Base encode size: 1280x720, or 1920x1080 when the full-HD flag is on and the screen supports
     * it.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * Raw H.264 dump file, opened in onResumed and written from the encoder callback only when
     * dumping is enabled in AppStorage.
     */
    private FileOutputStream h264Output;
    /**
     * Full-resolution size from computeFullSize, used in portrait or when full resolution is
     * enabled.
     */
    private int fullWidth;
    private int fullHeight;

    /**
     * The info argument is not read; connect authorizes whatever device the player holds, with
     * both timeouts passed as 0.
     */
    private void authorizeDevice(DeviceInfo info) {
        MediaPlayerManager.getInstance().getPlayer().connect(new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi api, int idleTimeout, int pinTimeout) {
                if (mirrorListener != null)
                    mirrorListener.onAuthorizationGranted();

                // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
                // an activity from here.
                Intent intent = new Intent(ScreenCastService.this, ProjectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
                // The authorization link is dropped before the listener hears of the denial.
                MediaPlayerManager.getInstance().getPlayer().disconnectAuthorization();
                if (mirrorListener != null)
                    mirrorListener.onAuthorizationDenied();
            }
        }, 0, 0);
    }


    /**
     * Picks bitrate and frame rate by flag and connection type, always with a 1 second I-frame
     * interval. With high bitrate on: wire gives 15,360,000 bps at 30 fps and air gives 7,680,000
     * bps at 30 fps. With it off: air gives 3,840,000 bps at 60 fps and wire gives 7,680,000 bps
     * at 60 fps.
     */
    private MediaFormat buildVideoFormat(int connection_type) {

        MediaFormat mediaFormat;
        if (FeatureFlags.isHighBitrateEnabled()) {
            if (connection_type == CONNECTION_TYPE_WIRE) {
                mediaFormat = createVideoFormat(15360000, 30, 1);
            } else {
                mediaFormat = createVideoFormat(7680000, 30, 1);
            }
        } else if (connection_type == CONNECTION_TYPE_AIR) {
            mediaFormat = createVideoFormat(3840000, 60, 1);
        } else if (connection_type == CONNECTION_TYPE_WIRE) {
            mediaFormat = createVideoFormat(7680000, 60, 1);
        } else {
            mediaFormat = createVideoFormat(3840000, 24, 1);
        }

        // Custom encoding replaces only bitrate and frame rate; size, color format and I-frame
        // interval stay as the preset set them.
        if (AppStorage.isCustomEncodingEnabled(this)) {
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, AppStorage.getCustomBitrate(this));
            mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, AppStorage.getCustomFrameRate(this));
        }
        return mediaFormat;
    }

    /**
     * Falls back to AIR when no device is known or its "type" parameter is missing or not "wire".
     */
    private int getConnectionType() {
        DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
        if (deviceInfo == null)
            return CONNECTION_TYPE_AIR;

        String type = deviceInfo.getParameter("type");

        if (type != null && type.equals("wire"))
            return CONNECTION_TYPE_WIRE;
        return CONNECTION_TYPE_AIR;
    }

    /**
     * The null check on orientationConfig keeps isPortrait from being called before any
     * configuration is stored; until then the reduced size is used unless full resolution is on.
     */
    private int getCaptureWidth() {
        if (AppStorage.isFullResolutionEnabled(this) || (orientationConfig != null && isPortrait()) ) {
            return fullWidth;
        }
        return captureWidth;

    }

    private int getCaptureHeight() {
        if (AppStorage.isFullResolutionEnabled(this) || (orientationConfig != null && isPortrait())) {
            return fullHeight;
        }
        return captureHeight;
    }

    /**
     * Only fixes the base size and caches displayManager for the display listener; the
     * DisplayMetrics built here is never filled or read.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initDisplayManager() {
        DisplayMetrics metrics = new DisplayMetrics();
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        // Example: with the full-HD flag off, the base stays 1280x720 even on a screen that
        // supports 1080p.
        baseWidth = 1280;
        baseHeight = 720;
        if (FeatureFlags.isFullHdEnabled()) {
            if (ScreenSizeUtil.isFullHdSupported()) {
                baseWidth = 1920;
                baseHeight = 1080;
            }
        }

    }

    /**
     * Requires orientationConfig to be non-null. Any configuration other than landscape counts as
     * portrait only when the default display's rotation is 0 or 180 degrees; a rotation of 90 or
     * 270 degrees gives false.
     */
    private boolean isPortrait() {
        if (orientationConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Rotation is read live from the window manager, while the orientation comes from the
        // stored configuration.
        int orientation = windowManager.getDefaultDisplay().getRotation();
        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
            return  true;
        }
        return false;
    }

    /**
     * The preference defaults to false; when it is true, "initmirror" turns off captured audio.
     */
    private boolean isAudioInputEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.teltetix.iezvu.support_audioin", false);
    }

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        // Only these two device types start authorization; other device changes are ignored.
        if (deviceInfo instanceof PigeonDeviceInfo || deviceInfo instanceof AndroidRxInfo) {
            authorizeDevice(deviceInfo);

        }
    }

    public synchronized boolean isAudioRecording() { return micRecording; }

    public synchronized boolean isMirroring() {
        return capturing;
    }

    /**
     * Single callback target held in mirrorListener. onCaptureStateChanged gets true from the
     * virtual display's onResumed and false from releaseResources.
     */
    public interface MirrorListener {
        void onAuthorizationDenied();

        void onAuthorizationGranted();

        void onCaptureStateChanged(boolean capturing);
    }

    public void setMirrorListener(MirrorListener mirrorListener) {
        this.mirrorListener = mirrorListener;
    }

    /** The same events under the names IEzVuActivity uses. */
    public interface Listener extends MirrorListener {
        void onRequestDenied();

        void onMirrorStateChanged(boolean isMirroring);

        void onStopped();

        /**
         * Adapts MirrorListener to the other names: a denial becomes onRequestDenied, a grant is
         * ignored, and a false capture state calls onMirrorStateChanged(false) and then onStopped.
         */
        default void onAuthorizationDenied() { onRequestDenied(); }

        default void onAuthorizationGranted() { }

        default void onCaptureStateChanged(boolean capturing) {
            onMirrorStateChanged(capturing);
            if (!capturing) onStopped();
        }
    }

    /**
     * Stores the listener in the same field as setMirrorListener, so the last listener set
     * replaces any earlier one.
     */
    public void setListener(Listener listener) {
        setMirrorListener(listener);
    }

    public void handleStartIntent(Intent intent) {
    }

    /**
     * No-op unless capturing. Clears foreground state and sets stopped, but leaves capturing set;
     * releaseResources is the only place that clears it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized void stopScreenCapture() {
        Logger.debug("ScreenCastService", "stopScreenCapture");
        if (!capturing) {
            return;
        }

        // The session is stopped before it is released, and the field is nulled so the
        // configuration and mic paths skip it.
        if (captureSession != null) {
            captureSession.stop(this);
            captureSession.release();
            captureSession = null;
        }
        stopForeground(true);
        // From here the frame and audio listeners stop forwarding, even if the session still
        // delivers data.
        stopped  = true;
        ApiManager.State state = MediaPlayerManager.getInstance().getPlayer().getCurrentState();
        // When the player is in CAPTURE, STREAM or LIVECAM it is running its own mode, so its
        // state is left as it is. Otherwise mirroring owned the display, and the display is paused
        // and the previous state restored.
        if (state != ApiManager.State.CAPTURE && state != ApiManager.State.STREAM && state != ApiManager.State.LIVECAM) {
            MediaPlayerManager.getInstance().getPlayer().pauseDisplay();
            MediaPlayerManager.getInstance().getPlayer().restorePreviousState();
        }
        // Undoes the registrations made in setupEncoderCallback.
        MediaPlayerManager.getInstance().getPlayer().removeDisplayListener(this);
        MediaPlayerManager.getInstance().getPlayer().removeDeviceListener(this);
        Logger.debug("ScreenCastService", "stopScreenCapture");
    }

    /**
     * Returns the outer instance, so a bound client calls the service's public methods directly in
     * the same process.
     */
    public class LocalBinder extends Binder {
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    // orientation config
    private Configuration orientationConfig;
    /**
     * A second route for orientation changes besides onConfigurationChanged: it reads the
     * resources' current configuration and resizes a running session to the recomputed capture
     * size.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast itself carries no configuration, so it is read from the resources.
            Configuration configuration = getResources().getConfiguration();
            orientationConfig = configuration;

            Logger.debug("ScreenCastService", "ACTION_CONFIGURATION_CHANGED, W = " + getCaptureWidth() + ", H = " + getCaptureHeight() + ", isMirroring: "+ isMirroring());
            if(isMirroring() && captureSession != null) {
                captureSession.updateSize(getCaptureWidth(), getCaptureHeight());
            }
        }
    };

    /**
     * Storing newConfig first matters because getCaptureWidth/Height read orientationConfig to
     * choose full or reduced size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Example: turning to portrait at rotation 0 switches the size from the reduced
        // captureWidth x captureHeight to fullWidth x fullHeight.
        this.orientationConfig = newConfig;
        Logger.debug("ScreenCastService", "onConfigurationChanged , W = " + getCaptureWidth() + ", H = " + getCaptureHeight() + ", isMirroring: "+isMirroring()+ " class " + this);
        if(isMirroring() && captureSession != null) {
            captureSession.updateSize(getCaptureWidth(), getCaptureHeight());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per instance here and unregistered in onDestroy; the two calls must stay
        // paired.
        registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        Logger.debug("ScreenCastService", "onDestroy");
        // Unregistering before super.onDestroy matches the registration in onCreate.
        unregisterReceiver(configReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Restarted without an intent: release any capture that is still marked as running.
        if (intent == null) {
            Logger.debug("ScreenCastService", "State onStart: intent null");

            // Reloads the device, since fields set by an earlier start intent are gone after a
            // restart.
            device = MediaPlayerManager.getInstance().getDeviceInfo();
            // The static flag may still be true from an earlier instance; stopScreenCapture
            // returns at once unless it is.
            if(capturing) {
                Logger.debug("ScreenCastService", "State restart: last true, release resources ");
                stopScreenCapture();
                stopForeground(true);
            } else {
                Logger.debug("ScreenCastService", "State onStart: last false");
            }
            return START_NOT_STICKY;
        }


        String action = intent.getAction();
        if (action != null) {
            Logger.debug("ScreenCastService", "State Action = " + action);
        }
        if (action != null) {

            // Each action string is matched exactly; an unknown action or a null action just
            // returns START_NOT_STICKY.
            if (action.equals("com.teltetix.ezdisplay.service.initmirror")) {

                // Audio needs a known device that supports AAC-ELD, Android 10 or later, and audio
                // input turned off.
                device = MediaPlayerManager.getInstance().getDeviceInfo();

                //initial start
                audioEnabled = device != null
                        && device.supportAACELD()
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && !isAudioInputEnabled();

                // When dumping is on, only WRITE_EXTERNAL_STORAGE is requested, even if audio is
                // enabled, and authorization runs only if it is granted.
                if (AppStorage.isDumpH264Enabled(this.getApplicationContext())) {
                    Dexter.withActivity(getActivity())
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                // Starts false and is set from a denial, so after a permanent
                                // denial later rationale prompts are not continued.
                                boolean permanentlyDenied = false;
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    if(device!=null)authorizeDevice(device);
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    permanentlyDenied = response.isPermanentlyDenied();
                                    Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE should be allowed", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    // Continuing the token re-shows the system prompt; leaving it
                                    // unanswered ends this request.
                                    if(!permanentlyDenied) token.continuePermissionRequest();
                                }
                            }).check();

                } else if (audioEnabled) {
                    // audio capture needs the RECORD_AUDIO permission
                    Dexter.withActivity(getActivity())
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(new PermissionListener() {
                                boolean permanentlyDenied = false;
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    if(device!=null)authorizeDevice(device);
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // Denial only drops audio: mirroring still goes ahead without
                                    // it.
                                    audioEnabled = false;
                                    permanentlyDenied = response.isPermanentlyDenied();
                                    if (device!=null)authorizeDevice(device);
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    if(!permanentlyDenied) token.continuePermissionRequest();
                                }
                            }).check();
                } else {
                    // With no permission needed, authorization starts at once, but only when a
                    // device is known.
                    if (device != null) authorizeDevice(device);
                }
            } else if (action.equals("com.teltetix.ezdisplay.service.requestmirror")) {

                // Opens ProjectionActivity with projection type 0 without going through
                // authorization.
                Intent intent2 = new Intent(ScreenCastService.this, ProjectionActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent2.putExtra("com.teltetix.projection_type", 0);
                startActivity(intent2);
            } else if (action.equals("com.teltetix.ezdisplay.service.startmirror")) {

                // -10001 is the sentinel for a missing result code; capture starts only with both
                // a real code and the result intent.
                int resultCode = intent.getIntExtra("actions.service.result.code.key",
                        -10001);
                Intent data = intent.getParcelableExtra("actions.service.result.intent.key");
                if (resultCode != -10001 && data != null) {

                    // Orientation is stored before capture so the first size choice in
                    // startScreenCapture already depends on it.
                    orientationConfig = getResources().getConfiguration();

                    handleStartIntent(intent);
                    // startId and the notification must be set before startScreenCapture, which
                    // passes both to startForeground.
                    this.startId = startId;
                    createNotification();
                    startScreenCapture(intent);

                }
            } else if (action.equals("com.teltetix.ezdisplay.service.stopmirror")) {

                // Removes the foreground notification first, then stops the session.
                cancelNotification();
                stopScreenCapture();
            }
            else if (action.equals("com.teltetix.ezdisplay.service.cancelmirror")) {
                // A standby image is shown only for a PigeonDeviceInfo device that is authorized
                // while the player is IDLE.
                if (device instanceof PigeonDeviceInfo && MediaPlayerManager.getInstance().getPlayer().isAuthorized() && MediaPlayerManager.getInstance().getPlayer().getCurrentState() == ApiManager.State.IDLE) {
                    StreamingStandby.startStandbyImage(this);
                }

            } else if (action.equals("com.teltetix.ezdisplay.service.increaselatency")) {
                // The gateway may be null, in which case the latency request is dropped.
                HostControlGateway gateway = HostControlGateway.getInstance();
                if (gateway != null) {
                    gateway.increaseAudioLatency();
                }
            } else if(action.equals("com.teltetix.ezdisplay.service.decreaselatency")) {
                HostControlGateway gateway = HostControlGateway.getInstance();
                if(gateway != null) {
                    gateway.decreaseAudioLatency();
                }
            } else if(action.equals("com.teltetix.ezdisplay.service.enablemicrecording")) {
                enableMicRecording();
            } else if(action.equals("com.teltetix.ezdisplay.service.disablemicrecording")) {
                disableMicRecording();
            }
        }
        return START_NOT_STICKY;
    }


    /**
     * Builds an AVC format at the current capture size. COLOR_FormatSurface means the encoder
     * takes input from a Surface rather than from byte buffers.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaFormat createVideoFormat(int bitrate, int frameRate, int I_FRAME_INTERVAL) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, getCaptureWidth(), getCaptureHeight());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // MediaFormat reads KEY_I_FRAME_INTERVAL in seconds, so 1 asks for a key frame about every
        // second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        return format;
    }

    /**
     * Reduced size derived from the base size, with 2 as the last argument to screenVideoSize.
     */
    private void computeCaptureSize() {
        org.jcodec.common.model.Size encoderSize = VideoSizeUtils.screenVideoSize(this, baseWidth, baseHeight, 2);
        captureWidth = encoderSize.getWidth();
        captureHeight = encoderSize.getHeight();
    }

    /**
     * Starts from 1920x1080 whenever the screen supports it, even when the full-HD flag left the
     * base at 1280x720, and passes 1 as the last argument.
     */
    private void computeFullSize() {
        int width = baseWidth;
        int height = baseHeight;
        if (ScreenSizeUtil.isFullHdSupported()) {
            width = 1920;
            height = 1080;
        }
        org.jcodec.common.model.Size encoderSize = VideoSizeUtils.screenVideoSize(this, width, height, 1);
        fullWidth = encoderSize.getWidth();
        fullHeight = encoderSize.getHeight();
    }

    /**
     * Final teardown, reached from the virtual display's onStopped or when the
     * "SCREENCAST_VIRTUAL" display turns off.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseResources() {
        Logger.debug("ScreenCastService", "releaseResource");
        if (AppStorage.isDumpH264Enabled(this.getApplicationContext())) {
            if (h264Output != null) {
                try {
                    h264Output.flush();
                    h264Output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Clearing the flag here is what lets startScreenCapture run again.
        capturing = false;
        MediaPlayerManager.getInstance().getPlayer().removeDisplayListener(this);
        MediaPlayerManager.getInstance().getPlayer().removeDeviceListener(this);
        cancelNotification();
        // Subscribers on EventBus and the single listener both hear that mirroring ended; the
        // listener gets false.
        MirrorStateEvent event = new MirrorStateEvent(false);
        EventBus.getDefault().post(event);
        if (mirrorListener != null) {
            mirrorListener.onCaptureStateChanged(capturing);
        }
    }

    /**
     * Registers this service with the player, then sets an encoder callback that copies each
     * output buffer and, when enabled, appends it to the dump file. Frames reach the player
     * through the frame listener instead.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupEncoderCallback(ScreenCapture screenCature) {
        MediaPlayerManager.getInstance().getPlayer().addDisplayListener(this);
        MediaPlayerManager.getInstance().getPlayer().addDeviceListener(this);
        // Input comes from a Surface, so onInputBufferAvailable has nothing to fill.
        screenCature.setEncoderCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {


            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {

                Logger.debug("ScreenCastService", "onOutputBufferAvailable");
                long t1 = System.currentTimeMillis();

                // Position and limit are set to the range given in BufferInfo so that get copies
                // exactly info.size bytes.
                ByteBuffer byteBuffer = codec.getOutputBuffer(index);
                byteBuffer.position(info.offset);
                byteBuffer.limit(info.offset + info.size);
                byte[] data = new byte[info.size];
                byteBuffer.get(data);
                // At least 5 bytes are needed to read the byte after a 4-byte start code; shorter
                // buffers are neither logged nor dumped.
                if (data.length >= 5 ) {
                    // In H.264 the low 5 bits of the NAL header give nal_unit_type, so data[4] &
                    // 0x1F reads it when the buffer begins with 00 00 00 01.
                    Logger.debug("ScreenCastService", "H264 data size = " + data.length + ", nal type " +(data[4] & 0x1F ));
                    try {
                        long sendH264Time = System.currentTimeMillis();
                        // Write errors are caught and logged, so a failing dump never stops
                        // encoding.
                        if (AppStorage.isDumpH264Enabled(getApplicationContext()) && h264Output != null) {
                            h264Output.write(data, 0,data.length);
                        }

                        Logger.debug("ScreenCastService", "sendH264Time elapse time = " + (System.currentTimeMillis() - sendH264Time));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.debug("ScreenCastService", "elapse time = " + (System.currentTimeMillis() - t1));
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Logger.error("ScreenCastService", "onError", e.getCause());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

            }
        });
    }

    /**
     * Returns early while capturing is set. Sizes are recomputed on each start, foreground is
     * entered with startId, and then the session is built, its listeners attached, and start
     * called last.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    synchronized private void startScreenCapture(Intent data) {
        if (capturing) {
            Logger.debug("ScreenCastService", "already capture");
            return;
        }

        // Order matters: computeCaptureSize and computeFullSize scale the base size that
        // initDisplayManager sets.
        initDisplayManager();
        computeCaptureSize();
        computeFullSize();

        // Needs the notification from createNotification; "startmirror" calls that first.
        startForeground(startId, notification);
        stopped = false;
        capturing = true;
        Logger.debug("ScreenCastService", "startScreenCapture");

        // createFormat rereads the connection type each time it is called, so a format built later
        // follows the current device.
        captureSession = new ScreenCapture(this, data, getCaptureWidth(), getCaptureHeight(), new ScreenCapture.FormatProvider() {
            @Override
            public MediaFormat createFormat() {
                final int connectionType = getConnectionType();
                return buildVideoFormat(connectionType);
            }

        }, audioEnabled);

        if (audioEnabled) {
            captureSession.setAudioFrameListener(new ScreenCapture.AudioFrameListener() {
                @Override
                public void onAudioFrame(ByteBuffer bb, int audiolength) {
                    ApiManager.State state = MediaPlayerManager.getInstance().getPlayer().getCurrentState();
                    // Audio goes out only while the player is authorized, stop has not been
                    // requested, and the player is not in CAPTURE, STREAM or LIVECAM.
                    if (MediaPlayerManager.getInstance().getPlayer().isAuthorized() && !stopped && MediaPlayerManager.getInstance().getPlayer() != null && state != ApiManager.State.CAPTURE && state != ApiManager.State.STREAM && state != ApiManager.State.LIVECAM) {
                        MediaPlayerManager.getInstance().getPlayer().sendAudioBuffer(bb, audiolength);
                    }
                }
            });
            // Keeps micRecording in step with the session so isAudioRecording reports its real
            // state.
            captureSession.setRecordingListener(new ScreenCapture.RecordingListener() {
                @Override
                public void onRecordingStateChanged(boolean micRecording) {
                    ScreenCastService.this.micRecording = micRecording;
                }
            });
        }


        setupEncoderCallback(captureSession);

        captureSession.setFrameListener(new ScreenCapture.FrameListener() {
            @Override
            public void onFrame(byte[] data, int offset, int length) {
                ApiManager.State state = MediaPlayerManager.getInstance().getPlayer().getCurrentState();
                // Uses the same gate as the audio path, so both streams stop together when stopped
                // is set or the player changes mode.
                if (MediaPlayerManager.getInstance().getPlayer().isAuthorized() && !stopped && MediaPlayerManager.getInstance().getPlayer() != null  &&  state != ApiManager.State.CAPTURE && state != ApiManager.State.STREAM && state != ApiManager.State.LIVECAM) {
                    MediaPlayerManager.getInstance().getPlayer().sendH264Frame(data, offset, length);
                }
            }
        });

        captureSession.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Logger.debug("ScreenCastService", "DisplayAdd");
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Logger.debug("ScreenCastService", "DisplayRemove");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Logger.debug("ScreenCastService", "DisplayChanged");
                final Display recordDisplay = displayManager.getDisplay(displayId);
                // Only the virtual display named "SCREENCAST_VIRTUAL" turning off ends the mirror
                // here; changes to other displays are only logged.
                if ("SCREENCAST_VIRTUAL".equals(recordDisplay.getName()) && recordDisplay.getState() == Display.STATE_OFF) {
                    stopForeground(true);
                    releaseResources();
                }
            }
        });

        // onResumed marks the start of mirroring and onStopped leads into releaseResources.
        captureSession.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                Logger.info("ScreenCastService", "onPaused");
                super.onPaused();
            }

            @Override
            public void onResumed() {
                Logger.info("ScreenCastService", "onResumed");
                super.onResumed();

                // Each resume opens a new dump file named by minute timestamp and capture size,
                // for example ..._1280_720.h264 under testscreencapture, closing any file still
                // open.
                if (AppStorage.isDumpH264Enabled(ScreenCastService.this.getApplicationContext())) {
                    try {
                        File output = new File(Application.getInstance().getExternalFilesDir("testscreencapture"),
                                DateUtils.formatIsoMinutes(new Date()) + "_" + getCaptureWidth() + "_" + getCaptureHeight()+ ".h264");
                        File parenDir = output.getParentFile();
                        if (!parenDir.exists()) {
                            parenDir.mkdirs();
                        }
                        // Closing the earlier stream first keeps a second resume from leaving a
                        // file handle open.
                        if (h264Output != null) {
                            try {
                                h264Output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        h264Output = new FileOutputStream(output);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Reports true because capturing was set before the session started.
                MirrorStateEvent event = new MirrorStateEvent(true);
                EventBus.getDefault().post(event);
                if (mirrorListener != null) {
                    mirrorListener.onCaptureStateChanged(capturing);
                }
            }

            @Override
            public void onStopped() {
                Logger.info("ScreenCastService", "onStopped");
                super.onStopped();
                // Clears capturing and notifies listeners once the virtual display stops.
                releaseResources();
            }
        });
        // Called after every listener and callback is attached.
        captureSession.start(this);
    }

    /**
     * Builds the foreground notification into the notification field. Tapping it relaunches the
     * app's launcher activity, and its "Stop casting" action sends "stopmirror" back to this
     * service.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNotification() {
        Intent stopServiceIntent = new Intent(this, ScreenCastService.class);
        stopServiceIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");

        // Flags and package are cleared, so the launch intent carries neither before it is wrapped
        // in a PendingIntent.
        Intent controlIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        controlIntent.setFlags(0);
        controlIntent.setPackage(null);

        Intent increasalatencyIntent = new Intent(this, ScreenCastService.class);
        increasalatencyIntent.setAction("com.teltetix.ezdisplay.service.increaselatency");

        Intent decreaseLatencyIntent = new Intent(this, ScreenCastService.class);
        decreaseLatencyIntent.setAction("com.teltetix.ezdisplay.service.decreaselatency");


        PendingIntent stopPendingIntent = PendingIntentCompat.getServiceCompat(this, 0,
                stopServiceIntent, 0);

        PendingIntent controlPendingIntent = PendingIntentCompat.getActivityCompat(this, 0,
                controlIntent, 0);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);

        // Android 8 and later need a notification channel, so one is created at low importance
        // before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create or update.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "ScreenMirrorChannelID";
            String channelName = "Mirror";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("mirroring");
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this, channelId)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting")
                    .setContentIntent(controlPendingIntent)
                    .setChannelId(channelId);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", stopPendingIntent);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting")
                    .setContentIntent(controlPendingIntent);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", stopPendingIntent);
            notification = builder.build();
        }
    }

    /**
     * Leaves foreground state and then cancels by startId, the same id passed to startForeground.
     */
    private void cancelNotification() {
        stopForeground(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final int mirrorId = startId;
        // Cancelling an id that is not showing does nothing.
        manager.cancel(mirrorId);
    }

    /**
     * Ignored unless mirroring, a session exists, and audio was enabled; the enable path uses the
     * same gate.
     */
    private void disableMicRecording() {
        if(isMirroring() && captureSession !=null && audioEnabled) {
            captureSession.disableMicRecording();
        }
    }

    private void enableMicRecording() {
        if(isMirroring() && captureSession !=null && audioEnabled) {
            captureSession.enableMicRecording();
        }
    }

    /**
     * Dexter and the permission Toast use this Activity, since a Service is not one.
     */
    private Activity getActivity() {
        return  MediaPlayerManager.getInstance().getActivity();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("ScreenCastService", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Each position update calls stopStreamingIfIdle on StreamingStandby.
     */
    @Override
    public void positionDidChange(DisplayApi displayApi, int position, int duration) {
        Logger.debug("ScreenCastService", "positionDidChange " + position + "  position = " + duration);
        StreamingStandby.stopStreamingIfIdle();
    }


    @Override
    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int position, int duration) {
        Logger.debug("ScreenCastService", "remoteRequestToStartDisplaying " + position + "  position = " + duration);

    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
        Logger.debug("ScreenCastService", "remoteRequestToStopDisplaying" );
    }


    @Override
    public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {
        Logger.debug("ScreenCastService", "roleDidChange Role = " + role);


    }

    /**
     * The remote end asked to disconnect: the display session is released and the player paused
     * before capture stops, and AppSettings is then set enabled.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi displayApi) {
        MediaPlayerManager.getInstance().getPlayer().releaseDisplaySession();
        MediaPlayerManager.getInstance().pausePlayer();
        stopScreenCapture();
        stopForeground(true);
        AppSettings.setEnabled(true);
    }
}
