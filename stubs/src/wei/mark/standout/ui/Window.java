package wei.mark.standout.ui;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

/**
 * Stand-in for StandOut's Window (see StandOutWindow): the frame a floating window's views live
 * in. edit() edits its layout params; key events go to the window's onKeyEvent hook first.
 */
public class Window extends FrameLayout {
    private final StandOutWindow owner;
    private final int id;
    /** Whether the frame is on screen (set by StandOutWindow). */
    public boolean attached;

    public Window(StandOutWindow owner, int id) {
        super(owner);
        this.owner = owner;
        this.id = id;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
    }

    /** Starts an edit of the layout params; commit() applies it. */
    public Editor edit() {
        return new Editor();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (owner.onKeyEvent(id, this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        owner.onFocusChange(id, this, hasFocus);
    }

    public class Editor {
        /** Moves the window to (x, y). */
        public Editor setPosition(int x, int y) {
            StandOutWindow.StandOutLayoutParams params = getLayoutParams();
            params.x = x;
            params.y = y;
            return this;
        }

        /** Applies the edited params to the shown window. */
        public void commit() {
            owner.updateViewLayout(Window.this, getLayoutParams());
        }
    }
}
