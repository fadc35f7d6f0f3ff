package app.encoding;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jcodec.common.model.Size;

/**
 * Three stages on their own threads: rotate, then scale and convert, then encode. They are linked
 * by one-slot queues that keep only the newest frame.
 */
public class FramePipeline{

    public interface FrameListener {
        void onFrame(Frame frame);
    }

    private ExecutorService executor;
    private final FrameEncoder encoder;
    private FrameQueue rotatedQueue;
    private FrameQueue encodeQueue;
    private FrameRotator rotator;
    private FrameConverter converter;

    public FramePipeline(Size size, FrameListener listener) {
        // One thread per stage. Each run loops until stopped, so with fewer threads a stage would
        // never start.
        executor = Executors.newFixedThreadPool(3);

        this.rotatedQueue = new FrameQueue(size);
        this.encodeQueue = new FrameQueue(size);

        // rotate
        rotator = new FrameRotator(rotatedQueue, listener);
        // scale
        converter = new FrameConverter(rotatedQueue, encodeQueue);
        // encode
        encoder = new FrameEncoder(encodeQueue);

        // start
        executor.execute(rotator);
        executor.execute(converter);
        executor.execute(encoder);
    }

    public void submitFrame(byte[] data, int format, int rotation) {
        rotator.submit(data, format, rotation);
    }

    /**
     * Stops the encoder first, then releases it once any frame it is encoding is done. Each stage
     * stops within about a second, once its poll times out.
     */
    public void release() {
        encoder.stop();
        encoder.releaseEncoder();
        rotator.stop();
        converter.stop();
        executor.shutdown();
    }
}
