/*
 * Records a freehand stroke twice: as a Path for drawing and as a flat x,y float array for
 * parcelling. The constructor and lineTo append to both. The parcel constructor replays the saved
 * pairs through moveTo and lineTo to rebuild the path.
 */
package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** A freehand stroke: a start point and the points it was drawn through. */
public class PathGraphic extends Graphic {
    private final Path path = new Path();
    /**
     * Points stored as x0, y0, x1, y1 and so on; count is the number of floats in use, which is
     * twice the number of points.
     */
    private float[] points = new float[16];
    private int count;

    public PathGraphic(float x, float y, Paint paint) {
        super(paint);
        path.moveTo(x, y);
        add(x, y);
    }

    private PathGraphic(Parcel in) {
        super(in);
        float[] saved = in.createFloatArray();
        // The condition i + 1 < length drops a trailing unpaired float.
        for (int i = 0; i + 1 < saved.length; i += 2) {
            if (i == 0) {
                path.moveTo(saved[0], saved[1]);
            } else {
                path.lineTo(saved[i], saved[i + 1]);
            }
            add(saved[i], saved[i + 1]);
        }
    }

    private void add(float x, float y) {
        // The array doubles when full; for example, the 9th point grows it from 16 to 32 floats.
        if (count + 2 > points.length) {
            points = Arrays.copyOf(points, points.length * 2);
        }
        points[count++] = x;
        points[count++] = y;
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        add(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        // A count of 2 means only the start point exists, and an unmoved path would draw nothing.
        if (count == 2) {
            // A tap leaves a dot.
            canvas.drawPoint(points[0], points[1], paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Only the count floats in use are written, not the spare capacity.
        dest.writeFloatArray(Arrays.copyOf(points, count));
    }

    public static final Parcelable.Creator<PathGraphic> CREATOR = new Parcelable.Creator<PathGraphic>() {
        @Override
        public PathGraphic createFromParcel(Parcel in) {
            return new PathGraphic(in);
        }

        @Override
        public PathGraphic[] newArray(int size) {
            return new PathGraphic[size];
        }
    };
}
