/*
 * Streams microphone audio to a cast device and provides its volume controls. onCreateView reads a
 * DeviceInfo from the arguments, connects an AudioApi and a MediaPlayerApi, and creates an
 * AudioRecorder. The pause button toggles recording; while recording, a background thread reads
 * PCM from AudioRecord and pushes each chunk through audioApi. onStop releases the recorder and
 * disconnects both APIs. onStart reconnects them and rebuilds the recorder, resuming recording if
 * the toggle was on.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.teltetix.androidkit.ezcast.AudioApi;
import com.teltetix.androidkit.ezcast.AudioApiBuilder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import app.util2.StreamingStandby;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AirMicFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ImageButton volumeUpButton = null;
    private ImageButton volumeDownButton = null;
    private ImageButton pauseRecordButton = null;
    /**
     * Flipped by the pause button. True means the recorder was started, false means it was
     * stopped; onStart reads it to resume recording after a stop/start cycle.
     */
    private boolean paused = false;

    /**
     * Null between onStop and the next connect. The recording thread re-reads this field on every
     * chunk.
     */
    private AudioApi audioApi = null;

    private DeviceInfo deviceInfo = null;
    /**
     * Used only for the volume buttons.
     */
    private MediaPlayerApi mediaPlayerApi = null;

    /**
     * Nulling both fields is what lets onStart's null check trigger a reconnect.
     */
    private void disconnectApis() {
        if (audioApi != null) {
            audioApi.disconnect();
            audioApi = null;
        }
        if (mediaPlayerApi != null) {
            mediaPlayerApi.disconnect();
            mediaPlayerApi = null;
        }
    }

    /**
     * A null device leaves both APIs null. Either builder may return null, so each connect call is
     * guarded separately.
     */
    private void connectDevice(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            return;
        }

        audioApi = new AudioApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo).build();
        if (audioApi != null) {
            audioApi.connect();
        }

        // Every player state callback is empty, so playback events from the device are ignored.
        mediaPlayerApi = new MediaPlayerApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo).setMediaPlayerStateListener(new MediaPlayerApi.MediaPlayerStateListener() {
            @Override
            public void mediaPlayerDidStart(MediaPlayerApi api) {

            }

            @Override
            public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String errorMsg) {

            }

            @Override
            public void mediaPlayerTimeDidChange(MediaPlayerApi api, long position) {

            }

            @Override
            public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {

            }

            @Override
            public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {

            }
        }).build();
        if (mediaPlayerApi != null) {
            mediaPlayerApi.connect();
        }
    }

    /**
     * The fragment is the single click listener for all three buttons; onClick tells them apart by
     * view id. Clearing the backgrounds leaves only the images visible.
     */
    private void bindViews(View root) {
        pauseRecordButton = (ImageButton)root.findViewById(R.id.pauserecord);
        pauseRecordButton.setBackground(null);
        pauseRecordButton.setOnClickListener(this);

        volumeUpButton = (ImageButton)root.findViewById(R.id.volumeup);
        volumeUpButton.setBackground(null);
        volumeUpButton.setOnClickListener(this);

        volumeDownButton = (ImageButton)root.findViewById(R.id.volumedown);
        volumeDownButton.setBackground(null);
        volumeDownButton.setOnClickListener(this);
    }

    /**
     * getArguments must be non-null. A missing key yields null, which connectDevice then ignores.
     */
    protected DeviceInfo getDeviceInfo() {
        Bundle bundle = getArguments();
        DeviceInfo androidDevice = bundle.getParcelable("com.teltetix.AirMicFragment.device_info");
        return androidDevice;
    }

    /**
     * Only starts the standby image through StreamingStandby; nothing here requests a permission.
     */
    public void checkPermissions() {
        StreamingStandby.startStandbyImage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.airmic, container, false);
        view.setBackgroundResource(R.drawable.ezcast2bg);
        bindViews(view);
        // Kept in a field so onStart can reconnect to the same device after onStop.
        deviceInfo = getDeviceInfo();
        connectDevice(deviceInfo);
        // Recording does not start here; it waits for the pause button.
        recorder = new AudioRecorder();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        checkPermissions();
        // On the first start the APIs were already connected in onCreateView, so this only runs
        // after onStop has nulled both.
        if (audioApi == null && mediaPlayerApi == null) {
            connectDevice(deviceInfo);
        }
        // The recorder is null only after onStop released it. A fresh AudioRecorder opens a new
        // AudioRecord, and recording restarts if the toggle was on.
        if (recorder == null) {
            recorder = new AudioRecorder();
            if (paused) {
                recorder.startRecording();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (recorder != null) {
            // Releasing first stops the read loop, which ends that thread before disconnectApis
            // nulls audioApi.
            recorder.release();
            recorder = null;
        }
        disconnectApis();
    }

    private AudioRecorder recorder = null;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.pauserecord == id) {
            // The flag flips before branching, so a true value starts recording and false stops
            // it.
            paused = !paused;
            if (true == paused) {
                recorder.startRecording();
                pauseRecordButton.setImageResource(R.drawable.music_pause_selector);
            } else {
                recorder.stopRecording();
                pauseRecordButton.setImageResource(R.drawable.music_play_selector);
            }
        } else if (R.id.volumedown == id) {
            mediaPlayerApi.decreaseVolume();
        } else if (R.id.volumeup == id) {
            mediaPlayerApi.increaseVolume();
        }
    }

    /**
     * Wraps one AudioRecord capturing from the microphone at 44100 Hz, stereo, 16-bit PCM. Its
     * fields are set at construction, so each instance opens its own AudioRecord.
     */
    class AudioRecorder {
        /**
         * The minimum buffer size for this format. It is also the size of each read chunk in the
         * recording thread.
         */
        private final int bufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        private final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);

        /**
         * Stops any recording first, then releases the AudioRecord only if it initialized.
         */
        public void release() {
            stopRecording();
            if (AudioRecord.STATE_INITIALIZED == recorder.getState()) {
                recorder.release();
                Log.d("AirMicFragment", "Release recorder");
            }

        }

        /**
         * Demo devices never record. The state check starts only an initialized, stopped recorder,
         * so repeated calls while recording do not spawn a second reader thread.
         */
        public void startRecording() {
            if (deviceInfo instanceof DemoDeviceInfo) {
                return;
            }
            if (AudioRecord.STATE_INITIALIZED == recorder.getState() && AudioRecord.RECORDSTATE_STOPPED == recorder.getRecordingState()) {
                recorder.startRecording();
                Log.d("AirMicFragment", "Start recording");

                new Thread() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                        final byte[] data = new byte[bufferSize];
                        Log.d("AirMicFragment", "Buffer size = " + bufferSize);
                        // The loop ends once stopRecording calls stop, after the read in progress
                        // returns.
                        while (AudioRecord.RECORDSTATE_RECORDING == recorder.getRecordingState()) {
                            int status = AudioRecord.SUCCESS;
                            // Locking on the AudioRecord makes stop in stopRecording wait for a
                            // read in progress rather than overlap it.
                            synchronized (recorder) {
                                status = recorder.read(data, 0, bufferSize);
                            }
                            // Only ERROR_INVALID_OPERATION and ERROR_BAD_VALUE end the loop. Any
                            // other result continues, and only a positive byte count is sent.
                            if (status != AudioRecord.ERROR_INVALID_OPERATION
                                    && status != AudioRecord.ERROR_BAD_VALUE) {
                                // A local copy, so disconnectApis nulling the field between the
                                // check and the call cannot cause a NullPointerException.
                                final AudioApi api = audioApi;
                                try {
                                    if (api != null && status > 0) {
                                        // Sends only the bytes actually read. For example, a full
                                        // read of bufferSize bytes sends them all, while a short
                                        // read of 1000 sends just the first 1000.
                                        api.sendAudioEncodedData(new ByteArrayInputStream(data, 0, status), 0, status);
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e("AirMicFragment", "Error reading audio data! status = " + status);
                                break;
                            }
                        }
                    }
                }.start();
            }
        }

        /**
         * Mirrors startRecording's demo-device skip. It acts only while recording, and calls stop
         * under the same lock the reader thread uses.
         */
        public void stopRecording() {

            if (deviceInfo instanceof DemoDeviceInfo) {
                return;
            }
            if (AudioRecord.STATE_INITIALIZED == recorder.getState() && AudioRecord.RECORDSTATE_RECORDING == recorder.getRecordingState()) {
                synchronized (recorder) {
                    recorder.stop();
                }
                Log.d("AirMicFragment", "Recording done…");
            }
        }
    }
}
