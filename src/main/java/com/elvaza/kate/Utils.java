package com.elvaza.kate;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

abstract class Utils {
    /**
     * A short toast in white on red at the top of the screen, shown on the UI thread.
     */
    static void showRedTopToast(Activity activity, int res_id) {
        activity.runOnUiThread(() -> {
            TextView view = new TextView(activity);
            view.setText(res_id);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.RED);
            int padding = Helper.getDIP(12);
            view.setPadding(padding, padding, padding, padding);
            Toast toast = new Toast(activity.getApplicationContext());
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.show();
        });
    }
}
