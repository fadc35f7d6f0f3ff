/*
 * A ViewPager whose swiping can be switched off. While swipeEnabled is false, both touch hooks
 * return false without calling the pager. Drags are then neither taken from child views nor used
 * to move pages. Swiping starts enabled, and setSwipeMode turns it on or off.
 */
package com.teltetix.iezvu.devicelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private boolean swipeEnabled = true;
    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        // Returning false leaves the event to the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setSwipeMode(boolean mode)
    {
        swipeEnabled = mode;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
