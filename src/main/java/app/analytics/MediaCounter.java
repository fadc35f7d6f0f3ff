/*
 * Counts media items in a lazily created singleton and reports the total as one ezchannel event on
 * flush.
 */
package app.analytics;

import app.util.Logger;

public class MediaCounter {
    private static final String tag = "c";

    private static MediaCounter instance;
    public int count = 0;

    private MediaCounter() {}

    public static MediaCounter getInstance() {
        if (instance == null) {
            instance = new MediaCounter();
        }
        return instance;
    }

    public void increment() {
        count++;
    }

    public void reset() {
        count = 0;
    }

    public void flush() {
        if (count == 0)
            return;

        Logger.log(tag, "media_count " + count);
        Analytics.sendEvent("ezchannel", "media_count", String.valueOf(count));

        // The count is cleared even when Analytics has no tracker and nothing is sent.
        reset();
    }
}
