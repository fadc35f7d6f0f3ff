// Stand-in for the sticker view library (com.xiaopo.flying:sticker, a copy with undo/redo), which no
// registry serves here. Only the members the photo editor calls, under the names it calls them.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A handle drawn at a corner of the selected sticker (0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom). */
public class BitmapStickerIcon extends DrawableSticker {

    private final int position;
    private StickerIconEvent iconEvent;
    float x;
    float y;

    public BitmapStickerIcon(Drawable drawable, int position) {
        super(drawable);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    public StickerIconEvent getIconEvent() {
        return iconEvent;
    }

    void drawAt(Canvas canvas, float cx, float cy) {
        x = cx;
        y = cy;
        Drawable d = getDrawable();
        d.setBounds((int) cx - getWidth() / 2, (int) cy - getHeight() / 2, (int) cx + getWidth() / 2, (int) cy + getHeight() / 2);
        d.draw(canvas);
    }

    boolean hit(float px, float py) {
        float r = Math.max(getWidth(), getHeight()) / 2f;
        return (px - x) * (px - x) + (py - y) * (py - y) <= r * r;
    }
}
