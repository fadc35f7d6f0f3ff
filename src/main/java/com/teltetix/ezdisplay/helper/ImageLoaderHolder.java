/*
 * Returns the shared Universal Image Loader singleton, configuring it on first use with default
 * options that cache images in memory and on disk.
 */
package com.teltetix.ezdisplay.helper;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderHolder {


    private static ImageLoader imageLoader;
    public static    ImageLoader getImageLoader(Context context){
        imageLoader = ImageLoader.getInstance();
        // Only the first call on an uninitialised loader applies the configuration; the context
        // passed in later calls is ignored.
        if (!imageLoader.isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoaderConfiguration iLConfiguration = new ImageLoaderConfiguration.Builder(context).
                    defaultDisplayImageOptions(defaultOptions).
                    build();
            imageLoader.init(iLConfiguration);
        }
        return imageLoader;
    }

}
