/*
 * Sets an activity's recents-screen entry from the app name, app icon and the current theme's
 * header color, building the TaskDescription once and sharing it across activities through a
 * static field.
 */
package com.elvaza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.elvaza.kate.Helper;
import com.elvaza.kate.theme.ColorTheme;

import su.ynd.kate81.R;

public abstract class TaskDescriptionWrapper {
    /**
     * Keeps the color from when it was built; a later theme color takes effect only after
     * resetTaskDescription.
     */
    private static ActivityManager.TaskDescription taskDescription = null;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTaskDescription(Activity activity) {
        try {
            int primaryColor = ColorTheme.getColorTheme().getHeaderBgColor();
            int alpha = primaryColor & 0xFF000000;
            // only fully transparent or fully opaque colors are used
            if(alpha == 0 || alpha == 0xFF000000) {
                if (taskDescription == null) {
                    Resources resources = activity.getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon);
                    String title = activity.getString(R.string.app_name);
                    taskDescription = new ActivityManager.TaskDescription(title, bitmap, primaryColor);
                }
                activity.setTaskDescription(taskDescription);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Drops the cached description so the next setTaskDescription call rebuilds it with the
     * current theme color.
     */
    public static void resetTaskDescription() {
        taskDescription = null;
    }
}
