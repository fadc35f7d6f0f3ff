package app.encoding;

import static org.junit.Assert.assertSame;

import org.jcodec.common.model.Size;
import org.junit.Test;

/** Job 12: the camera's frame queue hands the encoder stage only the newest frame. */
public class FrameQueueTest {
    @Test
    public void aFrameNotYetTakenIsReplacedByTheNewerOne() throws Exception {
        FrameQueue queue = new FrameQueue(new Size(4, 2));
        Frame older = new Frame(new byte[12], queue.getSize());
        Frame newer = new Frame(new byte[12], queue.getSize());

        queue.offer(older);
        queue.offer(newer);

        assertSame(newer, queue.poll());
    }
}
