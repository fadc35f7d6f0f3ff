package app.util2;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import imageloader.ScaleMode;

public class ImageLoaderHolder {
    private static ImageLoader imageLoader;

    public static ImageLoader getImageLoader(Context context) {
        // The static field is overwritten on every call.
        imageLoader = ImageLoader.h();
        // The configuration is built and applied only when k() is false. Otherwise the existing
        // instance is returned unchanged and context is unused.
        if (!imageLoader.k()) {

            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .v(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ScaleMode.EXACTLY)
                    .u();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(defaultOptions)
                    .x(3)
                    .v()
                    .t();

            imageLoader.init(config);
        }
        return imageLoader;
    }
}
