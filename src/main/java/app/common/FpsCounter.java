package app.common;

import android.os.SystemClock;

/**
 * Measures the time between frames: tick() takes the time since the last stop() as one frame's
 * cost; averageCost() is the mean over the last frames, in milliseconds.
 */
public class FpsCounter {

    private static final int WINDOW = 30;

    private final long[] costs = new long[WINDOW];
    private int count;
    private int next;
    private long startTime;
    private long lastStop = -1;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        lastStop = SystemClock.elapsedRealtime();
    }

    public void tick() {
        long now = SystemClock.elapsedRealtime();
        long from = lastStop >= 0 ? lastStop : startTime;
        costs[next] = now - from;
        next = (next + 1) % WINDOW;
        if (count < WINDOW)
            count++;
    }

    public double averageCost() {
        if (count == 0)
            return 0;
        long sum = 0;
        for (int i = 0; i < count; i++)
            sum += costs[i];
        return (double) sum / count;
    }
}
