package delegate;

import android.graphics.Paint;

/** Gives a drawing view the paint of the pen chosen in the editor. */
public interface DrawingToolDelegate {
    Paint getBrushPaint();
}
