/*
 * Sets an image from a resource and, when the drawable it produces can animate, starts that
 * animation at once.
 */
package com.teltetix.amlib.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view that plays its picture when the picture is an animation. */
public class GifImageView extends AppCompatImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the drawable present after setImageResource is started; a still image is shown as set.
     */
    public void setGifImageResource(int resId) {
        setImageResource(resId);
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
