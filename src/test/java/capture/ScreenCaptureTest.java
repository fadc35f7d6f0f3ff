/*
 * Runs ScreenCapture inside a bare service with a hand-built granted projection binder and a
 * pass-through AVC encoder registered through ShadowMediaCodec. The first case queues four
 * prepared byte arrays from the encoder callback and expects them at the frame listener in the
 * same order. It also checks the configured bitrate and the width of the SCREENCAST_VIRTUAL
 * display, then rotates with updateSize and stops. The second case passes RESULT_CANCELED and
 * expects the capture to end during start. Every format the encoder is configured with is kept in
 * configured, and the codecs are cleared after each case.
 */
package capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen mirroring's capture (job 16): a granted projection gives the virtual display
 * SCREENCAST_VIRTUAL at the asked size and an H.264 encoder in the service's format; what the
 * encoder outputs reaches the service's frame listener in order, and a rotation restarts the
 * encoder at the new size. Robolectric has no screen to encode: the encoder is Robolectric's codec
 * stand-in that passes its input through, and the test queues the "screen" NAL units into it from
 * the service's encoder callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    /**
     * A service with no binding that exists only to give ScreenCapture a Context and a Service.
     */
    public static class HostService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /** The system's projection token, granted. */
    public static class GrantedProjection implements IMediaProjection {
        /**
         * attachInterface makes queryLocalInterface on this binder return the object itself, so
         * asInterface calls on the binder get this instance without any IPC.
         */
        final Binder binder = new Binder();
        /**
         * Set by stop(); the first case checks that stopping the capture also stops the
         * projection.
         */
        public boolean stopped;

        public GrantedProjection() {
            binder.attachInterface(this, "android.media.projection.IMediaProjection");
        }

        public IBinder asBinder() { return binder; }
        public void start(IMediaProjectionCallback callback) { }
        public void stop() { stopped = true; }
        public boolean canProjectAudio() { return true; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        /**
         * Passes the requested display flags through unchanged, so the virtual display is created
         * with exactly the flags ScreenCapture asks for.
         */
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) { }
        public void unregisterCallback(IMediaProjectionCallback callback) { }
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        public void setTaskId(int taskId) { }
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) { }
    }

    /**
     * One entry per configure call, in order, so index 0 is the first start and index 1 is the
     * restart after rotation.
     */
    private final List<MediaFormat> configured = new ArrayList<>();

    @After
    public void clearCodecs() {
        // Codecs registered through ShadowMediaCodec are process-wide, so they are cleared to keep
        // one case's encoder from reaching the next.
        ShadowMediaCodec.clearCodecs();
    }

    /** An H.264 encoder whose output is its input; the formats it is configured with are kept. */
    public static void addPassThroughEncoder(List<MediaFormat> configured) {
        // 1024-byte input and output buffers; the longest array queued below is 10 bytes, so each
        // one fits in a single buffer.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies the rest of the input into the output, so every output buffer
                        // holds exactly the bytes that were queued.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
    }

    @Test
    public void encodedFramesReachTheServiceInOrderAndRotationRestartsTheEncoder() {
        addPassThroughEncoder(configured);
        Service service = Robolectric.setupService(HostService.class);
        GrantedProjection token = new GrantedProjection();
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
        // Mimics the system's answer to a projection request: RESULT_OK plus a data intent whose
        // extras carry the token's binder under the projection key.
        Intent start = new Intent("com.teltetix.ezdisplay.service.startmirror")
                .putExtra("actions.service.result.code.key", Activity.RESULT_OK)
                .putExtra("actions.service.result.intent.key", new Intent().putExtras(extras));

        // A one-element array lets the anonymous FormatProvider read the current size, which the
        // test changes before rotating.
        final int[] size = {1280, 720};
        ScreenCapture capture = new ScreenCapture(service, start, 1280, 720, new ScreenCapture.FormatProvider() {
            @Override
            public MediaFormat createFormat() {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size[0], size[1]);
                // This bitrate is checked on the first configured format, which shows the
                // provider's format reaches the encoder unchanged.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 3840000);
                format.setFloat(MediaFormat.KEY_FRAME_RATE, 60);
                return format;
            }
        });
        // Each array is queued into its own input buffer and must come back as exactly one frame,
        // in this order.
        final byte[][] screen = {
                {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f},
                {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c},
                {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5},
                {0, 0, 0, 1, 0x41, 6, 7, 8}};
        // Index of the next array to queue; after all four are queued, later input buffers are
        // left unqueued.
        final int[] next = {0};
        final List<byte[]> frames = new ArrayList<>();
        capture.setEncoderCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                if (next[0] < screen.length) {
                    byte[] nal = screen[next[0]++];
                    codec.getInputBuffer(index).put(nal);
                    // Queues only nal.length bytes, with presentation time 0 and no flags.
                    codec.queueInputBuffer(index, 0, nal.length, 0, 0);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) { }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) { }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) { }
        });
        capture.setFrameListener(new ScreenCapture.FrameListener() {
            @Override
            public void onFrame(byte[] data, int offset, int length) {
                // Copies just the offset..length slice, so each list entry holds a single frame
                // and nothing else.
                frames.add(java.util.Arrays.copyOfRange(data, offset, offset + length));
            }
        });
        final boolean[] stopped = {false};
        capture.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onStopped() {
                stopped[0] = true;
            }
        });

        capture.start(service);
        // Idling runs the codec callbacks posted to the main looper, which is enough for all four
        // arrays to travel through the encoder.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.length, frames.size());
        for (int i = 0; i < screen.length; i++) {
            assertArrayEquals(screen[i], frames.get(i));
        }
        assertEquals(3840000, configured.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
        // The virtual display is found by its name SCREENCAST_VIRTUAL, and its width must match
        // the asked 1280.
        Display display = findDisplay(service);
        assertNotNull(display);
        assertEquals(1280, widthOf(display));

        // The size is swapped before updateSize, so the provider's next format is 720 by 1280.
        size[0] = 720;
        size[1] = 1280;
        capture.updateSize(720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
        // A second configure shows the encoder was restarted, and its width matches the new size.
        assertEquals(2, configured.size());
        assertEquals(720, configured.get(1).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, widthOf(findDisplay(service)));

        // stop followed by release must fire the display's onStopped, stop the projection token
        // and remove the virtual display.
        capture.stop(service);
        capture.release();
        assertTrue(stopped[0]);
        assertTrue(token.stopped);
        assertNull(findDisplay(service));
    }

    @Test
    public void aRefusedProjectionEndsTheCaptureAtOnce() {
        Service service = Robolectric.setupService(HostService.class);
        Intent start = new Intent().putExtra("actions.service.result.code.key", Activity.RESULT_CANCELED);
        // A null format provider is enough here, because the refused result ends the capture
        // before any encoder is needed.
        ScreenCapture capture = new ScreenCapture(service, start, 1280, 720, null, true);
        final boolean[] stopped = {false};
        capture.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onStopped() {
                stopped[0] = true;
            }
        });
        capture.start(service);
        // No idling happens before this check, so the stop must happen synchronously inside start.
        assertTrue(stopped[0]);
        assertNull(findDisplay(service));
    }

    /**
     * getRealSize reports the display's full width, which here is the width the virtual display
     * was created with.
     */
    private static int widthOf(Display display) {
        android.graphics.Point size = new android.graphics.Point();
        display.getRealSize(size);
        return size.x;
    }

    /**
     * Returns the first display named SCREENCAST_VIRTUAL, or null when none exists, which the
     * tests use to check that it was removed.
     */
    private static Display findDisplay(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : manager.getDisplays()) {
            if ("SCREENCAST_VIRTUAL".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }
}
