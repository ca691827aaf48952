/*
 * Each value set here is process-wide: the static firstInstallTime, AppCompatDelegate's default
 * night mode and the singleton ImageLoader's configuration. That configuration's default display
 * options apply to every later image load that passes no options of its own.
 */
package com.bravedex.lyrix;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Application entry point: it reads the install time, applies the saved night mode and sets up the
 * image loader before any activity or service starts.
 */
public class LyrixApp extends Application {
    /**
     * Stays 0 when the package lookup throws.
     */
    public static long firstInstallTime;

    @Override
    public void onCreate() {
        super.onCreate();
        String darkMode = Utils.getPrefs(getApplicationContext()).getString("dark_mode", "off");
        try {
            firstInstallTime = getApplicationContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // off, the default when the preference is unset, matches no case, and neither does any
        // other value, so the night mode is left at its default.
        switch (darkMode) {
            case "on":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "system":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        // Display Image Options for UIL
        DisplayImageOptions loaderOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).displayer(new OldRoundedBitmapDisplayer(300)).build();

        // Init Image loader configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(loaderOptions).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();
        // The disk cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes, and the weak memory
        // cache lets the garbage collector reclaim cached bitmaps.
        ImageLoader.getInstance().init(config);
    }
}
