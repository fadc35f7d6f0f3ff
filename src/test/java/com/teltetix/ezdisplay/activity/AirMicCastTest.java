package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.media.AudioRecord;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;

import app.service2.ServiceBitmask;
import testsupport.StandInReceiver;

/**
 * Job 13: the microphone service from the main screen's grid records once its button is pressed
 * and the sound reaches the receiver; volume up reaches the receiver too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirMicCastTest.Microphone.class)
public class AirMicCastTest {
    /**
     * A phone's microphone, 20 ms a read. (Robolectric's own gives a minimum buffer of 22050 bytes
     * for 16-bit stereo, no whole number of frames, which AudioRecord refuses.)
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 3528;
        }

        @Implementation
        protected int native_start(int syncEvent, int session) {
            return 0;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < size; i++) data[offset + i] = (byte) i;
            return size;
        }
    }

    @Test
    public void microphoneAudioAndVolumeReachTheReceiver() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Activity activity = receiver.open(ServiceBitmask.ServiceType.SERVICE_AIRMIC, Manifest.permission.RECORD_AUDIO);
            activity.findViewById(R.id.pauserecord).performClick();
            StandInReceiver.await(() -> receiver.file("audio.bin").length() >= 3 * 3528, 10000);
            activity.findViewById(R.id.pauserecord).performClick();
            byte[] audio = Files.readAllBytes(receiver.file("audio.bin").toPath());
            assertEquals((byte) 3527, audio[3527]);

            activity.findViewById(R.id.volumeup).performClick();
            StandInReceiver.await(() -> log(receiver).contains("volume"), 5000);
        }
    }

    private static String log(StandInReceiver receiver) {
        try {
            return new String(Files.readAllBytes(receiver.file("receiver.log").toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
