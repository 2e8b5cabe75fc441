/*
 * Both getters share one helper that reads the default display's real metrics again on every call,
 * so a rotation is seen at once.
 */
package com.selmenia.library.toolkit;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The full display size in pixels, system bars included.
 */
public class ScreenUtil {

    public static int getRealScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getRealScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        // getRealMetrics fills this object in place. Unlike getMetrics, it does not subtract the
        // area of the system bars.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
