/*
 * Adds a canvas draw step and a priority value to BaseAnimation's timing.
 */
package app.animation;

import com.actions.gallery3d.ui.GLCanvas;

public abstract class TransitionAnimation extends BaseAnimation {

    public abstract void draw(GLCanvas canvas);

    public abstract int getPriority();
}
