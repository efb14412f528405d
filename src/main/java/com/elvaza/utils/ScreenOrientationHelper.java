package com.elvaza.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenOrientationHelper {
    /**
     * Configuration.ORIENTATION_LANDSCAPE when the screen is wider than tall, else PORTRAIT.
     */
    public int getOrientation(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
}
