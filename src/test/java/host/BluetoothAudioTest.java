package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.widget.Switch;


import com.teltetix.ezcastpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.AppStorage;
import app.control.MediaPlayerManager;
import capture.ScreenCaptureTest;
import testsupport.HttpClientTestRunner;

/**
 * A receiver that announces Bluetooth audio (A2DP) and its Bluetooth device: the screencast settings
 * that "Mirror" on the toolbar opens offer the phone's audio over Bluetooth. Switched on, the choice
 * is kept, and once the mirror streams H.264 the app turns to the phone's Bluetooth (it asks Android
 * to switch Bluetooth on); switched off, the choice is cleared.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class BluetoothAudioTest {

    @After
    public void clearCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void theScreencastSettingsOfferBluetoothAudioWhileMirroring() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("ezcast.service.android", "93b4cf"); // air control (the host-control link) and screencast
        options.put("bluetooth", "00:11:22:33:44:55");
        List<MediaFormat> configured = new ArrayList<>();
        ScreenCaptureTest.addPassThroughEncoder(configured);
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            Activity main = host.current;
            Context context = RuntimeEnvironment.getApplication();
            assertTrue(host.mirrorFromToolbar());
            while (shadowOf(main).getNextStartedActivityForResult() != null) { } // the battery page, answered

            String audio = context.getString(R.string.screencast_audio);
            assertTrue("Bluetooth audio offered", host.runUntil(h -> h.findText(audio) != null, 10_000));
            Switch audioSwitch = (Switch) host.findText(audio);
            assertTrue(audioSwitch.isEnabled());
            audioSwitch.performClick(); // a switch toggles itself
            assertTrue("the choice is kept", audioSwitch.isChecked() && AppStorage.isAudioEnabled(context));
            assertNull("nothing asked of Bluetooth while not mirroring", shadowOf(main).peekNextStartedActivityForResult());

            // mirroring on: the receiver grants it, Android grants the screen, and the first frame streams
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            host.findText(context.getString(R.string.screencast_mirror)).performClick();
            assertTrue(host.runUntil(h -> h.onScreen("ProjectionActivity"), 15_000));
            Activity projection = host.current;
            Intent prompt = shadowOf(projection).getNextStartedActivityForResult().intent;
            shadowOf(projection).getNextStartedActivity(); // Android's own prompt, not the app's
            ScreenCaptureTest.GrantedProjection token = new ScreenCaptureTest.GrantedProjection();
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
            shadowOf(projection).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtras(extras));
            host.current = main;
            assertTrue(host.runUntil(h -> !configured.isEmpty(), 10_000));
            MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(
                    ReflectionHelpers.getField(main, "screenCastService"), "captureSession"), "encoder");
            byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};
            encoder.getInputBuffer(0).put(idr);
            encoder.queueInputBuffer(0, 0, idr.length, 0, 0);
            assertTrue(host.runUntil(h -> MediaPlayerManager.getInstance().getSession().isH264Streaming(), 10_000));
            assertTrue("the app turns to the phone's Bluetooth", host.runUntil(
                    h -> shadowOf(main).peekNextStartedActivityForResult() != null, 10_000));
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());

            audioSwitch.performClick();
            assertFalse("the choice is cleared", audioSwitch.isChecked() || AppStorage.isAudioEnabled(context));
        }
    }
}
