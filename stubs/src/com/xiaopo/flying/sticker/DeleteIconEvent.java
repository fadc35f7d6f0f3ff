// Stand-in for the sticker view library (com.xiaopo.flying:sticker, a copy with undo/redo), which no
// registry serves here. Only the members the photo editor calls, under the names it calls them.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

/** Removes the selected sticker. */
public class DeleteIconEvent implements StickerIconEvent {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.removeCurrentSticker();
    }
}
