/*
 * Final pipeline stage: takes scaled frames from a queue and feeds them to an AvcEncoder, whose
 * config and output buffers go to the player through sendH264Frame. The encoder is created on the
 * first frame and rebuilt when the frame byte count changes. Encoding and releaseEncoder() both
 * lock this object, so a release from another thread waits for the current encode to finish.
 */
package app.encoding;

import android.media.MediaCodec;
import android.os.Looper;

import app.codec.AvcEncoder;
import app.control.MediaPlayerManager;
import app.timing.Stopwatch;
import app.util2.DateUtils;

import com.teltetix.iezvu.app.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.jcodec.common.model.Size;

public class FrameEncoder implements Runnable {
    private static final String TAG = FrameEncoder.class.getSimpleName();

    private final FrameQueue frameQueue;
    private volatile boolean stopped;
    private AvcEncoder encoder;

    private FileOutputStream outputStream;
    private Stopwatch timer = new Stopwatch();
    private Stopwatch encodeTimer = new Stopwatch();

    /**
     * When true, each encoder buffer is also appended to a timestamped .h264 file in the app's
     * external files directory; nothing in this class sets it true.
     */
    private boolean writeEnabled = false;

    public FrameEncoder(FrameQueue frameQueue) {
        this.frameQueue = frameQueue;

        timer.reset();
        encodeTimer.reset();
    }

    /**
     * Compares against width*height*3/2, the byte count of a 4:2:0 frame: moving from 1280x720
     * (1382400) to 1920x1080 (3110400) releases the old encoder and any file, then builds a new
     * one below.
     */
    private void startEncoder(int width, int height) {
        // recreate the encoder when the frame size changes
        if (encoder != null && encoder.getFrameSize() != width*height*3/2)
            releaseEncoder();

        encodeTimer.start();

        if (encoder == null) {

            if (writeEnabled) {
                File dir = Application.getInstance().getExternalFilesDir("testh264sender");
                if (!dir.exists())
                    dir.mkdirs();

                try {
                    outputStream = new FileOutputStream(new File(dir, DateUtils.formatIsoMillis(new Date()) + "_" + width + "_" + height + ".h264"), false);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            encoder = new AvcEncoder();
            encoder.configure(width, height, 24, 3840000);

            // Config buffers go to the player the same way as frame output.
            encoder.setConfigListener(new AvcEncoder.ConfigListener() {
                @Override
                public void onConfigData(final byte[] buf) {
                    if (writeEnabled)
                        writeToFile(buf);

                    MediaPlayerManager.getInstance().getPlayer().sendH264Frame(buf, 0, buf.length);
                }
            });

            encoder.setOutputListener(new AvcEncoder.OutputListener() {
                @Override
                public void onOutput(byte[] buf, int offset, int size, MediaCodec.BufferInfo bufferInfo) {
                    if (writeEnabled)
                        writeToFile(buf);

                    encodeTimer.stop();
                    long t = System.currentTimeMillis();
                    MediaPlayerManager.getInstance().getPlayer().sendH264Frame(buf, offset, size);
                }
            });
        }
    }

    /**
     * Skips the write when no file stream was opened, for example when writeEnabled is false or
     * the file could not be created; write errors are only printed.
     */
    private void writeToFile(byte[] data) {
        try {
            if (outputStream != null) {
                outputStream.write(data, 0, data.length);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Holds the same lock as the encode step in run(), so the codec is not released while encode()
     * is running on it.
     */
    public synchronized void releaseEncoder() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }

        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // Prepares a Looper on this pool thread before any encoder is created here.
        Looper.prepare();

        Thread.currentThread().setName(TAG);

        Frame frame = null;
        while (!stopped) {
            try {
                frame = frameQueue.poll();
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopped = true;
            }

            synchronized (this) {
                // Rechecking stopped under the lock means a frame polled just before release() is
                // dropped instead of starting a new encoder after releaseEncoder() ran.
                if (frame != null && !stopped) {
                    Size size = frame.getSize();

                    startEncoder(size.getWidth(), size.getHeight());

                    encodeTimer.start();

                    encoder.encode(frame.getData());
                }
            }
        }

        Looper.myLooper().quit();
        Looper.loop();
    }

    public void stop() {
        stopped = true;
    }
}
