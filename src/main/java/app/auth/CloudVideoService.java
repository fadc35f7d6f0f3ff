package app.auth;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.control.MediaPlayerManager;

/**
 * Shows a still picture on the receiver: the bitmap goes out as one JPEG image through the
 * engine's display link.
 */
public class CloudVideoService {
    private static final int JPEG_QUALITY = 90;

    public void showBitmap(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        byte[] data = jpeg.toByteArray();
        MediaPlayerManager.getInstance().getPlayer().sendImageStream(new ByteArrayInputStream(data), data.length);
    }
}
