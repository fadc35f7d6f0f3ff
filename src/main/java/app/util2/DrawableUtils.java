/*
 * Turns drawable resources into bitmaps and tinted drawables. loadBitmap checks the type of the
 * resolved drawable to pick a path. Bitmap resources are decoded again from resources, vector
 * drawables are rendered through vectorToBitmap, and any other type throws
 * IllegalArgumentException.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import androidx.core.content.ContextCompat;

public class DrawableUtils {
    public static Bitmap loadBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable instanceof BitmapDrawable) {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } else if (drawable instanceof VectorDrawable) {
            return vectorToBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    public static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        // Rendered at the intrinsic size. Bitmap.createBitmap throws if the vector reports a width
        // or height of zero or less.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    public static Drawable tintDrawable(Context context, int resId, int colorResId) {
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        // MULTIPLY scales each channel by the color, so white areas take on the color and black
        // stays black.
        drawable.setColorFilter(context.getResources().getColor(colorResId), PorterDuff.Mode.MULTIPLY);
        return drawable;
    }
}
