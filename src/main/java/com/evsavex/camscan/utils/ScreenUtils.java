package com.evsavex.camscan.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Records the screen size that thumbnails are sized by. Until an activity records it, the
 * system's display size is used.
 */
public class ScreenUtils {
    private static DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();

    public static void initScreen(Activity activity) {
        metrics = activity.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics.widthPixels;
    }
}
