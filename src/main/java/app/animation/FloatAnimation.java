/*
 * Animates one float linearly from a start value to an end value. currentValue holds the start
 * value until the first advance sets it through applyProgress; for example, 0 to 10 at progress
 * 0.25 gives 2.5.
 */
package app.animation;

public class FloatAnimation extends BaseAnimation {
    private final float startValue;
    private final float endValue;
    private float currentValue;

    public FloatAnimation(float start, float end, int duration) {
        startValue = start;
        endValue = end;
        currentValue = start;
        setDuration(duration);
    }

    @Override
    protected void applyProgress(float progress) {
        currentValue = startValue + (endValue - startValue) * progress;
    }

    public float getCurrentValue() {
        return currentValue;
    }
}
