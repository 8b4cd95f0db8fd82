package com.ixlerel.dev2092.app59576;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size helpers for layout decisions.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True for large and extra-large screens (tablets). */
    public static boolean isLargeScreen(Context context) {
        // Keeps only the size bits; LARGE and XLARGE are the values at or above LARGE.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The window width in pixels. */
    public static int getWindowWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // The width of the default display in pixels; it changes when the screen rotates.
        return metrics.widthPixels;
    }
}
