// Stand-in for the sticker view library (com.xiaopo.flying:sticker, a copy with undo/redo), which no
// registry serves here. Only the members the photo editor calls, under the names it calls them.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/** A line or block of text as a sticker. */
public class TextSticker extends Sticker {

    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
    private final float density;
    private String text = "";
    private StaticLayout layout;

    public TextSticker(Context context) {
        density = context.getResources().getDisplayMetrics().scaledDensity;
        paint.setColor(Color.BLACK);
        A(18);
    }

    /** Sets the text. */
    public TextSticker setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    /** The text. */
    public String getText() {
        return text;
    }

    /** Sets the text size, in sp. */
    public TextSticker A(float sizeSp) {
        paint.setTextSize(sizeSp * density);
        return this;
    }

    /** Sets the text colour. */
    public TextSticker setTextColor(int color) {
        paint.setColor(color);
        return this;
    }

    /** Lays the text out again after a change; its size follows the text. */
    public TextSticker resizeText() {
        int width = 1;
        for (String line : text.split("\n", -1))
            width = Math.max(width, (int) Math.ceil(paint.measureText(line)));
        layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return this;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getWidth() {
        return layout == null ? 1 : Math.max(layout.getWidth(), 1);
    }

    @Override
    public int getHeight() {
        return layout == null ? 1 : Math.max(layout.getHeight(), 1);
    }

    @Override
    public void draw(Canvas canvas) {
        if (layout == null)
            resizeText();
        canvas.save();
        canvas.concat(matrix);
        layout.draw(canvas);
        canvas.restore();
    }
}
