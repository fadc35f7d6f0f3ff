// Stand-in for the sticker view library (com.xiaopo.flying:sticker, a copy with undo/redo), which no
// registry serves here. Only the members the photo editor calls, under the names it calls them.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public interface StickerIconEvent {
    void onActionDown(StickerView stickerView, MotionEvent event);

    void onActionMove(StickerView stickerView, MotionEvent event);

    void onActionUp(StickerView stickerView, MotionEvent event);
}
