/*
 * Reads two screen facts from a Context's resources: whether the size class is large or bigger,
 * and the shorter side of the display in pixels.
 */
package com.fennorex.koffee.music;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that layouts are fitted to.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // After the mask only the size bits are left, so both SIZE_LARGE and SIZE_XLARGE pass this
        // test.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width in pixels that layouts are made for: the screen's width held upright.
     */
    static int getLayoutWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same value in either orientation: a 1920x1080 display
        // gives 1080 both ways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
