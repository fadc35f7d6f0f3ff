/*
 * Scales and rotates media bitmaps into fixed-size ARGB thumbnails, 220 by 170 pixels until
 * updateThumbnailSize reads dimension resources. fitToThumb centers the image, rotates it and
 * scales it to cover the whole thumbnail, cropping whatever overflows. loadThumbnail fetches an
 * entry's image and passes it through fitToThumb with the entry's rotation.
 */
package gallery.window;

import resources.Dimens;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.actions.gallery3d.data.MediaEntry;

import image.ImageKeys;

/****************************************
 * Bitmap processor for widget
 ***************************************/
public class WidgetBitmaps {

  private static int thumbWidth = 220;
  private static int thumbHeight = 170;

  public static Bitmap fitToThumb(Bitmap bitmap, int rotation) {
    final int srcW = bitmap.getWidth();
    final int srcH = bitmap.getHeight();
    final float scale;

    // At 90 or 270 degrees, width and height swap roles. Example: a 440 by 170 source at rotation
    // 0 gets scale max(220/440, 170/170) = 1.0, so its sides are cropped to 220 wide.
    if (rotation / 90 % 2 == 0)
      scale = Math.max((float) thumbWidth / srcW, (float) thumbHeight / srcH);
    else
      scale = Math.max((float) thumbWidth / srcH, (float) thumbHeight / srcW);

    Bitmap thumb = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(thumb);
    canvas.translate(thumbWidth / 2, thumbHeight / 2);
    canvas.rotate(rotation);
    canvas.scale(scale, scale);
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    // Drawing at minus half the source size centers the image on the translated origin, so
    // rotation and scaling happen around its center.
    canvas.drawBitmap(bitmap, -srcW / 2, -srcH / 2, paint);

    return thumb;
  }

  public static Bitmap loadThumbnail(MediaEntry entry) {
    Bitmap bitmap = (Bitmap) entry.requestImage(1).get(ImageKeys.BITMAP);
    // A missing bitmap is logged and returns null instead of a thumbnail.
    if (bitmap == null){
      Log.w("WidgetUtils", "fail to get image of " + entry.toString());
      return null;
    }
    return fitToThumb(bitmap, entry.getRotation());
  }

  public static void updateThumbnailSize(Context context) {
    Resources rs = context.getResources();
    thumbWidth = rs.getDimensionPixelSize(Dimens.thumbWidth);
    thumbHeight = rs.getDimensionPixelSize(Dimens.thumbHeight);
  }
}
