/*
 * Lays out an equal gap around and between grid cells: each cell's left and right insets are
 * column-based shares of the gap, and only the first row gets a top gap.
 */
package decoration;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing (4 dp) around the cells of a grid of spanCount columns.
 */
public class GridDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;

    public GridDecoration(Context context, int spanCount) {
        this.spanCount = spanCount;
        this.spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) {
            return;
        }
        // With 3 columns and a 12 px gap, columns 0, 1 and 2 get left/right insets of 12/4, 8/8
        // and 4/12, so each inner gap adds up to 12 and every cell gives up 16 px.
        int column = position % spanCount;
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        if (position < spanCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
