/*
 * Configures the library's global ImageLoader once, with memory caching as the default for every
 * display call, and keeps that options object for screens that pass options explicitly. initialize
 * must run before getInstance, which otherwise returns null. The loader itself is the library's
 * singleton, so getImageLoader always hands back the same one.
 */
package com.selrenor.appocrcustomer.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Sets up Universal Image Loader once for the app and hands out its shared display options.
 */
public class ImageLoaderHelper {

    private static ImageLoaderHelper instance;

    private final DisplayImageOptions options;
    /**
     * A listener whose callbacks do nothing, shared by every caller that needs to pass one.
     */
    private final ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener();

    private ImageLoaderHelper(Context context) {
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public static void initialize(Context context) {
        // Passes the application context, so the global loader keeps a context that lives as long
        // as the process and not the caller's screen.
        instance = new ImageLoaderHelper(context.getApplicationContext());
    }

    public static ImageLoaderHelper getInstance() {
        return instance;
    }

    public ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public DisplayImageOptions getOptions() {
        return options;
    }

    /**
     * Builds a new options object on each call. It copies the memory caching and adds corner
     * rounding, so a radius of 0 still goes through the rounding displayer.
     */
    public DisplayImageOptions getRoundImageOptions(int cornerRadiusPx) {
        return new DisplayImageOptions.Builder()
                .cloneFrom(options)
                .displayer(new RoundedBitmapDisplayer(cornerRadiusPx))
                .build();
    }

    public ImageLoadingListener getImageLoadingListener() {
        return imageLoadingListener;
    }
}
