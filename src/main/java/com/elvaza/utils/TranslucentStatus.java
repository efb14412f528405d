/*
 * Makes the status bar translucent for an activity and paints a colored view behind it with
 * SystemBarTintManager, unless the "translucent_status" preference, on by default, is switched
 * off.
 */
package com.elvaza.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.theme.ColorTheme;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import su.ynd.kate81.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class TranslucentStatus {
    @SuppressLint("InlinedApi")
    public static void makeTranslucentStatus(Activity activity, boolean autoDetectColor) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
            boolean isTranslucent = sharedPreferences.getBoolean("translucent_status", true);
            if(!isTranslucent) {
                return;
            }
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // The first child of the content frame fits system windows, so its content is padded
            // below the translucent status bar instead of sliding under it.
            contentView.getChildAt(0).setFitsSystemWindows(true);
            int color = 0;
            if(!autoDetectColor) {
                TypedValue tv = new TypedValue();
                // With reference resolution on, tv.data holds the final color value.
                activity.getTheme().resolveAttribute(R.attr.attr_header_bg, tv, true);
                color = tv.data;
            } else {
                color = ColorTheme.getColorTheme().getHeaderBgColor();
            }
            // Created after the translucent flag is set, since the manager checks the window flags
            // when constructed.
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
}
