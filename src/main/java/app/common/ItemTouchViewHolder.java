package app.common;

/**
 * A list row that shows when the user picks it up to drag or swipe (DragSwipeCallback) and when it is let go.
 */
public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();
}
