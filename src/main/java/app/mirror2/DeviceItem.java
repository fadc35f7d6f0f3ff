package app.mirror2;

import com.teltetix.androidkit.ezcast.AudioApi;
import com.teltetix.androidkit.ezcast.AudioApiBuilder;
import com.teltetix.androidkit.ezcast.EzCastSdk;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import app.control.MediaPlayerManager;

/**
 * The engine's audio link to the current device: encoded audio buffers go out through its
 * AudioApi, opened on the first buffer.
 */
public class DeviceItem {
    private AudioApi audioApi;

    public void sendAudio(ByteBuffer buffer, int length) {
        if (audioApi == null) {
            audioApi = new AudioApiBuilder(EzCastSdk.getSharedSdk(), MediaPlayerManager.getInstance().getDeviceInfo()).build();
            if (audioApi == null) {
                return;
            }
            audioApi.connect();
        }
        byte[] data = new byte[length];
        buffer.get(data, 0, length);
        try {
            audioApi.sendAudioEncodedData(new ByteArrayInputStream(data), length, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (audioApi != null) {
            audioApi.disconnect();
            audioApi = null;
        }
    }
}
