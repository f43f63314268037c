/*
 * Process-wide setup that runs before any activity is created. It starts the Mobile Ads SDK and
 * counts app launches in shared preferences until the dontshowagain flag is set. It also
 * configures the singleton ImageLoader that SlotActivity later fetches with getInstance.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class UILApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // init AdMob SDK
        MobileAds.initialize(getApplicationContext());

        // count launches until "don't show again" is set
        SharedPreferences pref = getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        // Once dontshowagain is true the count stops changing. On a first launch the missing key
        // reads as 0 and is stored as 1.
        if (!pref.getBoolean("dontshowagain", false)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("launch_count", pref.getInt("launch_count",0) + 1);
            // commit writes synchronously, so the new count is on disk before any activity reads
            // it.
            editor.commit();
        }

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.blankimage)
                .showImageForEmptyUri(R.drawable.blankimage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .delayBeforeLoading(0)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The default options show blankimage while loading or for an empty URI, cache in memory
        // and on disk, and decode as RGB_565, which uses 2 bytes per pixel instead of 4. The
        // loader uses three low-priority threads and takes tasks in FIFO order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .threadPriority(Thread.MIN_PRIORITY)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // The singleton must be initialised before any display call, which is why this runs in
        // Application.onCreate, ahead of activity creation.
        ImageLoader.getInstance().init(config);
    }
}
