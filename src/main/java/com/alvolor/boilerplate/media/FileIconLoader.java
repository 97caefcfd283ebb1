package com.alvolor.boilerplate.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.alvolor.boilerplate.base.FbbApplication;

// Loads the icons shown for files, keeping the recent ones in memory.
public class FileIconLoader {

    private static Context applicationContext;
    private static LruCache<String, Bitmap> iconCache;

    // Call after the device details are set: a faster phone's cache holds more icons.
    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
        iconCache = new LruCache<>((FbbApplication.getCurrentPhonePerformanceType().ordinal() + 1) * 50);
    }
}
