package app.timing;

/** Measures how long a repeated step takes: the last and the average duration in milliseconds. */
public class Stopwatch {
    private long startedAt;
    private long total;
    private int count;
    private long last;

    public void reset() {
        startedAt = 0;
        total = 0;
        count = 0;
        last = 0;
    }

    public void start() {
        startedAt = System.currentTimeMillis();
    }

    public void stop() {
        if (startedAt != 0) {
            last = System.currentTimeMillis() - startedAt;
            total += last;
            count++;
            startedAt = 0;
        }
    }

    public long getLast() {
        return last;
    }

    public double getAverage() {
        return count == 0 ? 0 : (double) total / count;
    }
}
