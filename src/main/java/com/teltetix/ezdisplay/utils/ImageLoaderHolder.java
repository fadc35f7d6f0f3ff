/*
 * Returns the shared Universal Image Loader instance. On first use it configures the loader with
 * memory caching, ARGB_8888 bitmaps, exact scaling and three loader threads.
 */
package com.teltetix.ezdisplay.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageLoaderHolder {
    private static ImageLoader imageLoader;
    public static ImageLoader getImageLoader(Context context){
        imageLoader = ImageLoader.getInstance();
        // Only the first call's Context builds the configuration. Later calls get the
        // already-initialized singleton, and their Context is not used.
        if(!imageLoader.isInited()) {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(displayImageOptions)
                    .threadPoolSize(3)
                    .denyCacheImageMultipleSizesInMemory().build();
            imageLoader.init(config);
        }
        return imageLoader;
    }
}
