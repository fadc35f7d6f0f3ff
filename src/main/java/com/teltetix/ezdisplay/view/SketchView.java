/*
 * A touch-driven drawing view. Each pointer that goes down gets a graphic: a PathGraphic stroke,
 * or a PointerGraphic marker in pointer mode. The graphic is kept in graphics and tracked per
 * pointer id; moves extend it and invalidate only the area they touch. On lift, a marker is
 * removed, and a finished path is painted into the offscreen cacheBitmap and dropped from the
 * list, but only when a cache canvas exists. onDraw copies the cache to the screen and draws the
 * still-listed graphics over it. The cache is built in onSizeChanged, and saved state stores it as
 * a PNG file path plus the parcelled graphics list.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.teltetix.graphics.Graphic;
import com.teltetix.graphics.PathGraphic;
import com.teltetix.graphics.PointerGraphic;

import undo.UndoRedoDelegate;
import app.util.Logger;
import touch.TouchPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SketchView extends View implements UndoRedoDelegate {

    /**
     * Receives the raw event after a pointer's graphic has been created on down, and after it has
     * been committed or removed on up.
     */
    public interface Listener {
        public void onPointerDown(SketchView sketchView, MotionEvent motionEvent);
        public void onPointerUp(SketchView sketchView, MotionEvent motionEvent);
    }

    /**
     * Supplies the paint and drawing mode, queried afresh on every pointer down and on every
     * invalidation.
     */
    public interface DrawingTool {
        public boolean isPointerMode();
        public Paint getPaint();
    }

    /**
     * Last known position of each active pointer, keyed by pointer id; it is the start point of
     * the next segment to invalidate.
     */
    private final SparseArray<TouchPoint> touchPoints = new SparseArray<TouchPoint>();
    /**
     * The graphic each active pointer is currently extending, keyed by the same ids as
     * touchPoints.
     */
    private final SparseArray<Graphic> pointerGraphics = new SparseArray<Graphic>();
    /**
     * Graphics drawn live in onDraw, in insertion order, on top of the cache bitmap.
     */
    private final ArrayList<Graphic> graphics = new ArrayList<Graphic>();
    private final  ArrayList<Graphic> undoneGraphics = new ArrayList<Graphic>();
    /**
     * Reused by onDraw to receive the canvas clip bounds without allocating each frame.
     */
    private final Rect clipRect = new Rect();
    /**
     * Draws into cacheBitmap; it is null whenever there is no cache, and finished strokes then
     * stay in graphics.
     */
    private Canvas cacheCanvas;
    private Paint defaultPaint;
    private Bitmap cacheBitmap;

    private Listener delegate;

    private UndoRedoDelegate undoRedoDelegate = null;
    private DrawingTool drawingToolDelegate;

    public SketchView(Context context) {
        super(context);
        // Each constructor picks the layer type by API level: software below KitKat, hardware from
        // KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }

    public SketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }

    public SketchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * After this, cacheCanvas is null, so up-events keep strokes in the list and onDraw takes its
     * no-cache branch until onSizeChanged builds a new cache.
     */
    private void releaseCache() {
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
        cacheCanvas = null;
    }

    private void invalidateCircle(float cx, float cy, float radius) {
        // Repaints the bounding square of a circle; the int casts truncate the fractional edges.
        RectF rectF = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        invalidate(new Rect((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom));
    }

    private void invalidateSegment(float x1, float y1, float x2, float y2) {
        Paint paint = getCurrentPaint();
        // Bounding box of the segment, grown by half the stroke width rounded up. For example,
        // (10,20) to (30,5) at width 5 gives (10,5,30,20), and the inset of -3 turns it into
        // (7,2,33,23), so round caps are not clipped.
        Rect rect = new Rect((int)Math.floor(Math.min(x1, x2)), (int)Math.floor(Math.min(y1, y2)), (int) Math.ceil(Math.max(x1, x2)), (int) Math.ceil(Math.max(y1, y2)));
        int inset = -(int)Math.ceil(paint.getStrokeWidth() / 2.0f);
        rect.inset(inset, inset);
        invalidate(rect);
    }

    private boolean usesPointerMode() {
        if(drawingToolDelegate != null) {
            return drawingToolDelegate.isPointerMode();
        }
        return false;
    }

    private void onPointerDown(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        Logger.log("SketchView", "getCurrentPaint.getColor():"+getCurrentPaint().getColor());

        // A TouchPoint still stored under this id is reused rather than replaced.
        TouchPoint touchPoint = touchPoints.get(pointerId);
        if (touchPoint == null) {
            touchPoint = new TouchPoint(x, y);
            touchPoints.put(pointerId, touchPoint);
        } else {
            touchPoint.x = x;
            touchPoint.y = y;
        }

        Graphic graphic;

        if (usesPointerMode()) {
            graphic = new PointerGraphic(getCurrentPaint(), 10);
            ((PointerGraphic)graphic).setX(x);
            ((PointerGraphic)graphic).setY(y);
        } else {
            graphic = new PathGraphic(x, y, getCurrentPaint());
        }
        // The graphic goes into both maps so moves can find it by pointer id and onDraw draws it
        // at once.
        pointerGraphics.put(pointerId, graphic);
        graphics.add(graphic);

        if (delegate != null) {
            delegate.onPointerDown(this, event);
        }

        Logger.log("SketchView", "onPointerDown: x:" + x + ", y:" + y + ", id:" + pointerId);
    }

    private Paint getCurrentPaint() {
        if (drawingToolDelegate != null) {
            return drawingToolDelegate.getPaint();
        }
        if (defaultPaint == null) {
            defaultPaint = new Paint();
            defaultPaint.setColor(Color.RED);
            defaultPaint.setStrokeWidth(5f);
            defaultPaint.setStrokeCap(Paint.Cap.ROUND);
            defaultPaint.setStyle(Paint.Style.STROKE);
        }
        return defaultPaint;
    }

    private void onPointerMove(MotionEvent event) {
        int historySize = event.getHistorySize();
        Logger.log("SketchView", "onPointerMove: historySize:"+historySize);
        // One ACTION_MOVE carries every pointer, so each tracked id is looked up. findPointerIndex
        // returns -1 for ids absent from this event, and those are skipped.
        for (int i = 0; i < touchPoints.size(); i++) {
            int pointerId = touchPoints.keyAt(i);
            int pointerIndex = event.findPointerIndex(pointerId);
            if (pointerIndex >= 0) {
                Graphic graphic = pointerGraphics.get(pointerId);
                TouchPoint touchPoint = touchPoints.get(pointerId);

                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);

                if (graphic instanceof PointerGraphic) {
                    PointerGraphic pointerGraphic = (PointerGraphic)graphic;
                    // The marker's old and new circles are both invalidated so the previous
                    // position is erased.
                    invalidateCircle(pointerGraphic.getX(), pointerGraphic.getY(), pointerGraphic.getRadius());
                    pointerGraphic.setX(x);
                    pointerGraphic.setY(y);
                    invalidateCircle(pointerGraphic.getX(), pointerGraphic.getY(), pointerGraphic.getRadius());
                } else if (graphic instanceof PathGraphic) {
                    PathGraphic pathGraphic = (PathGraphic)graphic;
                    // Batched samples since the last event are replayed oldest first so fast
                    // strokes follow the finger. Each segment is invalidated from the running
                    // touchPoint, which then advances.
                    for (int historyIndex = 0; historyIndex < historySize; historyIndex++) {
                        float historicalX = event.getHistoricalX(pointerIndex, historyIndex);
                        float historicalY = event.getHistoricalY(pointerIndex, historyIndex);
                        pathGraphic.lineTo(historicalX, historicalY);
                        invalidateSegment(touchPoint.x, touchPoint.y, historicalX, historicalY);
                        touchPoint.x = historicalX;
                        touchPoint.y = historicalY;
                    }
                    pathGraphic.lineTo(x, y);
                    invalidateSegment(touchPoint.x, touchPoint.y, x, y);
                }

                touchPoint.x = x;
                touchPoint.y = y;
                Logger.log("SketchView", "onPointerMove: x:" + x + ", y:" + y + ", id:" + pointerId);

            }
        }
    }

    private void onPointerUp(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        // The index is looked up again from the id; for a valid event it matches the action index.
        pointerIndex = event.findPointerIndex(pointerId);
        if (pointerIndex >= 0) {
            Graphic graphic = pointerGraphics.get(pointerId);
            TouchPoint touchPoint = touchPoints.get(pointerId);

            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);

            Logger.log("SketchView", "onPointerUp: x:" + x + ", y:" + y + ", id:" + pointerId);

            if (graphic instanceof PointerGraphic) {
                PointerGraphic pointerGraphic = (PointerGraphic)graphic;
                invalidateCircle(pointerGraphic.getX(), pointerGraphic.getY(), pointerGraphic.getRadius());
                graphics.remove(graphic);
            } else if (graphic instanceof PathGraphic) {
                PathGraphic pathGraphic = (PathGraphic)graphic;
                pathGraphic.lineTo(x, y);
                // With a cache, the finished stroke is baked into the bitmap and leaves the live
                // list. Without one, it stays in graphics and keeps being drawn each frame.
                if (cacheCanvas != null) {
                    graphic.draw(cacheCanvas);
                    graphics.remove(graphic);
                }
                invalidateSegment(touchPoint.x, touchPoint.y, x, y);
            }
            // Any completed gesture discards the redo history, here and in the undo/redo delegate.
            clearRedo("Sketch");
            touchPoint.y = -1e6f;
            touchPoint.x = -1e6f;
            touchPoints.delete(pointerId);
            pointerGraphics.delete(pointerId);

            if (delegate != null) {
                delegate.onPointerUp(this, event);
            }

        }
    }

    /**
     * Markers are removed, but paths still in progress stay in graphics uncommitted. All pointer
     * tracking is dropped, so later moves find no ids.
     */
    private void onPointerCancel() {
        for (int i = 0; i < pointerGraphics.size(); i++) {
            Graphic graphic = pointerGraphics.valueAt(i);
            if (graphic instanceof PointerGraphic) {
                graphics.remove(graphic);
            }
        }
        touchPoints.clear();
        pointerGraphics.clear();
        invalidate();
    }

    /**
     * Afterwards there is no cache until the next size change, so new strokes stay in the live
     * list.
     */
    public void reset() {
        releaseCache();
        clearGraphics();
    }

    @Override
    public void buildDrawingCache(boolean autoScale) {
        super.buildDrawingCache(autoScale);
    }

    /**
     * Wipes the cached pixels and the live list, but leaves active pointers and the redo list as
     * they are.
     */
    public void clearGraphics() {
        if (cacheCanvas != null) {
            cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        graphics.clear();
        invalidate();
    }

    public Listener getDelegate() {
        return delegate;
    }

    @Override
    public Bitmap getDrawingCache() {
        return super.getDrawingCache();
    }

    public DrawingTool getDrawingToolDelegate() {
        return drawingToolDelegate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cacheBitmap != null) {
            // Graphics whose paint has a PorterDuffXfermode are drawn into the cache on every
            // frame, so their blending acts on the cached pixels rather than on the view's canvas.
            for (Graphic graphic : graphics) {
                Xfermode xfermode = graphic.getPaint().getXfermode();
                if (xfermode != null && xfermode instanceof PorterDuffXfermode) {
                    graphic.draw(cacheCanvas);
                }
            }

            // Only the clipped region of the cache is copied, matching the partial invalidations
            // made during moves.
            if (canvas.getClipBounds(clipRect)) {
                canvas.drawBitmap(cacheBitmap, clipRect, clipRect, null);
            }

            // The remaining graphics are drawn directly on the view, above the cache; those
            // already drawn into the cache are skipped.
            for (Graphic graphic : graphics) {
                Xfermode xfermode = graphic.getPaint().getXfermode();
                if (xfermode != null && xfermode instanceof PorterDuffXfermode) {
                    continue;
                }
                graphic.draw(canvas);
            }
        } else {
            // With no cache (zero size or after reset), every graphic is drawn straight onto the
            // canvas.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null && state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            // The keys must match those written in onSaveInstanceState.
            Parcelable superState = bundle.getParcelable("super_view_state");
            String bitmapPath = bundle.getString("bitmap");
            Bitmap restoredBitmap = bitmapPath != null ? BitmapFactory.decodeFile(bitmapPath) : null;
            if (restoredBitmap != null && restoredBitmap != cacheBitmap) {
                // Bitmaps from decodeFile are immutable by default, so a mutable ARGB_8888 copy
                // becomes the cache when none exists. Otherwise the existing cache is cleared and
                // overdrawn, keeping its size.
                if (cacheCanvas == null) {
                    releaseCache();
                    cacheBitmap = restoredBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    cacheCanvas = new Canvas(cacheBitmap);
                } else {
                    cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    cacheCanvas.drawBitmap(restoredBitmap, 0, 0, null);
                }
            }
            ArrayList<Graphic> orderedGraphics = bundle.getParcelableArrayList("orderedGraphics");
            // The saved list replaces the live graphics entirely; a missing list leaves them
            // untouched.
            if (orderedGraphics != null) {
                graphics.clear();
                graphics.addAll(orderedGraphics);
            }
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(null);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superParcelable = super.onSaveInstanceState();

        Bundle bundle = new Bundle();

        bundle.putParcelable("super_view_state", superParcelable);
        if (cacheBitmap != null) {
            // The pixels go to a file, as a full-screen bitmap would exceed the size limit of the
            // saved state; the state keeps only the file's path.
            File file = new File(getContext().getCacheDir(), "sketch_" + System.identityHashCode(this) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                cacheBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                bundle.putString("bitmap", file.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Graphic elements are parcelled directly, which requires Graphic to be Parcelable.
        bundle.putParcelableArrayList("orderedGraphics", new ArrayList<Parcelable>(graphics));

        return bundle;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The cached bitmap was sized for the old dimensions and is replaced by one of the new size,
        // with its pixels copied across.
        Bitmap oldBitmap = cacheBitmap;
        // The field is cleared first so releaseCache cannot recycle the old bitmap before its
        // pixels are copied; it is recycled only after the copy.
        cacheBitmap = null;
        releaseCache();
        // A zero width or height leaves no cache at all.
        if (width > 0 && height > 0) {
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
            if (oldBitmap != null) {
                cacheCanvas.drawBitmap(oldBitmap, 0, 0, null);
            }
        }
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops ancestors such as scroll containers from taking over the gesture mid-stroke.
        getParent().requestDisallowInterceptTouchEvent(true);
        Logger.log("SketchView", "event.getActionMasked():"+event.getActionMasked()+" event.getPointerCount():"+event.getPointerCount());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // Both actions share a handler because getActionIndex identifies the pointer that
            // changed.
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onPointerMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onPointerCancel();
                break;
        }
        // Every event is consumed, including unhandled actions, so the view keeps receiving the
        // rest of the gesture.
        return true;
    }

    public void setDelegate(Listener delegate) {
        this.delegate = delegate;
    }

    public void setDrawingToolDelegate(DrawingTool drawingToolDelegate) {
        this.drawingToolDelegate = drawingToolDelegate;
    }

    public void setUndoRedoDelegate(UndoRedoDelegate undoRedoDelegate) {
        this.undoRedoDelegate = undoRedoDelegate;
    }

    // Drops the redo history and forwards the call to the undo/redo delegate
    @Override
    public void clearRedo(String name) {
        undoneGraphics.clear();
        if(undoRedoDelegate != null) {
            undoRedoDelegate.clearRedo(name);
        }
    }
}
