/*
 * Drives a time-based animation. start() marks it pending, and each advance(currentTime) turns
 * elapsed time into a progress value clamped to 0..1, passes it through an optional interpolator,
 * and hands it to the subclass's applyProgress. The first advance after start() records the start
 * time, and the advance that reaches the duration puts the animation back to idle.
 */
package app.animation;

import android.view.animation.Interpolator;

import app.util.MathUtils;

public abstract class BaseAnimation {
    /**
     * These are sentinel start times. STATE_INIT means idle, and STATE_START means started but
     * waiting for the first advance to record the real start time.
     */
    private static final long STATE_INIT = -2;
    private static final long STATE_START = -1;
    private int duration;
    private long startTime = STATE_INIT;
    private Interpolator interpolator;

    protected abstract void applyProgress(float progress);

    /**
     * Start the animation at the next "advance()" call
     */
    public void start() {
        startTime = STATE_START;
    }

    /**
     * Whether the animation is running or waiting to start.
     */
    public boolean isRunning() {
        return startTime != STATE_INIT;
    }

    /**
     * Advance the animation.
     */
    public boolean advance(long currentTime) {
        if (startTime == STATE_INIT) {
            return false;
        }
        if (startTime == STATE_START) {
            startTime = currentTime;
        }
        // For example, with duration 300 and the first advance at 1000, an advance at 1150 gives
        // delta 150 and progress 0.5. At 1300 the progress is 1, that frame is applied, startTime
        // returns to idle and false is returned.
        int deltaTime = (int) (currentTime - startTime);
        // A zero duration gives progress 1, and because delta 0 >= 0 the animation finishes on its
        // first advance.
        float progress = duration == 0 ? 1f : (float) deltaTime / duration;
        progress = MathUtils.clamp(progress, 0f, 1f);
        if (interpolator != null) {
            progress = interpolator.getInterpolation(progress);
        }
        applyProgress(progress);
        if (deltaTime >= duration) {
            startTime = STATE_INIT;
        }
        return startTime != STATE_INIT;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
