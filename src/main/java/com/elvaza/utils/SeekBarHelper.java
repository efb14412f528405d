package com.elvaza.utils;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.SeekBar;

import com.elvaza.kate.theme.ThemeColorsHelper;

public class SeekBarHelper {
    /**
     * Paints the bar and its thumb in the seek bar colour of the theme.
     */
    public static void setSeekBarColor(SeekBar seekBar, int theme) {
        int color = ThemeColorsHelper.getSeekBarColor(theme);
        if (Build.VERSION.SDK_INT >= 21) {
            seekBar.setProgressTintList(ColorStateList.valueOf(color));
            seekBar.setThumbTintList(ColorStateList.valueOf(color));
        } else
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
