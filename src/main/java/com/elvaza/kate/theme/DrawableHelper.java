/*
 * Static factories that build theme backgrounds in code from color ints. Most combine a normal, a
 * pressed and an optional selected drawable in a StateListDrawable. Pressed is matched first, then
 * selected, with normal as the fallback. A pressed color comes either from darker, which blends a
 * color 20% toward black, or from a color the caller passes.
 */
package com.elvaza.kate.theme;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import androidx.core.graphics.ColorUtils;

import com.elvaza.kate.Helper;

/**
 * Theme drawables built from the theme colors. A pressed item shows the color darkened.
 */
public abstract class DrawableHelper {
    /**
     * For example, opaque white becomes about 0xFFCCCCCC, since each channel goes to 255 * 0.8 =
     * 204 while alpha stays 255.
     */
    private static int darker(int color) {
        return ColorUtils.blendARGB(color, Color.BLACK, 0.2f);
    }

    private static StateListDrawable states(Drawable normal, Drawable pressed, Drawable selected) {
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first matching entry, so pressed beats selected, and the
        // empty state set, which matches anything, must come last.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        if (selected != null)
            states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{}, normal);
        return states;
    }

    public static Drawable getButtonBgDrawable(int color) {
        return states(new ColorDrawable(color), new ColorDrawable(darker(color)), null);
    }

    /**
     * A material tab marks the selected state with a 3dp line of selected_color under the bg_color
     * (at the given height from the top when it is above 0); other tabs fill it with selected_color.
     */
    public static Drawable getTabItemBgDrawable(int bg_color, int pressed_color, int selected_color, boolean is_material, int height) {
        Drawable selected = new ColorDrawable(selected_color);
        if (is_material) {
            // Layer 0 fills the tab with bg_color; layer 1 is the selected_color line positioned
            // below.
            LayerDrawable layers = new LayerDrawable(new Drawable[]{new ColorDrawable(bg_color), selected});
            int line = Helper.getDIP(3);
            // setLayerHeight, setLayerGravity and setLayerInsetTop exist from API 23.
            layers.setLayerHeight(1, line);
            // A height of 0 or less puts the line at the bottom edge of the drawable.
            layers.setLayerGravity(1, height > 0 ? Gravity.TOP : Gravity.BOTTOM);
            // For example, with height 100 px and a 6 px line, the inset of 94 places the line
            // from 94 to 100 px below the top.
            if (height > 0)
                layers.setLayerInsetTop(1, height - line);
            selected = layers;
        }
        // The pressed state uses the caller's pressed_color, not darker.
        return states(new ColorDrawable(bg_color), new ColorDrawable(pressed_color), selected);
    }

    public static Drawable getTabletTabItemBgDrawable(int bg_color, int pressed_color, int selected_color) {
        return states(new ColorDrawable(bg_color), new ColorDrawable(pressed_color), new ColorDrawable(selected_color));
    }

    public static Drawable getHeaderBottomLineDrawable(int color) {
        return new ColorDrawable(darker(color));
    }

    public static Drawable getFloatingActionButtonBgDrawable(int color) {
        // The ovals have no fixed size, so they take the view's bounds.
        return states(oval(color), oval(darker(color)), null);
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(color);
        return oval;
    }

    /**
     * A rounded badge; a liked one gets a white 1dp border.
     */
    public static Drawable getNotifyBg(int color, boolean liked) {
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(color);
        // A corner radius of 10dp.
        badge.setCornerRadius(Helper.getDIP(10));
        if (liked)
            badge.setStroke(Helper.getDIP(1), Color.WHITE);
        return badge;
    }
}
