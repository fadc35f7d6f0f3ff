/*
 * Runs the USB mirror start path in Robolectric against a real loopback socket. The start command
 * goes to LaunchScreenCastActivity, and the service intent that activity starts creates
 * UsbMirrorService. A test client then connects, and the projection request is answered with a
 * granted token. A frame queued into the pass-through encoder must come back on the socket as a
 * little-endian header followed by the same bytes. The formats in configured show which bitrate
 * and frame rate the service asked the encoder for.
 */
package com.teltetix.ezdisplay.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import capture.ScreenCaptureTest;
import testsupport.StandInReceiver;

/**
 * Job 16 over ADB/USB: the host's start command reaches UsbMirrorService through
 * LaunchScreenCastActivity; the service's loopback server takes the host's connection, asks for
 * the screen (ProjectionActivity, granted here) and sends each H.264 frame to the connection behind
 * its 32-byte header, encoded at the bitrate and frame rate the command named.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbMirrorServiceTest {
    /**
     * Filled by ScreenCaptureTest.addPassThroughEncoder; get(0) is read as the first format the
     * service configured its encoder with.
     */
    private final List<MediaFormat> configured = new ArrayList<>();

    /**
     * Removes the codecs registered through ShadowMediaCodec so one test's pass-through encoder is
     * not seen by the next.
     */
    @After
    public void clearCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * Polls for up to 5000 ms until the shadow application reports a started service (service
     * true) or activity (false). The array lets the lambda keep the first non-null intent, and the
     * short-circuit stops it from pulling a second one.
     */
    private static Intent nextStarted(boolean service) throws InterruptedException {
        final Intent[] next = new Intent[1];
        StandInReceiver.await(() -> next[0] != null || (next[0] = service
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    @Test
    public void theAdbServerSendsFramedH264ToItsClient() throws Exception {
        ScreenCaptureTest.addPassThroughEncoder(configured);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the connection chime
        int port;
        // Port 0 makes the system pick a free loopback port; the socket is closed at once so the
        // service can bind that number.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // setup() runs the activity's lifecycle with the action and the port, framerate and
        // bitrate extras; nextStarted(true) then picks up the service intent it started.
        Robolectric.buildActivity(LaunchScreenCastActivity.class, new Intent("com.teltetix.ezdisplay.service.initadbmirror")
                .putExtra("port", port).putExtra("framerate", 30).putExtra("bitrate", 6000000)).setup();
        Intent init = nextStarted(true);
        // Built from the exact intent the activity started, so the extras reach the service
        // unchanged; it is delivered with start id 1.
        ServiceController<UsbMirrorService> service = Robolectric.buildService(UsbMirrorService.class, init).create();
        service.startCommand(0, 1);

        Socket client = null;
        // Up to 100 tries 50 ms apart, about 5 s, because the service's server may not be
        // listening yet when startCommand returns.
        for (int i = 0; i < 100 && client == null; i++) {
            try {
                client = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);
            }
        }
        try (Socket host = client) {
            Intent projection = nextStarted(false);
            assertEquals(ProjectionActivity.class.getName(), projection.getComponent().getClassName());
            Activity asking = Robolectric.buildActivity(ProjectionActivity.class, projection).setup().get();
            ScreenCaptureTest.GrantedProjection token = new ScreenCaptureTest.GrantedProjection();
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
            // Answering the capture request with RESULT_OK and a projection binder under the
            // platform's EXTRA_MEDIA_PROJECTION key plays the user's grant.
            shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtras(extras));
            // The grant makes ProjectionActivity start the service again, and this second command
            // (start id 2) configures the encoder. The format checks therefore come after it.
            service.withIntent(nextStarted(true)).startCommand(0, 2);
            assertEquals(6000000, configured.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
            assertEquals(30f, configured.get(0).getFloat(MediaFormat.KEY_FRAME_RATE), 0f);

            // Reads the private screenCapture field and its encoder by reflection, so the codec
            // can be fed directly.
            MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "screenCapture"), "encoder");
            // An Annex B start code 0 0 0 1, then 0x65, the H.264 NAL header byte of an IDR slice,
            // then five payload bytes: ten bytes in all.
            byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};
            encoder.getInputBuffer(0).put(idr);
            encoder.queueInputBuffer(0, 0, idr.length, 0, 0);
            // Idling the main looper lets the encoder output reach the service, which writes it to
            // the socket.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            // The 5 s read timeout turns a missing frame into a failure instead of a hang.
            host.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(host.getInputStream());
            byte[] head = new byte[32];
            in.readFully(head);
            ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            header.getInt(); // sequence
            // The length field counts the 24 header bytes after the first two ints plus the
            // payload: 24 + 10 = 34.
            assertEquals(24 + idr.length, header.getInt());
            assertEquals(2, header.getInt());
            header.getInt();
            assertEquals(7, header.getInt());
            header.getInt(); // width
            header.getInt(); // height
            // The eighth int repeats the payload size, 10, and exactly that many bytes follow.
            assertEquals(idr.length, header.getInt());
            byte[] frame = new byte[idr.length];
            in.readFully(frame);
            assertArrayEquals(idr, frame);
        }
        service.withIntent(new Intent("com.teltetix.ezdisplay.service.stopmirror")).startCommand(0, 3);
    }
}
