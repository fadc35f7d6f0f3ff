// Stand-in for the sticker view library (com.xiaopo.flying:sticker, a copy with undo/redo), which no
// registry serves here. Only the members the photo editor calls, under the names it calls them.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

/** A movable, scalable item drawn by StickerView through its matrix. */
public abstract class Sticker {

    protected final Matrix matrix = new Matrix();

    public abstract Drawable getDrawable();

    public abstract int getWidth();

    public abstract int getHeight();

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        Drawable d = getDrawable();
        d.setBounds(0, 0, getWidth(), getHeight());
        d.draw(canvas);
        canvas.restore();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /** The four corners in view coordinates: left-top, right-top, left-bottom, right-bottom. */
    public float[] getMappedCorners() {
        float[] p = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(p);
        return p;
    }

    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse))
            return false;
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= getWidth() && p[1] <= getHeight();
    }
}
