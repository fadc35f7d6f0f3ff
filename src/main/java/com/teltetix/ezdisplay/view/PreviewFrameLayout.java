/*
 * Sizes itself to the largest box with the set width-to-height ratio that fits the size offered by
 * the parent. It then measures RelativeLayout within that exact box.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/** Frame of the camera preview: takes the largest size of the given aspect ratio that fits. */
public class PreviewFrameLayout extends RelativeLayout {

    /**
     * The ratio is width over height; the default is 4:3.
     */
    private double aspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0)
            throw new IllegalArgumentException();
        // A layout pass is requested only when the ratio actually changes.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        // When either offered size is 0, the specs pass through unchanged.
        if (width > 0 && height > 0) {
            // Example at 4/3: an offer of 1920x1000 is too wide, so the width becomes 1333. An
            // offer of 800x1000 keeps the width and sets the height to 600.
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio + .5);
            } else {
                height = (int) (width / aspectRatio + .5);
            }
            widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
