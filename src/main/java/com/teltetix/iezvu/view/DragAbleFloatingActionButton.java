/*
 * Moves the button by changing its translation while it is dragged. Touches that stay within the
 * touch slop go to FloatingActionButton, so they still end as clicks. Raw screen coordinates are
 * used because the view itself moves under the finger.
 */
package com.teltetix.iezvu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating button the user can drag inside its parent; a touch that does not move counts as a
 * click.
 */
public class DragAbleFloatingActionButton extends FloatingActionButton {

    /**
     * These hold the finger position and the translation at ACTION_DOWN. Each move offsets the
     * start translation by the distance from the down point.
     */
    private float downX, downY, startX, startY;
    private boolean dragging;

    public DragAbleFloatingActionButton(Context context) {
        super(context);
    }

    public DragAbleFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getTranslationX();
                startY = getTranslationY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Once past the slop, the gesture stays a drag even if the finger comes back.
                // Example: with a slop of 16, dx 12 and dy 12 give about 17, so dragging begins.
                if (dragging || Math.hypot(dx, dy) > slop) {
                    dragging = true;
                    View parent = (View) getParent();
                    // These bounds keep the view inside its parent: -getLeft() puts the left edge
                    // at 0, and parent width minus getRight() puts the right edge at the parent's
                    // width.
                    float x = clamp(startX + dx, -getLeft(), parent.getWidth() - getRight());
                    float y = clamp(startY + dy, -getTop(), parent.getHeight() - getBottom());
                    setTranslationX(x);
                    setTranslationY(y);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag's UP is consumed, so no click fires, and the pressed state set at DOWN is
                // cleared.
                if (dragging) {
                    setPressed(false);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
