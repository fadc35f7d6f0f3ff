package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One drawn shape of a sketch with its own copy of the paint. Parcelable, so that a sketch
 * survives a configuration change: the paint's colour, width, cap, style and an eraser (CLEAR)
 * transfer mode are kept.
 */
public abstract class Graphic implements Parcelable {
    protected final Paint paint;

    protected Graphic(Paint paint) {
        this.paint = new Paint(paint);
    }

    protected Graphic(Parcel in) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(in.readInt());
        paint.setStrokeWidth(in.readFloat());
        paint.setStrokeCap(Paint.Cap.values()[in.readInt()]);
        paint.setStyle(Paint.Style.values()[in.readInt()]);
        if (in.readInt() == 1) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public abstract void draw(Canvas canvas);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(paint.getColor());
        dest.writeFloat(paint.getStrokeWidth());
        dest.writeInt(paint.getStrokeCap().ordinal());
        dest.writeInt(paint.getStyle().ordinal());
        dest.writeInt(paint.getXfermode() != null ? 1 : 0);
    }
}
