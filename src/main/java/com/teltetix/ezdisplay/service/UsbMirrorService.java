/*
 * Mirrors the device screen to one client connected over a loopback TCP socket. An "initadbmirror"
 * command stores a JSON ad message, reports device info from it and starts an accept thread on the
 * given port. Each accepted connection replaces the previous client, plays a short sound and asks
 * for screen capture, either through ProjectionActivity or by reusing a saved capture intent. A
 * "startmirror" command carries the projection result, builds the notification and starts a
 * ScreenCapture whose frames are written to the current client behind a 32-byte header.
 * Orientation changes switch between landscape and portrait stream sizes. A power disconnect, the
 * stop action, or the virtual display switching off or stopping all tear down capture, the
 * sockets, the wake lock and the power receiver.
 */
package com.teltetix.ezdisplay.service;

import app.auth.AppStorage;
import app.auth.ScreenSizeUtil;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.teltetix.ezcastpro.R;

import app.analytics.DongleTracker;
import app.common.EzCastUrls;
import app.util2.PendingIntentCompat;
import app.util2.UrlEncoder;
import app.util2.VideoSizeUtils;

import capture.ScreenCapture;

import app.util.AppInfo;
import app.util.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Locale;

import org.jcodec.common.model.Size;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teltetix.iezvu.config.FeatureFlags;

public class UsbMirrorService extends Service {
    private static final String TAG = "UsbMirrorService";
    /**
     * Static, so the count carries on across service instances. Each frame header takes the next
     * value, and the count wraps to negative after Integer.MAX_VALUE.
     */
    private static int sequenceNumber = 0;
    protected ServerSocket serverSocket;
    private ScreenCapture screenCapture;
    /**
     * Checked by the accept loop between connections. startEventServer resets it to false.
     */
    private boolean stopEventLoop;
    /**
     * Set by stopScreenCapture and cleared when capture starts. While it is set, the frame
     * listener drops frames instead of sending them.
     */
    private boolean stopped;
    /**
     * Both this and bitRate come from the init command with a default of 0. Only when both are
     * nonzero do they replace the preset formats.
     */
    private int frameRate = 0;
    private int bitRate = 0;
    private int targetHeight;
    private int targetWidth;
    private Socket clientSocket;
    /**
     * Landscape stream size from computeMirrorSize. The alternate pair below is the portrait size
     * from computeAlternateSize, and getCaptureWidth/Height choose between the two.
     */
    private int defaultHeight;
    private int defaultWidth;
    private int alternateWidth;
    private int alternateHeight;
    /**
     * Despite the name, this holds the startId of the startmirror command, which
     * startScreenCapture passes as the foreground notification id.
     */
    private int resultCode;
    /**
     * The whole startmirror command intent. Once it is set, a new client connection restarts
     * capture with it instead of opening ProjectionActivity again.
     */
    private Intent captureIntent;
    private boolean powerReceiverRegistered = false;
    /**
     * Static, and it guards startScreenCapture and stopScreenCapture against running twice. Only
     * stopMirroring clears it.
     */
    private static boolean mirroring = false;
    private DisplayManager displayManager;
    /**
     * JSON array text from the init command. launchHelpPage sets it back to null after use.
     */
    private String adMessage;
    private Notification notification;
    private Thread eventThread;
    /**
     * Null until a startmirror command or a configuration change arrives. While it is null, the
     * capture size stays at the landscape default.
     */
    private Configuration configuration;
    private PowerDisconnectReceiver powerReceiver;
    private PowerManager.WakeLock wakeLock;

    /**
     * Parses msg as a JSON object and adds seven device and app fields, overwriting any keys with
     * the same names. For example, {"hostname":"h"} comes back with hostname plus os_type,
     * os_version, manufacturer, model, app_id, app_version and country_code. Throws JSONException
     * if msg is not an object.
     */
    private static JSONObject buildRequestJson(Context context, String msg) throws JSONException {
        JSONObject buildJson = new JSONObject(msg);
        buildJson.put("os_type", "android");
        buildJson.put("os_version", Build.VERSION.RELEASE);
        buildJson.put("manufacturer", Build.MANUFACTURER);
        buildJson.put("model", Build.MODEL);
        buildJson.put("app_id", context.getPackageName());
        buildJson.put("app_version", AppInfo.getVersionName(context));
        buildJson.put("country_code", Locale.getDefault().getCountry());

        return buildJson;
    }

    /**
     * Post-increment, so the first header gets 0, the next 1, and so on.
     */
    protected static int nextSequenceNumber() {
        return sequenceNumber++;
    }

    private int getCaptureHeight() {
        if (configuration != null) {
            // Portrait uses the alternate size. Landscape, or no configuration yet, uses the
            // default.
            if (isPortrait()) {
                return alternateHeight;
            }
        }
        return defaultHeight;
    }

    /**
     * Builds an H.264 ("video/avc") format at the current capture size. The surface color format
     * means the encoder takes its input from a Surface rather than from filled byte buffers. The
     * key-frame interval is in seconds.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaFormat createMirrorFormat(int bitRate, int frameRate, int iFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", getCaptureWidth(), getCaptureHeight());

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        return format;
    }

    /**
     * Picks a preset bit rate and frame rate by quality. For example, with the high-bitrate flag
     * off, quality 1 gives 7,680,000 bps at 30 fps, and any quality other than 0 or 1 falls to the
     * default branch. A custom quality saved in AppStorage then overrides the bit rate and frame
     * rate but keeps the size and key-frame interval.
     */
    private MediaFormat buildMediaFormat(int quality) {
        MediaFormat format;
        if(FeatureFlags.isHighBitrateEnabled()){
            switch(quality){
                case 0:
                    format = createMirrorFormat(7680000, 30, 1);
                    break;
                case 1:
                    format = createMirrorFormat(15360000, 30, 1);
                    break;
                default:
                    format = createMirrorFormat(7680000, 30, 1);
                    break;
            }
        }
        else {
            switch (quality) {
                case 0:
                    format = createMirrorFormat(3840000, 30, 1);
                    break;

                case 1:
                    format = createMirrorFormat(7680000, 30, 1);
                    break;

                default:
                    format = createMirrorFormat(3840000, 24, 1);
                    break;
            }
        }

        if(AppStorage.isCustomMirrorQuality(this)){
            format.setInteger(MediaFormat.KEY_BIT_RATE, AppStorage.getMirrorBitRate(this));
            format.setFloat(MediaFormat.KEY_FRAME_RATE, AppStorage.getMirrorFrameRate(this));
        }

        return format;
    }

    /**
     * Reads ota_vendor from the nested "msg" object of the first entry whose type is "ad". Returns
     * null when there is no message or no such entry, or when parsing throws before a value is
     * found.
     */
    private String getOtaVendor() {
        if (adMessage == null) {
            return null;
        }
        String ota_vendor = null;

        try {
            JSONArray jsonArray = new JSONArray(adMessage);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject itemObj = jsonArray.getJSONObject(i);
                if (itemObj.getString("type").equalsIgnoreCase("ad")) {
                    ota_vendor = new JSONObject(itemObj.getString("msg")).getString("ota_vendor");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ota_vendor;
    }

    private int getCaptureWidth() {
        if (configuration != null) {
            if (isPortrait()) {
                return alternateWidth;
            }
        }
        return defaultWidth;
    }

    private void startEventServer(final int port) {
        stopEventLoop = false;
        // Closes any sockets left from an earlier server before the new thread binds the port.
        closeConnections();

        eventThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Binds only to the loopback address, with a backlog of 50, so only peers on
                    // this device can connect.
                    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                    Logger.d(TAG, "eventPort = " + port);
                    serverSocket.setReuseAddress(true);
                    // A timeout of 0 makes accept block indefinitely. The loop normally ends when
                    // closeConnections closes the server socket, which makes accept throw into the
                    // catch below.
                    serverSocket.setSoTimeout(0);

                    while (!stopEventLoop && !Thread.currentThread().isInterrupted()) {
                        Logger.d(TAG, "waiting event");
                        // The new client is published before the old one is closed, so frames
                        // switch to the newest connection right away.
                        Socket previousSocket = clientSocket;
                        clientSocket = serverSocket.accept();
                        if (previousSocket != null) {
                            try {
                                previousSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Logger.d(TAG, " got event connection from " + clientSocket.toString());
                        // The sound plays on its own thread, and each player releases itself on
                        // completion.
                        new Thread() {
                            @Override
                            public void run() {
                                MediaPlayer player = MediaPlayer.create(UsbMirrorService.this, R.raw.ezcast_music);
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                player.start();
                            }
                        }.start();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            launchProjection();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Only the thread that is still the current event thread cleans up. An older
                    // thread exiting after a restart therefore does not close the newer server's
                    // sockets.
                    if (eventThread == this) {
                        closeConnections();
                    }
                }
            }
        };
        eventThread.start();
    }

    /**
     * Registers the power receiver before capture begins. Without a saved capture intent it opens
     * ProjectionActivity as a new task, which a Service needs in order to start an activity.
     * Otherwise it calls startScreenCapture directly, which returns at once if mirroring is
     * already on.
     */
    private void launchProjection() {
        registerPowerReceiver();
        if (captureIntent == null) {
            final Intent projectionIntent = new Intent(UsbMirrorService.this, ProjectionActivity.class);
            projectionIntent.putExtra("com.teltetix.projection_type", 1);
            projectionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(projectionIntent);
        } else {
            startScreenCapture(captureIntent);
        }
    }


    /**
     * Sets the target stream size to 1280x720, or to 1920x1080 only when both the feature flag and
     * the device check allow full HD.
     */
    @TargetApi(21)
    private void initDisplayInfo() {
        final DisplayMetrics defaultMetrics = new DisplayMetrics();
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(defaultMetrics);
        targetWidth = 1280;
        targetHeight = 720;
        if(FeatureFlags.isFullHdEnabled() && ScreenSizeUtil.isFullHdSupported()){
            targetWidth = 1920;
            targetHeight = 1080;
        }
    }

    /**
     * Sends the same stop action that the notification button uses, so power-loss teardown goes
     * through onStartCommand.
     */
    private void sendStopIntent() {
        Intent actionIntent = new Intent(UsbMirrorService.this, UsbMirrorService.class);
        actionIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        startService(actionIntent);
    }

    /**
     * A landscape configuration is never portrait. Otherwise, rotation 0 or 180 counts as
     * portrait, so a portrait configuration with rotation 90 still returns false. Callers must
     * make sure configuration is non-null first.
     */
    private boolean isPortrait() {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else {
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            final int realOrientation = wm.getDefaultDisplay().getRotation();
            return realOrientation == Surface.ROTATION_0 || realOrientation == Surface.ROTATION_180;
        }
    }

    /**
     * Builds the help URL from the adb base URL plus a query made from the first "ad" entry's msg
     * and the device fields, then opens it in the app. adMessage is cleared afterwards, so later
     * calls return at the first check. This matters because every encoder output buffer calls this
     * method.
     */
    private void launchHelpPage() {
        if(adMessage == null || adMessage.isEmpty()) {
            return;
        }
        String adbUrl = EzCastUrls.getAdbUrl(this);

        try {
            JSONArray jsonArray = new JSONArray(adMessage);
            for(int i = 0; i < jsonArray.length(); ++i) {
                JSONObject itemObj = jsonArray.getJSONObject(i);
                if(itemObj.getString("type").equalsIgnoreCase("ad")){
                    // Adding adb URL
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(adbUrl);
                    stringBuilder.append(buildQuery(buildRequestJson(this, itemObj.getString("msg"))));

                    Logger.d(TAG, "mHelpUrl " + stringBuilder.toString());

                    launchUrlActivity(stringBuilder.toString());
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adMessage = null;
    }

    /**
     * Opens the app's own launch activity in a new, cleared task. The URL travels inside a nested
     * intent under EXTRA_TEXT, along with mode selection 1 and the OTA vendor when one is found.
     */
    private void launchUrlActivity(String url) {
        final PackageManager pm = getPackageManager();
        final String packageName = getPackageName();

        final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
		final Intent sharedIntent = new Intent();
		sharedIntent.putExtra(Intent.EXTRA_TEXT, url);

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launchIntent.putExtra("web shared bundle", sharedIntent);
		launchIntent.putExtra("com.teltetix.iezvu.mode_selection", 1);
        String ota_vendor = getOtaVendor();
        if(ota_vendor != null){
            launchIntent.putExtra("otavendor bundle", ota_vendor);
        }

        startActivity(launchIntent);
    }

    /**
     * Stops capture while the mirroring flag is still set, because stopScreenCapture returns early
     * otherwise. It then clears the flag, closes sockets and receivers, and cancels the
     * notification.
     */
    @TargetApi(21)
    private void stopMirroring() {
        stopScreenCapture();
        mirroring = false;
        closeConnections();
        cancelNotification();
    }

    /**
     * Can be called repeatedly. Setting the field to null makes the next acquireWakeLock create a
     * fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * Uploads hostname, device id, firmware version and OTA vendor from the first "ad" entry. If
     * any of these keys is missing, getString throws, and the catch ends the method without an
     * upload.
     */
    private void reportDeviceInfo() {
        if(adMessage == null || adMessage.isEmpty()) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(adMessage);
            for(int i = 0; i < jsonArray.length(); ++i) {
                JSONObject itemObj = jsonArray.getJSONObject(i);
                if(itemObj.getString("type").equalsIgnoreCase("ad")){
                    JSONObject subObj = new JSONObject(itemObj.getString("msg"));
                    String hostname = subObj.getString("hostname");
                    String deviceid = subObj.getString("deviceid");
                    String version = subObj.getString("firmware_version");
                    String ota_vendor = subObj.getString("ota_vendor");
                    if(hostname != null && deviceid != null && version != null) {
                        DongleTracker.uploadRecord(hostname, deviceid, version, ota_vendor);
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs an asynchronous encoder callback. Each output buffer is copied out within
     * offset..offset+size, some details are logged, and then launchHelpPage runs.
     */
    @TargetApi(21)
    private void setCodecCallback(ScreenCapture capture) {
        capture.setEncoderCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {

            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                Logger.d(TAG, "onOutputBufferAvailable");
                long stime = System.currentTimeMillis();

                ByteBuffer outbuf = mediaCodec.getOutputBuffer(i);
                outbuf.position(bufferInfo.offset);
                outbuf.limit(bufferInfo.offset + bufferInfo.size);
                byte[] h264data = new byte[bufferInfo.size];
                outbuf.get(h264data);

                // With a 4-byte Annex B start code, byte 4's low five bits are the H.264 NAL unit
                // type, so shorter buffers are not logged.
                if (h264data.length >= 5) {
                    Logger.d(TAG, "H264 data size = " + h264data.length + ", nal type " + (h264data[4] & 0x1f));

                    try {
                        long ts = System.currentTimeMillis();
                        Logger.d(TAG, "sendH264" + "Time elapse time = " + (System.currentTimeMillis() -ts));
                    } catch (Exception e) {
                        Logger.d(TAG, "sendH264" + "Time, Exception " + Log.getStackTraceString(e));
                        e.printStackTrace();
                    }
                    Logger.d(TAG, "elapse time = " + (System.currentTimeMillis() - stime));
                }

                launchHelpPage();
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                Logger.e(TAG, "onError", e.getCause() );
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

            }
        });
    }

    @TargetApi(21)
    private void startScreenCapture(Intent intent) {
        // The static flag makes a second start, such as one from a new client connection, do
        // nothing while capture is running.
        if (mirroring) {
            Logger.d(TAG, "already capture");
            return;
        }

        // Sizes must be worked out before the notification goes up and before ScreenCapture reads
        // getCaptureWidth/Height. The notification must already exist, which the startmirror
        // branch ensures by calling createNotification first.
        initDisplayInfo();
        computeMirrorSize();
        computeAlternateSize();
        startForeground(resultCode, notification);

        registerPowerReceiver();
        acquireWakeLock(this);
        stopped = false;
        mirroring = true;
        Logger.d(TAG, "startScreenCapture");
        // The format comes from the init command's rates when both are nonzero, always with
        // 1-second key frames. Otherwise preset quality 1 is used. For example, framerate 30 with
        // bitrate 0 falls back to the preset.
        screenCapture = new ScreenCapture(this, intent, getCaptureWidth(), getCaptureHeight(), new ScreenCapture.FormatProvider() {
            @Override
            public MediaFormat createFormat() {
                if(frameRate != 0 && bitRate != 0) {
                    return createMirrorFormat(bitRate, frameRate, 1);
                }
                else {
                    return buildMediaFormat(1);
                }
            }
        });

        screenCapture.setFrameListener(new ScreenCapture.FrameListener() {
            @Override
            public void onFrame(byte[] data, int offset, int length) {
                try {
                    if (!stopped) {
                        // The size is read for each frame, so after a rotation the next header
                        // carries the new width and height.
                        sendImage(data, getCaptureWidth(), getCaptureHeight());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        screenCapture.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Logger.d(TAG, "DisplayAdd");
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Logger.d(TAG, "DisplayRemove");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Logger.d(TAG, "DisplayChanged");
                Display defaultDisplay = displayManager.getDisplay(displayId);
                // Only the virtual display named "SCREENCAST_VIRTUAL" switching off ends
                // mirroring. Changes on other displays are ignored.
                if ("SCREENCAST_VIRTUAL".equals(defaultDisplay.getName())) {
                    if (defaultDisplay.getState() == Display.STATE_OFF) {
                        stopForeground(true);
                        stopMirroring();
                    }
                }
            }
        });

        screenCapture.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public void onResumed() {
                super.onResumed();
            }

            @Override
            public void onStopped() {
                super.onStopped();
                // A stopped virtual display runs the full teardown, including clearing the
                // mirroring flag.
                UsbMirrorService.this.stopMirroring();
            }
        });

        setCodecCallback(screenCapture);
        screenCapture.start(this);
    }

    /**
     * Produces "?k1=v1&k2=v2" in key iteration order, URL-encoding only the values. An empty
     * object gives an empty builder, and a value that is not a string is turned into its string
     * form by getString.
     */
    private StringBuilder buildQuery(JSONObject msgJson) throws JSONException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        Iterator<String> iter = msgJson.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = msgJson.getString(key);

            if (first) {
                sb.append("?");
                first = false;
            } else {
                sb.append("&");
            }

            sb.append(key);
            sb.append("=");
            sb.append(UrlEncoder.encode(value));
        }
        return sb;
    }

    private void createNotification() {
        Intent actionIntent = new Intent(UsbMirrorService.this, UsbMirrorService.class);
        actionIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        // Tapping the action starts this service with the stop action.
        PendingIntent pendingIntent = PendingIntentCompat.getServiceCompat(this, 0, actionIntent, 0);

        // create the big bitmap "icon" at the left of the notification tray
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);
        // Android O and later require a channel. Creating it again with the same id on later calls
        // just updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = "ScreenMirrorChannelID";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(id, "Mirror", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("mirroring");
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder notificationBuilder = new Notification.Builder(this, id)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting")
                    .setChannelId(id);

            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", pendingIntent);

            notification = notificationBuilder.build();
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting");

            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", pendingIntent);

            notification = notificationBuilder.build();
        }
    }

    private void computeMirrorSize() {
        // Landscape size derived from the targets that initDisplayInfo set.
        Size screenSize = VideoSizeUtils.screenVideoSize(this, targetWidth, targetHeight, Configuration.ORIENTATION_LANDSCAPE);
        defaultWidth = screenSize.getWidth();
        defaultHeight = screenSize.getHeight();
    }

    /**
     * Portrait stream size, from the targets set by initDisplayInfo, or full HD where supported.
     */
    private void computeAlternateSize() {
        int tgtWidth = targetWidth;
        int tgtHeight = targetHeight;
        // This check ignores the full-HD feature flag, so the portrait size can be based on
        // 1920x1080 while the landscape size stays at 1280x720.
        if(ScreenSizeUtil.isFullHdSupported()){
            tgtWidth = 1920;
            tgtHeight = 1080;
        }
        Size altSize = VideoSizeUtils.screenVideoSize(this, tgtWidth, tgtHeight, Configuration.ORIENTATION_PORTRAIT);
        alternateWidth = altSize.getWidth();
        alternateHeight = altSize.getHeight();
    }

    private void cancelNotification() {
        NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
    }

    /**
     * Binding is refused, so the service is driven only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stored so that getCaptureWidth/Height follow the new orientation. A running capture is
        // resized at once. configReceiver does the same when the configuration-changed broadcast
        // arrives.
        this.configuration = newConfig;
        Logger.d(TAG, "onConfigurationChanged , W = " + getCaptureWidth() + ", H = " + getCaptureHeight() + ", isMirroring: " + isMirroring());
        if (isMirroring()) {
            if (screenCapture != null) {
                screenCapture.updateSize(getCaptureWidth(), getCaptureHeight());
            }
        }
    }

    /**
     * Also unregisters the power receiver and releases the wake lock, so every stop or restart
     * path drops them. Closing the server socket makes a blocked accept throw, which ends the
     * event thread.
     */
    private void closeConnections(){
        unregisterPowerReceiver();
        releaseWakeLock();
        if (serverSocket != null && clientSocket != null && clientSocket.isConnected()) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            clientSocket = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }

    // 32-byte little-endian header sent ahead of each frame
    private ByteBuffer buildFrameHeader(int width, int height, int dataLength) {
        // Layout: sequence, 24+length, 2, the bytes 0,16,0,0, 7, width, height, length. That is
        // eight 4-byte ints and four single bytes, 32 bytes in all, and 24 is the header size left
        // after the first two ints. For example, a 1000-byte frame at 1280x720 gives 1024 as the
        // second int and 1280, 720, 1000 as the last three.
        ByteBuffer header = ByteBuffer.allocate(32);
        header.order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(nextSequenceNumber());
        header.putInt(24 + dataLength);
        header.putInt(2);
        header.put((byte) 0);
        header.put((byte) 16);
        header.put((byte) 0);
        header.put((byte) 0);
        header.putInt(7);
        header.putInt(width);
        header.putInt(height);
        header.putInt(dataLength);
        return header;
    }

    /**
     * Creates the lock only when none exists. A partial wake lock keeps the CPU running, and
     * acquiring it without a timeout holds it until releaseWakeLock.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UsbMirrorService");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, this allows disk and network access on the main thread for this
            // thread's policy.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }
        // Registered for the whole life of the service and unregistered in onDestroy.
        registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(configReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent is ignored. START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Logger.d(TAG, "State Action = " + action);
            }
            if (action == null) {
            } else if (action.equals("com.teltetix.ezdisplay.service.initadbmirror")) {

                adMessage = intent.getStringExtra("msg");
                reportDeviceInfo();

                // The port defaults to -1, and only a positive port starts the server. Both rates
                // default to 0, which selects the presets.
                int port = intent.getIntExtra("port", -1);
                frameRate = intent.getIntExtra("framerate", 0);
                bitRate = intent.getIntExtra("bitrate", 0);
                Logger.d(TAG, "port " + port);
                if (port > 0) {
                    startEventServer(port);
                }
            } else if (action.equals("com.teltetix.ezdisplay.service.startmirror")) {
                // -10001 marks a missing result code. Capture starts only when both the code and
                // the data intent are present.
                int result = intent.getIntExtra("actions.service.result.code.key", -10001);
                Intent data = intent.getParcelableExtra("actions.service.result.intent.key");
                if(result != -10001 && data != null){
                    // Read here so that the first capture size follows the current orientation.
                    configuration = UsbMirrorService.this.getResources().getConfiguration();
                    // The whole command intent is saved and passed on, not just the inner data
                    // intent.
                    setCaptureIntent(intent);
                    this.resultCode = startId;
                    createNotification();
                    startScreenCapture(intent);
                }
            } else if (action.equals("com.teltetix.ezdisplay.service.stopmirror")) {
                // Removes the notification and stops capture. Per the note in stopScreenCapture,
                // stopping the capture calls back into stopMirroring.
                cancelNotification();
                stopScreenCapture();
            } else if(action.equals("com.teltetix.ezdisplay.service.cancelmirror")){
                // Opens the help page before teardown, while adMessage is still available.
                launchHelpPage();
                stopMirroring();
            } else {
                Logger.d(TAG, "receive action " + action + " is not supported");
            }
        }
        return START_NOT_STICKY;
    }

    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration newConfig = UsbMirrorService.this.getResources().getConfiguration();
            UsbMirrorService.this.configuration = newConfig;
            if (isMirroring()) {
                if (screenCapture != null) {
                    screenCapture.updateSize(getCaptureWidth(), getCaptureHeight());
                }
            }
        }
    };

    /**
     * The flag makes repeated calls register only once, and the same receiver object is reused
     * across registrations.
     */
    public synchronized void registerPowerReceiver() {
        if (!powerReceiverRegistered) {
            if (powerReceiver == null) {
                powerReceiver = new PowerDisconnectReceiver();
            }
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(powerReceiver, intentFilter);
            powerReceiverRegistered = true;
        }
    }

    public synchronized void unregisterPowerReceiver() {
        if (powerReceiverRegistered) {
            unregisterReceiver(powerReceiver);
            powerReceiverRegistered = false;
        }
    }

    public synchronized boolean isMirroring() {
        return mirroring;
    }

    /**
     * The lock keeps one frame's header and data from interleaving with another's. A new buffered
     * stream wraps the socket for each frame and is flushed before returning. When there is no
     * client, the frame is dropped. Write failures propagate to the frame listener, which logs
     * them.
     */
    public void sendImage(byte[] data, int width, int height) throws IOException {
        synchronized (this) {
            Socket socket = clientSocket;
            if (socket != null) {
                BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream(), 16*1024);
                ByteBuffer header =  buildFrameHeader(width, height, data.length);
                bos.write(header.array());
                bos.write(data);
                bos.flush();

                Logger.d(TAG, "sentImageToServer(" + socket.toString() + ") done.");
            } else {
                Logger.d(TAG, "MirrorClientSocket is null.");
            }
        }
    }

    public void setCaptureIntent(final Intent intent) {
        this.captureIntent = intent;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScreenCapture() {
        // Returns early when not mirroring, which stops the re-entry from onStopped.
        if (!mirroring) {
            return;
        }

        if (screenCapture != null) {
            // Nulled first: stop() calls onStopped at once, which comes back here through stopMirroring.
            ScreenCapture capture = screenCapture;
            screenCapture = null;
            capture.stop(UsbMirrorService.this);
            capture.release();
        }

        // After this step, stopped makes any frame still in flight be dropped, and
        // closeConnections closes the client and server. The mirroring flag is left for
        // stopMirroring to clear.
        stopForeground(true);
        stopped = true;
        Logger.d(TAG, "stopScreenCapture");
        closeConnections();
    }

    private class PowerDisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "onReceive = " + intent.getAction());

            // Send intent to self
            if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                // When external power is unplugged, the stop action is sent to this service.
                sendStopIntent();
            }
        }
    }
}
