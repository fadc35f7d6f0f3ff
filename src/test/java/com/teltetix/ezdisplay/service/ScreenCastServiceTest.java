/*
 * Checks that ScreenCastService, driven by three intents in order (initmirror, startmirror,
 * stopmirror), asks for ProjectionActivity and configures its encoder from the custom-encoding
 * preferences. It also checks that encoder output reaches a StandInReceiver and that the
 * projection is stopped at the end. ScreenCaptureTest's pass-through encoder records each
 * configured MediaFormat into configured, so bytes queued on the service's encoder arrive
 * unchanged in the receiver's stream file.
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
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import capture.ScreenCaptureTest;
import testsupport.StandInReceiver;

/**
 * Job 16: mirroring over Wi-Fi. The service is authorized by the receiver, asks for the screen
 * (ProjectionActivity), and with the projection granted encodes the screen at the bitrate and
 * frame rate chosen in the settings; the encoder's H.264 output reaches the receiver stand-in.
 * Robolectric has no screen: its codec stand-in passes through what the test queues as the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastServiceTest {
    /**
     * Filled by the pass-through encoder when the service configures it; the first entry carries
     * the bitrate and frame rate the service chose.
     */
    private final List<MediaFormat> configured = new ArrayList<>();

    @After
    public void clearCodecs() {
        // Drops the registered pass-through codec so the next test's registrations start empty.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void framesOfAProjectionReachTheReceiverAtTheChosenBitrate() throws Exception {
        ScreenCaptureTest.addPassThroughEncoder(configured);
        // Bitrate and frame rate are stored as strings; the service must turn "2000000" into
        // integer bitrate 2000000 and "20" into float frame rate 20.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_custom_encoding", true)
                .putString("preference_custom_bitrate", "2000000")
                .putString("preference_custom_fps", "20").commit();
        try (StandInReceiver receiver = new StandInReceiver()) {
            // started from the main screen, with the microphone allowed for the mirror's audio
            app.control.MediaPlayerManager.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            ServiceController<ScreenCastService> service = Robolectric.buildService(ScreenCastService.class).create();
            service.withIntent(new Intent("com.teltetix.ezdisplay.service.initmirror")).startCommand(0, 1);
            final Intent[] asked = new Intent[1];
            // Polls until the service starts an activity; peek leaves the intent queued. That
            // activity must be ProjectionActivity.
            StandInReceiver.await(() -> (asked[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null, 10000);
            assertEquals(ProjectionActivity.class.getName(), asked[0].getComponent().getClassName());

            // The granted projection travels as its binder under the platform's media projection
            // extra, together with RESULT_OK, in the two result keys the startmirror intent
            // carries.
            ScreenCaptureTest.GrantedProjection token = new ScreenCaptureTest.GrantedProjection();
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
            service.withIntent(new Intent("com.teltetix.ezdisplay.service.startmirror")
                    .putExtra("actions.service.result.code.key", Activity.RESULT_OK)
                    .putExtra("actions.service.result.intent.key", new Intent().putExtras(extras))).startCommand(0, 2);
            StandInReceiver.await(() -> !configured.isEmpty(), 5000);
            assertEquals(2000000, configured.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
            assertEquals(20f, configured.get(0).getFloat(MediaFormat.KEY_FRAME_RATE), 0f);

            // Reaches the encoder through the private fields captureSession and then encoder;
            // renaming either field breaks this lookup.
            MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "captureSession"), "encoder");
            byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};
            encoder.getInputBuffer(0).put(idr);
            encoder.queueInputBuffer(0, 0, idr.length, 0, 0);
            // Waits until the receiver's stream file holds at least the queued bytes, then checks
            // that it holds exactly those bytes, with nothing before or after them.
            StandInReceiver.await(() -> receiver.file("stream.h264").length() >= idr.length, 10000);
            assertArrayEquals(idr, Files.readAllBytes(receiver.file("stream.h264").toPath()));

            // Stopping must end the projection, which GrantedProjection records in stopped.
            service.withIntent(new Intent("com.teltetix.ezdisplay.service.stopmirror")).startCommand(0, 3);
            org.junit.Assert.assertTrue(token.stopped);
        }
    }
}
