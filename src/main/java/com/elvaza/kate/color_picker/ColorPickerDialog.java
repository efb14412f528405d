/*
 * Builds an AlertDialog whose content is a colour preview above three SeekBars tied to one shared
 * HSV array. Each slider writes its channel into hsv and repaints the preview. OK converts hsv
 * back to an int for the listener, while the Cancel button and cancelling the dialog both report
 * onCancel. The dialog is built in the constructor and appears only when show is called.
 */
package com.elvaza.kate.color_picker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.Helper;

import su.ynd.kate81.R;

/**
 * Any colour: hue, saturation and brightness sliders over a preview of the result.
 */
public class ColorPickerDialog {

    public interface OnColorPickerListener {
        void onOk(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    /**
     * Hue, saturation and value in the layout Color uses. The sliders, the preview and getColor
     * all share it, so OK returns the state after the last slider move.
     */
    private final float[] hsv = new float[3];
    private final AlertDialog dialog;

    public ColorPickerDialog(Context context, int initialColor, final OnColorPickerListener listener) {
        // The HSV form drops alpha, and HSVToColor returns an opaque colour, so a translucent
        // initial colour comes back fully opaque.
        Color.colorToHSV(initialColor, hsv);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Helper.getDIP(16);
        layout.setPadding(padding, padding, padding, padding);
        final View preview = new View(context);
        preview.setBackgroundColor(getColor());
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(48)));
        // Hue runs 0-360; saturation and brightness 0-100 on the bars, 0-1 in hsv.
        for (int i = 0; i < 3; i++) {
            // A final copy of the loop index, so each slider's listener writes only its own
            // channel.
            final int index = i;
            SeekBar bar = new SeekBar(context);
            bar.setMax(i == 0 ? 360 : 100);
            // Example: saturation 0.5 shows as 50 on its bar, and hue 210 shows as 210.
            bar.setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Converts back to the range hsv uses. Example: progress 50 on the saturation
                    // bar becomes 0.5.
                    hsv[index] = index == 0 ? progress : progress / 100f;
                    preview.setBackgroundColor(getColor());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            layout.addView(bar);
        }
        // The listener is called without a null check from every button, so callers must pass one.
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.title_pick_color)
                .setView(layout)
                .setPositiveButton(R.string.ok, (d, which) -> listener.onOk(this, getColor()))
                .setNegativeButton(R.string.label_cancel, (d, which) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this))
                .create();
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void show() {
        dialog.show();
    }
}
