/*
 * Stores one text value per news widget in the private "widget_prefs" file, under the key
 * "post_position_" followed by the widget id; the getter, the setter and Delete all build that
 * same key.
 */
package com.elvaza.kate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-widget state of the news widget, keyed by the widget id.
 */
public abstract class WidgetPreferences {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
    }

    public static String GetPostPosition(Context context, String widget_id) {
        // A widget with nothing saved reads as "0".
        return prefs(context).getString("post_position_" + widget_id, "0");
    }

    public static void SetPostPosition(Context context, String widget_id, String position) {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs(context).edit().putString("post_position_" + widget_id, position).apply();
    }

    public static void Delete(Context context, String widget_id) {
        // After removal, GetPostPosition returns "0" again for this widget.
        prefs(context).edit().remove("post_position_" + widget_id).apply();
    }
}
