// Stand-in for the sticker view library (com.xiaopo.flying:sticker, a copy with undo/redo), which no
// registry serves here. Only the members the photo editor calls, under the names it calls them.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import delegate.UndoRedoDelegate;

/**
 * A layer of stickers over a picture: a tap selects one, dragging moves it, the corner icons of the
 * selected one act (delete, done, zoom). Each added sticker is an undoable "Sticker" action.
 */
public class StickerView extends FrameLayout {

    /** Told of sticker events: added, clicked, double tapped, deleted, drag finished, touched down, zoom finished. */
    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerTouchedDown(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private final List<Sticker> undone = new ArrayList<>();
    private final List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private Sticker current;
    private BitmapStickerIcon activeIcon;
    private OnStickerOperationListener listener;
    private UndoRedoDelegate undoRedoDelegate;
    private float lastX, lastY;
    private boolean dragged;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2f);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (current != null && listener != null)
                    listener.onStickerDoubleTapped(current);
                return true;
            }
        });
    }

    public void setUndoRedoDelegate(UndoRedoDelegate undoRedoDelegate) {
        this.undoRedoDelegate = undoRedoDelegate;
    }

    /** Sets the listener. */
    public StickerView setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
        return this;
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        invalidate();
    }

    /** Adds a sticker at the centre, at most half the view's size, and selects it. */
    public StickerView addSticker(Sticker sticker) {
        // Before layout, this stub takes the sticker's own size as the view's size, so the sticker
        // lands at the origin at full size; the library instead waits until the view is laid out
        // and adds it then.
        float w = getWidth() > 0 ? getWidth() : sticker.getWidth();
        float h = getHeight() > 0 ? getHeight() : sticker.getHeight();
        // The scale is capped at 1, so a sticker already smaller than half the view keeps its size
        // here, unlike the library, which scales every sticker to half the view's smaller side,
        // enlarging small ones too. For example, a 100x100 sticker in a 1000x800 view stays at
        // scale 1 here; the library would scale it to 4.
        float scale = Math.min(1f, Math.min(w / 2 / sticker.getWidth(), h / 2 / sticker.getHeight()));
        sticker.getMatrix().setScale(scale, scale);
        sticker.getMatrix().postTranslate((w - sticker.getWidth() * scale) / 2, (h - sticker.getHeight() * scale) / 2);
        stickers.add(sticker);
        undone.clear();
        current = sticker;
        if (undoRedoDelegate != null)
            undoRedoDelegate.onActionRecorded("Sticker");
        if (listener != null)
            listener.onStickerAdded(sticker);
        invalidate();
        return this;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public Sticker getCurrentSticker() {
        return current;
    }

    /** Deselects the current sticker. */
    public void G() {
        current = null;
        invalidate();
    }

    /** Removes every sticker and the undo history. */
    public void removeAllStickers() {
        stickers.clear();
        undone.clear();
        current = null;
        invalidate();
    }

    /** Undoes the last added sticker. */
    public void F() {
        if (stickers.isEmpty())
            return;
        Sticker s = stickers.remove(stickers.size() - 1);
        undone.add(s);
        if (current == s)
            current = null;
        invalidate();
    }

    /** Redoes the last undone sticker. */
    public void y() {
        if (undone.isEmpty())
            return;
        stickers.add(undone.remove(undone.size() - 1));
        invalidate();
    }

    /** The stickers alone, drawn on a transparent bitmap of the view's size. */
    public Bitmap n() {
        Sticker selected = current;
        current = null;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Sticker s : stickers)
            s.draw(canvas);
        current = selected;
        return bitmap;
    }

    /**
     * This stub returns nothing, unlike the library's removeCurrentSticker, which returns whether
     * a sticker was removed.
     */
    public void removeCurrentSticker() {
        if (current == null)
            return;
        Sticker s = current;
        stickers.remove(s);
        current = null;
        if (listener != null)
            listener.onStickerDeleted(s);
        invalidate();
    }

    /** Scales and turns the current sticker about its centre so that its corner follows the touch. */
    void zoomAndRotateCurrentSticker(MotionEvent event) {
        if (current == null)
            return;
        float[] c = current.getMappedCorners();
        float cx = (c[0] + c[6]) / 2, cy = (c[1] + c[7]) / 2;
        double before = Math.hypot(lastX - cx, lastY - cy), after = Math.hypot(event.getX() - cx, event.getY() - cy);
        if (before > 0) {
            float scale = (float) (after / before);
            float degrees = (float) Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - cx) - Math.atan2(lastY - cy, lastX - cx));
            current.getMatrix().postScale(scale, scale, cx, cy);
            current.getMatrix().postRotate(degrees, cx, cy);
        }
        invalidate();
    }

    void zoomFinished() {
        if (current != null && listener != null)
            listener.onStickerZoomFinished(current);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker s : stickers)
            s.draw(canvas);
        if (current != null) {
            float[] c = current.getMappedCorners();
            canvas.drawLine(c[0], c[1], c[2], c[3], borderPaint);
            canvas.drawLine(c[0], c[1], c[4], c[5], borderPaint);
            canvas.drawLine(c[2], c[3], c[6], c[7], borderPaint);
            canvas.drawLine(c[4], c[5], c[6], c[7], borderPaint);
            for (BitmapStickerIcon icon : icons) {
                int p = Math.max(0, Math.min(3, icon.getPosition()));
                icon.drawAt(canvas, c[p * 2], c[p * 2 + 1]);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        // Only single-pointer down, move and up are handled, so a two-finger pinch neither zooms
        // nor turns the sticker. The library's view does both when a second pointer goes down.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeIcon = null;
                dragged = false;
                if (current != null) {
                    for (BitmapStickerIcon icon : icons) {
                        if (icon.hit(x, y))
                            activeIcon = icon;
                    }
                }
                if (activeIcon == null) {
                    current = null;
                    for (int i = stickers.size() - 1; i >= 0; i--) {
                        if (stickers.get(i).contains(x, y)) {
                            current = stickers.get(i);
                            break;
                        }
                    }
                    if (current == null) {
                        invalidate();
                        lastX = x;
                        lastY = y;
                        return false;
                    }
                    if (listener != null)
                        listener.onStickerTouchedDown(current);
                } else if (activeIcon.getIconEvent() != null) {
                    activeIcon.getIconEvent().onActionDown(this, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeIcon != null && activeIcon.getIconEvent() != null) {
                    activeIcon.getIconEvent().onActionMove(this, event);
                } else if (current != null) {
                    current.getMatrix().postTranslate(x - lastX, y - lastY);
                    dragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (activeIcon != null) {
                    if (activeIcon.getIconEvent() != null)
                        activeIcon.getIconEvent().onActionUp(this, event);
                } else if (current != null && listener != null) {
                    if (dragged)
                        listener.onStickerDragFinished(current);
                    else
                        listener.onStickerClicked(current);
                }
                activeIcon = null;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
