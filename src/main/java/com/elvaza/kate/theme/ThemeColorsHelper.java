/*
 * Holds default palettes for every theme and the editable colors of one theme. Each palette's
 * index 0 seeds the first editable color, indexes 1 and 2 are read through getDefaultColor for tab
 * drawables, and index 3 exists only in material palettes and seeds the second editable color. The
 * constructor fills defaults and then overlays colors saved by ThemeSettingsHelper; setColors
 * overlays new colors and saves the whole array back. Static helpers classify themes and pick
 * colors or drawable resources, several of them from the global BaseActivity.Theme rather than an
 * argument.
 */
package com.elvaza.kate.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import com.elvaza.kate.BaseActivity;
import com.elvaza.kate.KApplication;

import su.ynd.kate81.R;

public class ThemeColorsHelper {

    /**
     * Three-entry palettes belong to non-material themes; asking getDefaultColor for index 3 with
     * one of them throws ArrayIndexOutOfBoundsException, which setDefaultColors avoids by asking
     * only for material themes.
     */
    private final static int[] DEFAULT_LIGHT_THEME_COLORS = {
            0xff3f9fe0,
            0xffeeeeee,
            0xffa8dff4,
    };
    private final static int[] DEFAULT_HOLO_THEME_COLORS = {
            0xff020202,
            0xff1f2021,
            0xff2b7a96,
    };
    private final static int[] DEFAULT_OLD_LIGHT_THEME_COLORS = {
            0xff43678e,
            0xffeeeeee,
            0xffc0cddc,
    };
    private final static int[] DEFAULT_DARK_THEME_COLORS = {
            0xff000000,
            0xff0b0b0b,
            0xff191919,
    };
    private final static int[] DEFAULT_PINK_THEME_COLORS = {
            0xffff6cbb,
            0xfff2e5ec,
            0xffffb6dd,
    };
    private final static int[] DEFAULT_GREEN_THEME_COLORS = {
            0xff0b160b,
            0xff101510,
            0xff33382f,
    };
    private final static int[] DEFAULT_LIGHT_GREEN_THEME_COLORS = {
            0xff037103,
            0xff0f3a03,
            0xff3f6135,
    };
    private final static int[] DEFAULT_ORANGE_THEME_COLORS = {
            0xffff7400,
            0xfff7e8e1,
            0xfff2cfb1,
    };
    private final static int[] DEFAULT_METAL_THEME_COLORS = {
            0xff465864,
            0xff313e40,
            0xff818b8c,
    };
    private final static int[] DEFAULT_COFFEE_THEME_COLORS = {
            0xff331709,
            0xff0f0805,
            0xff663716,
    };
    /**
     * Four-entry palettes are used by the three material themes, whose index 3 fills the second
     * editable color.
     */
    private final static int[] DEFAULT_INDIGO_THEME_COLORS = {
            0xff2196f3,
            0xffeeeeee,
            0xffd9d9d9,
            0xffff4081,
    };
    private final static int[] DEFAULT_MATERIAL_DARK_THEME_COLORS = {
            0xff2196f3,
            0xffeeeeee,
            0xffd9d9d9,
            0xffff4081,
    };
    private final static int[] DEFAULT_TRANSPARENT_THEME_COLORS = {
            0x60000000,
            0x60000000,
            0x60000000,
            0xffff4081,
    };

    /**
     * Length 1 or 2 from getEditableColorCount; getThemeColors hands out this array itself, so
     * callers see later setColors edits.
     */
    private int[] THEME_COLORS;

    public static int getEditableColorCount(int theme){
        return isMaterial(theme) ? 2 : 1;
    }

    public ThemeColorsHelper(int theme, String theme_id){
        // Order matters: defaults fix the array length first, then saved colors overwrite only as
        // many entries as both arrays hold.
        setDefaultColors(theme);
        this.loadThemeFromSettings(theme_id);
    }

    public void setDefaultColors(int theme){
        // A new array replaces the old one, so arrays already handed out keep their old values.
        THEME_COLORS = new int[getEditableColorCount(theme)];
        THEME_COLORS[0] = ThemeColorsHelper.getDefaultColor(theme, 0);
        if (isMaterial(theme)){
            THEME_COLORS[1] = ThemeColorsHelper.getDefaultColor(theme, 3);
        }
    }

    public int[] getThemeColors(){
        return THEME_COLORS;
    }

    public void loadThemeFromSettings(String theme_id){
        int[] c = ThemeSettingsHelper.getThemeColors(KApplication.current, theme_id);
        if (c!=null){
            // Copies min(lengths) entries; a saved "10;20;30" for a non-material theme copies only
            // 10. A null result means nothing is saved and the defaults stay.
            for (int i = 0, ln = THEME_COLORS.length < c.length ? THEME_COLORS.length : c.length; i < ln; i++){
                THEME_COLORS[i] = c[i];
            }
        }
    }

    public void saveThemeFromSettings(){
        // ThemeSettingsHelper stores under the theme id currently held in the key_theme
        // preference.
        ThemeSettingsHelper.setThemeColors(KApplication.current, THEME_COLORS);
    }

    public void setColors(int[] colors){
        // null changes nothing and saves nothing; a shorter array updates only the leading
        // entries, and the full array is then saved.
        if (colors==null){
            return;
        }
        for (int i = 0, ln = THEME_COLORS.length < colors.length ? THEME_COLORS.length : colors.length; i < ln; i++){
            THEME_COLORS[i] = colors[i];
        }
        saveThemeFromSettings();
    }

    public static int getDefaultColor(int theme, int color_index){
        switch (theme){
            case R.style.KateHolo: return ThemeColorsHelper.DEFAULT_HOLO_THEME_COLORS[color_index];
            case R.style.KateLight: return ThemeColorsHelper.DEFAULT_LIGHT_THEME_COLORS[color_index];
            case R.style.KateOldLight: return ThemeColorsHelper.DEFAULT_OLD_LIGHT_THEME_COLORS[color_index];
            case R.style.KateDark: return ThemeColorsHelper.DEFAULT_DARK_THEME_COLORS[color_index];
            case R.style.KatePink: return ThemeColorsHelper.DEFAULT_PINK_THEME_COLORS[color_index];
            case R.style.KateGreen: return ThemeColorsHelper.DEFAULT_GREEN_THEME_COLORS[color_index];
            case R.style.KateLightGreen: return ThemeColorsHelper.DEFAULT_LIGHT_GREEN_THEME_COLORS[color_index];
            case R.style.KateOrange: return ThemeColorsHelper.DEFAULT_ORANGE_THEME_COLORS[color_index];
            case R.style.KateMetal: return ThemeColorsHelper.DEFAULT_METAL_THEME_COLORS[color_index];
            case R.style.KateCoffee: return ThemeColorsHelper.DEFAULT_COFFEE_THEME_COLORS[color_index];
            case R.style.KateIndigo: return ThemeColorsHelper.DEFAULT_INDIGO_THEME_COLORS[color_index];
            case R.style.KateMaterialDark: return ThemeColorsHelper.DEFAULT_MATERIAL_DARK_THEME_COLORS[color_index];
            case R.style.KateTransparent: return ThemeColorsHelper.DEFAULT_TRANSPARENT_THEME_COLORS[color_index];
            // Unknown theme ids fall back to the light palette.
            default: return ThemeColorsHelper.DEFAULT_LIGHT_THEME_COLORS[color_index];

        }
    }

    public static ColorStateList getTabletTabItemTextColor(int theme){
        // ColorStateList uses the first matching state set, so an activated tab gets white and
        // every other state gets out_state.
        int out_state = isLightTheme() ? Color.BLACK : Color.LTGRAY;
        return new ColorStateList(
                new int[][] { new int[]{android.R.attr.state_activated}, new int[]{-android.R.attr.state_activated}, new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_activated, android.R.attr.state_pressed} },
                new int[] {
                        Color.WHITE,
                        out_state,
                        out_state,
                        out_state,
                }
        );
    }

    public static int getTextColorByTheme(Context ctx){
        return isLightTheme() ? ctx.getResources().getColor(R.color.text_color) : ctx.getResources().getColor(R.color.solid_white);
    }

    /**
     * Reads the global BaseActivity.Theme, not a parameter.
     */
    public static boolean isLightTheme(){
        int theme = BaseActivity.Theme;
        return theme == R.style.KateLight || theme == R.style.KateOldLight || theme == R.style.KatePink || theme == R.style.KateOrange || theme == R.style.KateIndigo;
    }

    /**
     * Returns a drawable resource id; themes not listed, such as KateHolo or KateDark, get the
     * generic button.
     */
    public static int getFloatingActionButtonBg(){
        switch (BaseActivity.Theme){
            case R.style.KateMaterialDark:
            case R.style.KateIndigo:
                return R.drawable.ds_floating_action_button_indigo;
            case R.style.KateTransparent:
                return R.drawable.ds_floating_action_button_indigo;
            case R.style.KateOrange:
                return R.drawable.ds_floating_action_button_orange;
            case R.style.KatePink:
                return R.drawable.ds_floating_action_button_pink;
            case R.style.KateOldLight:
                return R.drawable.ds_floating_action_button_old;
            case R.style.KateGreen:
            case R.style.KateLightGreen:
                return R.drawable.ds_floating_action_button_green;
            case R.style.KateCoffee:
                return R.drawable.ds_floating_action_button_coffee;
            default:
                return R.drawable.ds_floating_action_button;
        }
    }

    /**
     * Three themes have fixed colors; material themes take the second editable color of the cached
     * ColorTheme, others default color 0.
     */
    public static int getNotifyBgColor(int theme){
        if (theme==R.style.KateHolo){
            return 0xff3f9fe0;
        }
        if (theme==R.style.KateDark){
            return 0xff43678e;
        }
        if (theme==R.style.KateGreen){
            return 0xff037103;
        }
        return isMaterial(theme) ? ColorTheme.getColorTheme().Colors()[1] : getDefaultColor(theme, 0);
    }

    /**
     * Material themes read editable color 1, others color 0; while that color still equals the
     * default header color of Holo, Dark or Green, a fixed color replaces it, and custom colors
     * pass through unchanged.
     */
    public static int getSeekBarColor(int theme){
        int color_index = 0;
        if (ThemeColorsHelper.isMaterial(theme)){
            color_index = 1;
        }
        int color = ColorTheme.getColorTheme().Colors()[color_index];
        if (theme == R.style.KateHolo && color == DEFAULT_HOLO_THEME_COLORS[0]){
            color = 0xff3f9fe0;
        }
        if (theme == R.style.KateDark && color == DEFAULT_DARK_THEME_COLORS[0]){
            color = 0xff3f9fe0;
        }
        if (theme == R.style.KateGreen && color == DEFAULT_GREEN_THEME_COLORS[0]){
            color = 0xff018201;
        }
        return color;
    }

    /**
     * These three themes have two editable colors and four-entry palettes.
     */
    public static boolean isMaterial(int theme){
        return (theme == R.style.KateIndigo) || (theme == R.style.KateMaterialDark) || theme == R.style.KateTransparent;
    }
}
