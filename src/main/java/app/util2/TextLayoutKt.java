/*
 * Draws a slice of text, wrapped to a width, onto a canvas at a given position. drawText lays out
 * the characters from start to end in a StaticLayout and draws it with the canvas shifted to (x,
 * y). drawTextWithDefaults fills in defaults for the arguments its mask marks and then calls
 * drawText.
 */
package app.util2;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import kotlin.jvm.internal.Intrinsics;

public final class TextLayoutKt {

    public static final void drawText(
        final Canvas $this$drawTextLayout,
        final CharSequence text,
        final TextPaint textPaint,
        final int width,
        final float x,
        final float y,
        final int start,
        final int end,
        final Layout.Alignment alignment,
        final TextDirectionHeuristic textDir,
        float spacingMult,
        float spacingAdd
    ) {
        Intrinsics.checkNotNullParameter($this$drawTextLayout, "<this>");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(textPaint, "textPaint");
        Intrinsics.checkNotNullParameter(alignment, "alignment");
        Intrinsics.checkNotNullParameter(textDir, "textDir");

        // The builder takes the extra spacing before the multiplier, the reverse of this method's
        // parameter order. A multiplier of 1 with an extra of 0 gives the font's normal line
        // height.
        final StaticLayout textLayout = StaticLayout.Builder.obtain(text, start, end, textPaint, width)
                .setAlignment(alignment)
                .setTextDirection(textDir)
                .setLineSpacing(spacingAdd, spacingMult)
                .build();
        Intrinsics.checkNotNullExpressionValue(textLayout, "obtain(text, start, end,…ingMult)\n        .build()");

        // Translating there and back restores the canvas matrix, so later drawing on the same
        // canvas is not offset.
        $this$drawTextLayout.translate(x, y);
        textLayout.draw($this$drawTextLayout);
        $this$drawTextLayout.translate(-x, -y);
    }


    // Each set bit of defaultsMask replaces the matching argument with its default value.
    public static void drawTextWithDefaults(Canvas canvas, CharSequence text, TextPaint textPaint, int width, float x, float y, int start, int end, Layout.Alignment alignment, TextDirectionHeuristic textDir, float spacingMult, float spacingAdd, int defaultsMask, Object marker) {
        Layout.Alignment resolvedAlignment;
        // The bits cover only the trailing arguments: 32 start, 64 end, 128 alignment, 256
        // direction, 512 multiplier and 1024 extra spacing. Lower bits are not checked, so canvas
        // through y are always used as passed. A mask of 96, for example, draws the whole text
        // from 0 to text.length().
        if ((defaultsMask & 32) != 0) {
            start = 0;
        }
        if ((defaultsMask & 64) != 0) {
            end = text.length();
        }
        if ((defaultsMask & 128) != 0) {
            resolvedAlignment = Layout.Alignment.ALIGN_NORMAL;
        } else {
            resolvedAlignment = alignment;
        }
        TextDirectionHeuristic resolvedTextDir = textDir;
        if ((defaultsMask & 256) != 0) {
            TextDirectionHeuristic ltr = TextDirectionHeuristics.LTR;
            Intrinsics.checkNotNullExpressionValue(ltr, "LTR");
            resolvedTextDir = ltr;
        }
        // The spacing defaults of 1.0 and 0.0 give the normal line height.
        drawText(canvas, text, textPaint, width, x, y, start, end, resolvedAlignment, resolvedTextDir, (defaultsMask & 512) != 0 ? 1.0f : spacingMult, (defaultsMask & 1024) != 0 ? 0.0f : spacingAdd);
    }
}
