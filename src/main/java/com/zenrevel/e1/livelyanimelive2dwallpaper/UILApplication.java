package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import d1.DisplayOptions;
import d1.ImageLoader;
import d1.ImageLoaderConfig;

public class UILApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // init AdMob SDK
        MobileAds.initialize(getApplicationContext());

        // count launches until "don't show again" is set
        SharedPreferences pref = getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        if (!pref.getBoolean("dontshowagain", false)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("launch_count", pref.getInt("launch_count",0) + 1);
            editor.commit();
        }

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayOptions defaultOptions = new DisplayOptions.Builder()
                .showOnLoading(R.drawable.blankimage)
                .showOnEmptyUri(R.drawable.blankimage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .delayBeforeLoading(0)
                .scaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfig config = new ImageLoaderConfig.Builder(this)
                .threadPoolSize(3)
                .threadPriority(Thread.MIN_PRIORITY)
                .queueProcessingType(QueueProcessingType.FIFO)
                .displayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
