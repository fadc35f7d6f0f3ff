/*
 * Receives adapter positions from DragSwipeCallback for each drag step and each swipe.
 */
package app.common;

public interface ItemTouchListener {

    boolean onItemMoved(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
