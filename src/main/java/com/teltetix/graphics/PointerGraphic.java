/*
 * A filled dot of fixed radius whose centre the caller moves with setX and setY. draw fills a
 * circle there with the copied paint. The parcel holds radius, x and y after Graphic's paint
 * fields.
 */
package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

/** A filled circle that marks where a finger points. */
public class PointerGraphic extends Graphic {
    private final int radius;
    /**
     * The centre starts at (0, 0) until it is set.
     */
    private float x;
    private float y;

    public PointerGraphic(Paint paint, int radius) {
        super(paint);
        // The style is forced on the copied paint, so the caller's paint keeps its own style.
        this.paint.setStyle(Paint.Style.FILL);
        this.radius = radius;
    }

    private PointerGraphic(Parcel in) {
        super(in);
        // These reads must follow writeToParcel's order: radius, x, then y.
        radius = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(radius);
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Parcelable.Creator<PointerGraphic> CREATOR = new Parcelable.Creator<PointerGraphic>() {
        @Override
        public PointerGraphic createFromParcel(Parcel in) {
            return new PointerGraphic(in);
        }

        @Override
        public PointerGraphic[] newArray(int size) {
            return new PointerGraphic[size];
        }
    };
}
