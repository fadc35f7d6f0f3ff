/*
 * Streams the device screen as H.264 video to a USB accessory, using a small framed protocol with
 * a 16-byte header. An init intent opens the accessory, starts a reader thread and sends a ping
 * once a second. When the accessory answers the ping, the resolution is resent once a second until
 * it is acknowledged, and a projection activity is launched. A start intent carrying a projection
 * result then builds the foreground notification and starts ScreenCapture, whose frames wait in
 * pendingFrames until the resolution reply arrives. Writes to the accessory, the frame queue and
 * the dump file are serialized on the service's monitor, and closing the accessory resets the
 * handshake flags.
 */
package com.teltetix.ezdisplay.service;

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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltetix.ezcastpro.R;
import app.auth.AppStorage;
import app.auth.ScreenSizeUtil;
import com.teltetix.ezdisplay.utils.IsoDateUtils;
import com.teltetix.iezvu.config.AppConfig;
import app.util.Logger;
import app.util2.PendingIntentCompat;
import capture.ScreenCapture;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UsbAccessoryMirrorService extends Service {
    private final static String PREFIX = "com.teltetix.ezdisplay.service.";
    public final static String ACTION_INIT_ACCESSORY = PREFIX + "initaccessorymirror";
    public final static String ACTION_START_MIRROR = PREFIX + "startmirror";
    public final static String ACTION_STOP_MIRROR = PREFIX + "stopmirror";
    public final static String EXTRA_USB_ACCESSORY = PREFIX + "usb_accessory";
    /**
     * Extra keys for the projection result code and data in an ACTION_START_MIRROR intent; a
     * missing code reads back as -10001.
     */
    public static final String RESULT_CODE_KEY = "actions.service.result.code.key";
    public static final String RESULT_DATA_KEY = "actions.service.result.intent.key";
    private static final int NOTIFICATION_ID = 1001;
    private static final String MIRROR_CHANNEL_ID = "ScreenMirrorChannelID";
    /**
     * Request types sent to the accessory; each reply type below is the request type with 0xF0
     * added, so ping 0x01 is answered by 0xF1 and set-format 0x05 by 0xF5.
     */
    private static final int TYPE_PING = 0x01;
    private static final int TYPE_SET_VIDEO_FORMAT = 0x05;
    private static final int TYPE_H264_DATA = 0x06;
    private static final int INT_SIZE = 4;
    private static final byte TYPE_PING_RESULT = (byte) 0xF1;
    private static final byte TYPE_SET_VIDEO_FORMAT_RESULT = (byte) 0xF5;
    // Packet header: magic, sequence number, type, 3 reserved bytes, payload length (little endian)
    private static final int VID_PAP_MAGIC = 0xF0;
    /**
     * The field lengths give the type byte at offset 4+4 = 8, the length field at 8+1+3 = 12 and
     * the payload at 12+4 = 16, so every message has a 16-byte header.
     */
    private static final int VID_PAP_MAGIC_NUMBER_LENGTH = 4;
    private static final int VID_PAP_SQRNBR_LENGTH = 4;
    private static final int VID_PAP_TYPE_LENGTH = 1;
    private static final int VID_PAP_RESERVED_LENGTH = 3;
    private static final int VID_PAP_LENGTH_LENGTH = 4;
    private static final int VID_PAP_TYPE_OFFSET = VID_PAP_MAGIC_NUMBER_LENGTH + VID_PAP_SQRNBR_LENGTH;
    private static final int VID_PAP_LENGTH_OFFSET = VID_PAP_TYPE_OFFSET + VID_PAP_TYPE_LENGTH + VID_PAP_RESERVED_LENGTH;
    private static final int VID_PAP_PAYLOAD_OFFSET = VID_PAP_LENGTH_OFFSET + VID_PAP_LENGTH_LENGTH;
    /**
     * Static, so it is shared by every message this process builds, whatever the type; the int
     * increment wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
     */
    private static int sequenceNumber = 0;
    UsbAccessory accessory;
    ParcelFileDescriptor accessoryDescriptor;
    FileInputStream inputStream;
    FileOutputStream outputStream;
    private DisplayManager displayManager;
    private ScreenCapture screenCapture;
    private int startId;
    private UsbManager usbManager;
    private Notification notification;
    /**
     * -10001 is the sentinel that onStartCommand also uses to mean no projection result was
     * supplied.
     */
    private int resultCode = -10001;
    private Intent pendingIntent = null;
    private Intent resultIntent;
    private boolean capturing = false;
    private boolean receiverRegistered = false;
    private Configuration configuration;
    private int videoWidth;
    private int videoHeight;
    private int densityDpi;
    /**
     * Set by the reader thread when the 0xF5 reply arrives; until then, captured frames are only
     * queued. Cleared on rotation and on close so the new resolution must be acknowledged again.
     */
    private boolean videoFormatSent;
    /**
     * Set when a 0xF1 ping reply is read; the ping timer polls it to move on to the format
     * handshake.
     */
    private boolean pinged;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by stopScreenCapture so that frames the encoder still delivers after a stop are dropped
     * in onFrame instead of queued.
     */
    private boolean captureStopped;
    private FileOutputStream h264Output;
    /**
     * Any detach broadcast requests a mirror stop, but the accessory is closed only when the
     * detached device equals the one this service opened.
     */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                requestStopMirror();
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null && accessory.equals(UsbAccessoryMirrorService.this.accessory)) {
                    Toast.makeText(UsbAccessoryMirrorService.this, UsbAccessoryMirrorService.this.accessory.getDescription() + " DETACHED", Toast.LENGTH_SHORT).show();
                    closeAccessory();
                }
            }
        }
    };
    /**
     * FIFO of encoded frames waiting for the format acknowledgement; it is guarded by this
     * service's monitor because the frame listener and the reader thread both drain it.
     */
    private ArrayList<byte[]> pendingFrames = new ArrayList<>();

    protected static int nextSequence() {
        // Post-increment: the first message carries 0, the next 1, and so on.
        return sequenceNumber++;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads display metrics and chooses the base video size before any start intent is
        // handled.
        initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action != null) {
            Logger.d("UsbAccessoryMirrorService", "State Action = " + action);
        }
        if (action == null) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals(ACTION_INIT_ACCESSORY)) {
            // The configuration is captured here so that getFrameWidth and getFrameHeight can swap
            // dimensions for portrait from the very first resolution message.
            accessory = (UsbAccessory) intent.getExtras().getParcelable(EXTRA_USB_ACCESSORY);
            configuration = getResources().getConfiguration();
            openAccessory(accessory);
            registerDetachReceiver();
        } else if (action.equals(ACTION_START_MIRROR)) {
            int resultCode = intent.getIntExtra(RESULT_CODE_KEY, -10001);
            Intent data = intent.getParcelableExtra(RESULT_DATA_KEY);

            // Both the result code and the data extra must be present. Otherwise nothing is
            // started, which leaves notification and startId unchanged.
            if (resultCode == -10001 || data == null) {
                return Service.START_NOT_STICKY;
            }
            setResultIntent(intent);
            this.startId = startId;
            // Must run before startScreenCapture, because startForeground there posts the
            // notification field built here.
            createNotification();
            startScreenCapture(intent);
        } else if (action.equals(ACTION_STOP_MIRROR)) {
            // Removes the notification before capture is torn down; this is the action sent by the
            // notification's stop button and by the detach receiver.
            cancelNotification();
            stopScreenCapture();
        } else {
            Logger.d("UsbAccessoryMirrorService", "receive action " + action + " is not supported");
        }
        return Service.START_NOT_STICKY;
    }


    /**
     * Launched once the accessory has answered a ping. Projection type 2 is passed as an extra and
     * NEW_TASK is needed because a service has no activity task of its own.
     */
    private void startProjectionActivity() {
        Intent intent = new Intent(this, ProjectionActivity.class);
        intent.putExtra("com.teltetix.projection_type", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void setResultIntent(Intent resultIntent) {
        this.resultIntent = resultIntent;
    }


    @TargetApi(21)
    private void startScreenCapture(Intent data) {
        if (capturing) {
            Logger.d("UsbAccessoryMirrorService", "already capture");
            return;
        }
        acquireWakeLock(UsbAccessoryMirrorService.this);
        startForeground(NOTIFICATION_ID, notification);
        captureStopped = false;

        Logger.d("UsbAccessoryMirrorService", "startScreenCapture");
        screenCapture = new ScreenCapture(this, data, getFrameWidth(), getFrameHeight(), new ScreenCapture.FormatProvider() {
            @Override
            public MediaFormat createFormat() {
                return getVideoFormat(0);
            }
        });
        screenCapture.setFrameListener(new ScreenCapture.FrameListener() {
            @Override
            public void onFrame(byte[] bytes, int offset, int length) {
                // After a stop, late encoder output is discarded so that it is neither queued nor
                // sent to a closed stream.
                if (captureStopped) return;

                // Each frame is queued first. It is flushed immediately only once the format reply
                // has arrived; before that, it waits for the reader thread's flush.
                if (videoFormatSent) {
                    queueFrame(bytes);
                    flushPendingFrames();
                } else {
                    queueFrame(bytes);
                }
            }
        });
        screenCapture.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Logger.d("UsbAccessoryMirrorService", "DisplayAdd");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Logger.d("UsbAccessoryMirrorService", "DisplayChanged");
                Display display = displayManager.getDisplay(displayId);
                // The virtual display turning off is treated like a stop: foreground is dropped
                // and the capture state is cleared.
                if ("SCREENCAST_VIRTUAL".equals(display.getName()) && display.getState() == Display.STATE_OFF) {
                    stopForeground(true);
                    onCaptureStopped();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Logger.d("UsbAccessoryMirrorService", "DisplayRemove");
            }
        });
        screenCapture.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                Logger.i("UsbAccessoryMirrorService", "onPaused");
                super.onPaused();
            }

            @Override
            public void onResumed() {
                Logger.i("UsbAccessoryMirrorService", "onResumed");
                super.onResumed();
                // Dumping is opt-in through a stored preference. Each resume starts a new file
                // named from the ISO date and the current frame size, e.g. "<date>_1280_720.h264".
                if (AppStorage.isDumpH264Enabled(getApplicationContext())) {

                    try {

                        // Closes any dump file from an earlier resume so that its stream is not
                        // left open when a new one is created.
                        closeH264Output();
                        File path = new File(Environment.getExternalStorageDirectory().getPath(), "testscreencapture");
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        h264Output = new FileOutputStream(new File(path, IsoDateUtils.formatIsoDate(new Date()) + "_" + getFrameWidth() + "_" + getFrameHeight() + ".h264"));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // isCapturing sees the capture as running only from this point.
                capturing = true;
            }

            @Override
            public void onStopped() {
                Logger.i("UsbAccessoryMirrorService", "onStopped");
                super.onStopped();
                onCaptureStopped();
            }
        });
        setEncoderCallback(screenCapture);
        screenCapture.start(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setEncoderCallback(ScreenCapture screenCapture) {
        screenCapture.setEncoderCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index,
                                                MediaCodec.BufferInfo info) {
                Logger.d("UsbAccessoryMirrorService", "onOutputBufferAvailable");
                long beginTime = System.currentTimeMillis();
                ByteBuffer outBuffer = mediaCodec.getOutputBuffer(index);
                ((Buffer) outBuffer).position(info.offset);
                ((Buffer) outBuffer).limit(info.offset + info.size);
                byte[] h264Data = new byte[info.size];
                outBuffer.get(h264Data);
                // With a 4-byte Annex B start code (00 00 00 01), byte 4 is the NAL header and its
                // low five bits are the H.264 NAL type, e.g. 0x67 & 0x1f = 7 (SPS).
                int nalType = h264Data[4] & 0x1f;
                Logger.d("UsbAccessoryMirrorService", "H264 data size = " + h264Data.length + ", nal type " + nalType);
                try {
                    long sendH264TimeStart = System.currentTimeMillis();
                    Logger.d("UsbAccessoryMirrorService", "sendH264Time elapse time = " + (System.currentTimeMillis() - sendH264TimeStart));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.d("UsbAccessoryMirrorService", "elapse time = " + (System.currentTimeMillis() - beginTime));
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                Logger.d("UsbAccessoryMirrorService", "onError", e.getCause());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            }
        });
    }

    /**
     * Maps a bandwidth level to encoder settings: level 0 gives 3,840,000 bps at 60 fps, level 1
     * gives 7,680,000 bps at 60 fps, and any other value gives 3,840,000 bps at 24 fps; each has a
     * keyframe interval of 1 second. Capture here uses level 0.
     */
    private MediaFormat getVideoFormat(int bandwidth) {
        MediaFormat format;
        switch (bandwidth) {
            case 0:
                format = buildVideoFormat(3840 * 1000, 60, 1);
                break;
            case 1:
                format = buildVideoFormat(7680 * 1000, 60, 1);
                break;
            default:
                format = buildVideoFormat(3840 * 1000, 24, 1);
                break;
        }
        return format;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaFormat buildVideoFormat(int bitrate, int framerate, int iFrameIntervalSec) {
        // The size follows the current orientation, so in portrait a 1280x720 base becomes a
        // 720-wide, 1280-high stream.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, getFrameWidth(), getFrameHeight());

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, framerate);
        // Surface color format means the encoder takes its input from a Surface rather than from
        // byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalSec);
        return format;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onCaptureStopped() {
        // The dump file is closed whether or not the preference is still on.
        closeH264Output();
        capturing = false;
        cancelNotification();
    }

    /**
     * Synchronized on the service so that closing cannot interleave with sendFrameToServer writing
     * to the same stream; the field is nulled so later writes are skipped.
     */
    private synchronized void closeH264Output() {
        if (h264Output != null) {
            try {
                h264Output.flush();
                h264Output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            h264Output = null;
        }
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNotification() {
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction(ACTION_STOP_MIRROR);
        PendingIntent stopIntent = PendingIntentCompat.getServiceCompat(this, 0, intent, 0);
        Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
        // From API 26 a notification needs a channel, so a low-importance channel is created
        // before building; recreating an existing channel with the same ID is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chan = new NotificationChannel(UsbAccessoryMirrorService.MIRROR_CHANNEL_ID,
                    "Mirror", NotificationManager.IMPORTANCE_LOW);
            chan.setDescription("mirroring");
            nm.createNotificationChannel(chan);
            Notification.Builder notificationBuilder = new Notification.Builder(this, UsbAccessoryMirrorService.MIRROR_CHANNEL_ID)
                    .setLargeIcon(iconBitmap)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting")
                    .setChannelId(MIRROR_CHANNEL_ID);

            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", stopIntent);
            notification = notificationBuilder.build();
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setLargeIcon(iconBitmap)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting");

            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", stopIntent);
            notification = notificationBuilder.build();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initialize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayManager = (DisplayManager) getSystemService((Context.DISPLAY_SERVICE));
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        videoWidth = 1280;
        videoHeight = 720;
        if (AppConfig.isGoogleLoginEnabled() && ScreenSizeUtil.isFullHdSupported()) {
            videoWidth = 1920;
            videoHeight = 1080;
        }
        // Taken from the default display's metrics.
        densityDpi = displayMetrics.densityDpi;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScreenCapture() {
        // Does nothing unless a capture was started. One whose virtual display has not resumed
        // yet (capturing still false) is stopped too.
        if (!capturing && screenCapture == null) return;
        if (screenCapture != null) {
            screenCapture.stop(this);
            screenCapture.release();
            screenCapture = null;
        }
        // While an accessory is open, the detach receiver is kept so that a later detach can still
        // close it; closeAccessory unregisters it in that case.
        if (accessory == null) {
            unregisterDetachReceiver();
        }
        stopForeground(true);
        // Set last, so any frame delivered after this point is dropped by the frame listener.
        captureStopped = true;
        Logger.d("UsbAccessoryMirrorService", "stopScreenCapture");
    }

    /**
     * A 24-byte set-format message: the 16-byte header with type 0x05 and length 8, then width and
     * height as little-endian ints. E.g. 1280x720 ends with 00 05 00 00 D0 02 00 00.
     */
    private ByteBuffer buildResolutionMessage() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(VID_PAP_PAYLOAD_OFFSET + INT_SIZE * 2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(VID_PAP_MAGIC);
        byteBuffer.putInt(nextSequence());
        byteBuffer.put((byte) TYPE_SET_VIDEO_FORMAT);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.putInt(INT_SIZE * 2);
        byteBuffer.putInt(getFrameWidth());
        byteBuffer.putInt(getFrameHeight());
        return byteBuffer;
    }

    private void sendResolutionToServer() {
        // Holds the monitor so that this message cannot interleave with a frame or ping on the
        // shared output stream. A write failure is only logged, and the retry timer sends it again
        // a second later.
        synchronized (this) {
            if (accessory != null) {
                Logger.d("UsbAccessoryMirrorService", "try to sendH264ImageResolutionToServer: " + accessory.getModel());
                ByteBuffer byteBuffer = buildResolutionMessage();
                try {
                    outputStream.write(byteBuffer.array());
                    outputStream.flush();
                } catch (IOException e) {
                    Logger.d("UsbAccessoryMirrorService", "sendH264ImageResolutionToServer fail" + accessory.getModel() + ") fail.", e);
                }
                Logger.d("UsbAccessoryMirrorService", "sendH264ImageResolutionToServer(" + accessory.getModel() + ") done.");

            } else {
                Logger.d("UsbAccessoryMirrorService", "mAccessory is null.");
            }
        }
    }

    private void startFormatRetryTimer() {
        // Resends the resolution every second until videoFormatSent is set. The captured
        // descriptor stops the timer once the accessory is closed or reopened, since
        // accessoryDescriptor then no longer matches.
        final ParcelFileDescriptor descriptor = accessoryDescriptor;
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (descriptor == null || accessoryDescriptor != descriptor) {
                    timer.cancel();
                    return;
                }
                Logger.d("UsbAccessoryMirrorService", "Is VideoFormat send = " + videoFormatSent);
                if (videoFormatSent) {
                    timer.cancel();
                    return;
                }
                sendResolutionToServer();
            }
        }, 0, 1000);
    }

    /**
     * Header for an H.264 payload: type 0x06, with the length field set to the payload size, e.g.
     * 5000 for a 5000-byte frame, so 5016 bytes go on the wire.
     */
    private ByteBuffer buildFrameHeader(int frameSize) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(VID_PAP_PAYLOAD_OFFSET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(VID_PAP_MAGIC);
        byteBuffer.putInt(nextSequence());
        byteBuffer.put((byte) TYPE_H264_DATA);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.putInt(frameSize);
        return byteBuffer;
    }

    private void sendFrameToServer(byte[] h264Data) {
        // Header and payload are written under the service's monitor, so two threads cannot
        // interleave a header with another frame's bytes.
        synchronized (this) {
            if (accessory != null) {
                // When dumping is enabled, the same raw bytes go to the dump file before the
                // accessory, and the file only receives data while one is open.
                if (AppStorage.isDumpH264Enabled(getApplicationContext())) {
                    try {
                        Logger.d("UsbAccessoryMirrorService", "sendH264ImageBytesToServer nalType = " + (h264Data[4] & 0x1f));
                        if (h264Output != null) {
                            h264Output.write(h264Data, 0, h264Data.length);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Logger.d("UsbAccessoryMirrorService", "try to sentImageToServer: " + accessory.getModel());
                ByteBuffer header = buildFrameHeader(h264Data.length);
                try {
                    outputStream.write(header.array());
                    outputStream.write(h264Data);
                    outputStream.flush();
                } catch (IOException e) {
                    Logger.d("UsbAccessoryMirrorService", "sentImageToServer fail" + accessory.getModel() + ") fail.", e);
                }
                Logger.d("UsbAccessoryMirrorService", "sentImageToServer(" + accessory.getModel() + ") done.");
            } else {
                Logger.d("UsbAccessoryMirrorService", "mAccessory is null.");
            }
        }
    }

    /**
     * A bare 16-byte header with type 0x01 and a payload length of 0.
     */
    private ByteBuffer buildPingMessage() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(VID_PAP_MAGIC_NUMBER_LENGTH + VID_PAP_SQRNBR_LENGTH + VID_PAP_TYPE_LENGTH + VID_PAP_RESERVED_LENGTH + VID_PAP_LENGTH_LENGTH);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(VID_PAP_MAGIC);
        byteBuffer.putInt(nextSequence());
        byteBuffer.put((byte) TYPE_PING);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.putInt(0);
        return byteBuffer;
    }

    private void sendPing() {
        // Like the other senders, it holds the monitor and only logs a failed write, because the
        // ping timer repeats it every second until answered.
        synchronized (this) {
            if (accessory != null) {
                Logger.d("UsbAccessoryMirrorService", "try to sendPingToServer: " + accessory.getModel());
                ByteBuffer byteBuffer = buildPingMessage();
                try {
                    outputStream.write(byteBuffer.array());
                    outputStream.flush();
                } catch (IOException e) {
                    Logger.d("UsbAccessoryMirrorService", "sendPingToServer fail" + accessory.getModel() + ") fail.", e);
                }
                Logger.d("UsbAccessoryMirrorService", "sendPingToServer(" + accessory.getModel() + ") done.");

            } else {
                Logger.d("UsbAccessoryMirrorService", "mAccessory is null.");
            }
        }
    }

    /**
     * A partial wake lock is created and acquired once. It is released only by closeAccessory, so
     * it is held from the first capture start until the accessory goes away.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UsbAccessoryMirrorService");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    private void requestStopMirror() {
        // Sends the stop action through onStartCommand, so a detach takes the same path as the
        // notification's stop button.
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction(ACTION_STOP_MIRROR);
        startService(intent);
    }

    /**
     * The flag keeps the receiver from being registered twice on repeated init intents, and makes
     * unregistering without a registration a no-op.
     */
    public synchronized void registerDetachReceiver() {
        if (!receiverRegistered) {
            IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            registerReceiver(detachReceiver, usbFilter);
            receiverRegistered = true;
        }
    }

    public synchronized void unregisterDetachReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(detachReceiver);
            receiverRegistered = false;
        }
    }

    private void openAccessory(UsbAccessory acc) {
        // A null descriptor leaves accessory, the streams and the timers untouched; only a log
        // line records the failure.
        accessoryDescriptor = usbManager.openAccessory(acc);
        if (accessoryDescriptor != null) {
            accessory = acc;
            FileDescriptor fd = accessoryDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fd);
            outputStream = new FileOutputStream(fd);
            Logger.d("UsbAccessoryMirrorService", "accessory opened");
            startPingTimer();
            // The reader thread runs until a read fails, returns a negative count or the accessory
            // is cleared. Each read of up to 16 bytes is handled as one reply header.
            new Thread() {
                @Override
                public void run() {
                    int ret = 0;
                    byte[] buffer = new byte[16];
                    while (ret >= 0 && accessory != null) {
                        try {
                            Logger.d("UsbAccessoryMirrorService", "before read stream " + ret);
                            ret = inputStream.read(buffer);
                            Logger.d("UsbAccessoryMirrorService", "ret size = " + ret);
                        } catch (IOException e) {
                            Logger.d("UsbAccessoryMirrorService", "read fail", e);
                            break;
                        }
                        // The reply type sits at the same offset 8 as in outgoing headers; types
                        // other than the two replies are ignored.
                        byte messageType = buffer[VID_PAP_TYPE_OFFSET];
                        Logger.d("UsbAccessoryMirrorService", "responseType = " + messageType);
                        switch (messageType) {
                            case TYPE_PING_RESULT: // ping reply
                                Logger.d("UsbAccessoryMirrorService", "Ping replyed");
                                pinged = true;
                                break;
                            case TYPE_SET_VIDEO_FORMAT_RESULT: //format reply
                                Logger.d("UsbAccessoryMirrorService", "Video format replyed");
                                // The format reply opens the gate and drains the frames queued so
                                // far on this reader thread.
                                videoFormatSent = true;
                                flushPendingFrames();
                                break;
                            default:
                                break;

                        }
                    }
                }
            }.start();
        } else {
            Logger.d("UsbAccessoryMirrorService", "accessory open fail");
        }
    }

    private void startPingTimer() {
        // Pings once a second from the moment the accessory opens. After a reply it stops itself,
        // starts the format retry timer and launches the projection activity once for this
        // descriptor.
        final ParcelFileDescriptor descriptor = accessoryDescriptor;
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (descriptor == null || accessoryDescriptor != descriptor) {
                    timer.cancel();
                    return;
                }
                Logger.d("UsbAccessoryMirrorService", "Is Pinged = " + pinged);
                if (pinged) {
                    timer.cancel();
                    startFormatRetryTimer();
                    startProjectionActivity();
                    return;
                }
                sendPing();
            }
        }, 0, 1000);
    }

    private void closeAccessory() {
        // Any error from closing the descriptor is ignored; the finally block still clears the
        // accessory and the handshake flags, so a reattached accessory must answer a ping and a
        // format message again.
        try {

            if (accessoryDescriptor != null) {
                accessoryDescriptor.close();
            }
        } catch (IOException e) {

        } finally {
            accessoryDescriptor = null;
            accessory = null;
            pinged = false;
            videoFormatSent = false;
            // The wake lock taken at capture start is released here, tied to the accessory's
            // lifetime rather than to a single capture.
            releaseWakeLock();
        }
        unregisterDetachReceiver();
    }

    /**
     * Portrait swaps the base size: 1280x720 yields width 720 and height 1280. With no
     * configuration yet, or in landscape, the base values are returned.
     */
    private int getFrameWidth() {
        if (configuration != null && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return videoHeight;
        } else {
            return videoWidth;
        }
    }

    private int getFrameHeight() {
        if (configuration != null && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return videoWidth;
        } else {
            return videoHeight;
        }
    }

    public synchronized boolean isCapturing() {
        return capturing;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configuration = newConfig;
        if (isCapturing() && screenCapture != null) {
            synchronized (this) {
                // Cleared under the monitor because the frame listener and the reader thread also
                // touch the queue.
                pendingFrames.clear();
            }
            // Closes the gate before the encoder is resized, so new frames wait for the next 0xF5
            // reply instead of reaching the accessory under the old resolution.
            videoFormatSent = false;
            startFormatRetryTimer();
            screenCapture.updateSize(getFrameWidth(), getFrameHeight());
        }
    }

    /**
     * Appends one frame. Byte 4 equal to 0x67 is an SPS NAL header after a 4-byte start code, and
     * it empties the queue first. E.g. a queue of [P, P] followed by an SPS becomes [SPS], so a
     * backlog always starts at the latest configuration.
     */
    private synchronized void queueFrame(byte[] h264Data) {
        if (h264Data[INT_SIZE] == 0x67) {
            pendingFrames.clear();
        }
        pendingFrames.add(h264Data);
    }

    private synchronized void flushPendingFrames() {
        // Sends frames oldest first and removes each before sending. Because the method is
        // synchronized, two threads flushing at once cannot send the same frame twice or out of
        // order.
        while (pendingFrames.size() > 0) {
            byte[] frame = pendingFrames.remove(0);
            Logger.d("UsbAccessoryMirrorService", "dequeueH264Data nalType = " + (frame[4] & 0x1f));
            sendFrameToServer(frame);
        }
    }
}
