/*
 * Returns the process-wide Universal Image Loader instance, and configures it on the first call
 * that finds it uninitialized.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageLoaderHolder {
    /**
     * Reassigned on every call to the library singleton; it holds no state of its own.
     */
    private static ImageLoader imageLoader;

    public static ImageLoader getImageLoader(Context context) {
        imageLoader = ImageLoader.getInstance();
        // The configuration is built and applied only when isInited() is false. Otherwise the existing
        // instance is returned unchanged and context is unused.
        if (!imageLoader.isInited()) {

            // The default display options cache images in memory, decode them as ARGB_8888 and
            // scale them down to exactly the target size.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            // Sets three loader threads and keeps only one decoded size of each image URI in the
            // memory cache.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(defaultOptions)
                    .threadPoolSize(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .build();

            imageLoader.init(config);
        }
        return imageLoader;
    }
}
