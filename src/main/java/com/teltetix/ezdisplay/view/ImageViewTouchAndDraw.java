/*
 * Lets the user draw freehand strokes over a pan-and-zoom image view. Drawing happens only when
 * drawMode is DRAW and a pen delegate and a drawable are set. Then onTouchEvent maps each touch
 * into image coordinates through the inverse of the image matrix and extends the current Stroke;
 * in every other case touches go to the zooming view. onDraw replays the strokes through the image
 * matrix, so they follow pan and zoom, and getOverlayBitmap replays them unscaled at the
 * drawable's size. Undo and redo move strokes between two lists.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import delegate.DrawingToolDelegate;
import delegate.UndoRedoDelegate;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * A zoomable image that can be drawn on: in DRAW mode a finger draws a stroke with the delegate's
 * pen, kept in the image's own pixels; each stroke is an undoable "Sketch" action. In IMAGE mode
 * touches pan and zoom as usual.
 */
public class ImageViewTouchAndDraw extends ImageViewTouch {

    public enum DrawMode {
        IMAGE,
        DRAW
    }

    /**
     * Holds a path in image coordinates and its own copy of the pen's paint, so later pen changes
     * leave earlier strokes as they were.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    /**
     * Strokes in drawing order; undo takes the last one.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Stack of undone strokes; redo takes from its end. It is emptied by a new stroke and by
     * resetDrawing.
     */
    private final List<Stroke> undone = new ArrayList<>();
    private DrawMode drawMode = DrawMode.IMAGE;
    private DrawingToolDelegate drawingToolDelegate;
    private UndoRedoDelegate undoRedoDelegate;
    /**
     * The stroke between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, and null otherwise, so a MOVE
     * without a DOWN draws nothing.
     */
    private Stroke currentStroke;

    public ImageViewTouchAndDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
    }

    public void setDrawingToolDelegate(DrawingToolDelegate drawingToolDelegate) {
        this.drawingToolDelegate = drawingToolDelegate;
    }

    public void setUndoRedoDelegate(UndoRedoDelegate undoRedoDelegate) {
        this.undoRedoDelegate = undoRedoDelegate;
    }

    /** The strokes alone on a transparent bitmap of the image's size, or null when nothing is drawn. */
    public Bitmap getOverlayBitmap() {
        Drawable d = getDrawable();
        // There is nothing to size the bitmap by when the drawable reports no intrinsic width or
        // height.
        if (strokes.isEmpty() || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Stroke s : strokes)
            canvas.drawPath(s.path, s.paint);
        return bitmap;
    }

    public void resetDrawing() {
        strokes.clear();
        undone.clear();
        currentStroke = null;
        invalidate();
    }

    public void undoSketch() {
        if (!strokes.isEmpty()) {
            // Undone strokes are pushed in reverse, so successive redos restore them in the order
            // they were drawn.
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redoSketch() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes.isEmpty())
            return;
        canvas.save();
        // Paths are stored in image pixels; concatenating the image matrix puts them where the
        // image is drawn on screen.
        canvas.concat(getImageViewMatrix());
        for (Stroke s : strokes)
            canvas.drawPath(s.path, s.paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawMode != DrawMode.DRAW || drawingToolDelegate == null || getDrawable() == null)
            return super.onTouchEvent(event);
        Matrix inverse = new Matrix();
        Matrix matrix = getImageViewMatrix();
        matrix.invert(inverse);
        float[] p = {event.getX(), event.getY()};
        // Example: with a 2x zoom and a translation of (100, 50), a touch at (300, 250) maps to
        // image point (100, 100).
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(drawingToolDelegate.getBrushPaint());
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setAntiAlias(true);
                // the pen's width is on screen; strokes are kept in image pixels
                float scale = matrix.mapRadius(1f);
                // Guards against dividing by a zero scale.
                if (scale > 0)
                    paint.setStrokeWidth(paint.getStrokeWidth() / scale);
                currentStroke = new Stroke(paint);
                currentStroke.path.moveTo(p[0], p[1]);
                // The stroke joins the list at once, so it is shown while it is being drawn.
                strokes.add(currentStroke);
                // A new stroke drops the redo history.
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null)
                    currentStroke.path.lineTo(p[0], p[1]);
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke != null) {
                    currentStroke.path.lineTo(p[0], p[1]);
                    currentStroke = null;
                    if (undoRedoDelegate != null)
                        undoRedoDelegate.onActionRecorded("Sketch");
                }
                break;
            // A cancelled gesture keeps the part already drawn and still records it as one action.
            case MotionEvent.ACTION_CANCEL:
                if (currentStroke != null) {
                    currentStroke = null;
                    if (undoRedoDelegate != null)
                        undoRedoDelegate.onActionRecorded("Sketch");
                }
                break;
        }
        invalidate();
        // Consuming every event in DRAW mode keeps the zooming view from panning while a stroke is
        // drawn.
        return true;
    }
}
