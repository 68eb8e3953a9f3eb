/*
 * Converts dp to pixels and reports screen size from the system DisplayMetrics, which are fetched
 * once on first use and cached.
 */
package com.ev.vision.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private static DisplayMetrics metrics;

    private static void initMetrics() {
        if (metrics == null) {
            metrics = Resources.getSystem().getDisplayMetrics();
        }
    }

    private static int[] getScreenSize() {
        initMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getScreenWidth() {
        return getScreenSize()[0];
    }

    public static int getScreenHeight() {
        return getScreenSize()[1];
    }

    public static int getOneAndHalfDp() {
        initMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: density 2 gives 3.5, stored as
        // 3, and density 3 gives 5.
        return (int) ((metrics.density * 1.5f) + 0.5f);
    }

    public static int dpToPx(int dp) {
        initMetrics();
        return (int) ((metrics.density * ((float) dp)) + 0.5f);
    }
}
