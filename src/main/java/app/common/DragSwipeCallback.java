/*
 * Adapts ItemTouchHelper gestures on a RecyclerView to an ItemTouchListener: a long-press drag
 * reports moves, and a swipe reports the swiped position. View holders that implement
 * ItemTouchViewHolder are told when a gesture starts and ends. Grid layouts allow drag in four
 * directions and no swipe. Other layouts drag vertically and swipe horizontally, unless swipe was
 * turned off in the constructor. During a swipe the item fades with its offset, and clearView
 * restores full opacity.
 */
package app.common;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragSwipeCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;
    /**
     * Fixed at construction; the single-argument constructor sets it to true.
     */
    private final boolean swipeEnabled;

    public DragSwipeCallback(ItemTouchListener listener) {
        this.listener = listener;
        this.swipeEnabled = true;
    }


    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state is skipped because ItemTouchHelper passes a null holder when a gesture
        // ends. End handling lives in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemTouchHelperViewHolder = (ItemTouchViewHolder) viewHolder;
                itemTouchHelperViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Needed because onChildDraw lowers alpha while swiping, and a recycled view would
        // otherwise keep the faded look.
        viewHolder.itemView.setAlpha(1.0F);

        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemTouchHelperViewHolder = (ItemTouchViewHolder) viewHolder;
            itemTouchHelperViewHolder.onItemClear();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // swip is not support in grid layout
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
        }

        // With swipe disabled, non-grid layouts keep vertical drag only.
        if (!swipeEnabled) {
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // START and END follow layout direction, so left and right swap in right-to-left layouts.
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1.0F - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // This branch skips the superclass drawing, so the view is moved here directly.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A drop onto a holder of another view type is refused, so items only reorder among their
        // own type.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Notify the listener of the move
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }


    public DragSwipeCallback(ItemTouchListener listener, boolean swipeEnabled) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
    }
}
