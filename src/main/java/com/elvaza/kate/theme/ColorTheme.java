/*
 * Gives a single, lazily built color theme for the process, made from BaseActivity.Theme on the
 * first getColorTheme call and dropped by reset so the next call rebuilds it. It wraps a
 * ThemeColorsHelper holding the editable colors and builds drawables and colors from them:
 * Colors()[0] is always present, Colors()[1] only for material themes. Non-editable shades come
 * from the theme's default palette through ThemeColorsHelper.getDefaultColor.
 */
package com.elvaza.kate.theme;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import com.elvaza.kate.BaseActivity;
import com.elvaza.kate.KApplication;

import su.ynd.kate81.R;

public class ColorTheme {

    private int theme;

    private ThemeColorsHelper colorHelper;
    private static ColorTheme colorTheme;

    public static ColorTheme getColorTheme(){
        if (colorTheme==null){
            // GetTheme runs before the constructor reads BaseActivity.Theme and
            // BaseActivity.theme_id.
            BaseActivity.GetTheme(KApplication.current);
            colorTheme = new ColorTheme(BaseActivity.Theme);
        }
        return colorTheme;
    }

    public static void reset(){
        colorTheme = null;
    }

    ColorTheme(int theme)
    {
        this.theme = theme;
        colorHelper = new ThemeColorsHelper(theme, BaseActivity.theme_id);
    }

    public int[] Colors(){
        return colorHelper.getThemeColors();
    }

    public void setColors(int[] colors){
        colorHelper.setColors(colors);
    }

    public void resetColor() {
        // Restores the default colors in memory only; stored custom colors stay in the settings.
        colorHelper.setDefaultColors(theme);
    }

    /**
     * Builds a new helper, so colors are reloaded from the settings for theme_id and earlier edits
     * held in memory are dropped.
     */
    public void updateTheme(int theme, String theme_id){
        this.theme = theme;
        colorHelper = new ThemeColorsHelper(theme, theme_id);
    }

    public int getHeaderBgColor(){
        return Colors()[0];
    }

    public Drawable getButtonBgDrawable(){
        return DrawableHelper.getButtonBgDrawable(Colors()[0]);
    }

    public Drawable getTabItemBgDrawable(){
        boolean is_material = ThemeColorsHelper.isMaterial(theme);
        // Material themes use both editable colors; other themes use default color 1 and the
        // editable color; only KateTransparent gets the tab height as the last argument, others 0.
        return DrawableHelper.getTabItemBgDrawable(
                is_material ? Colors()[0] : ThemeColorsHelper.getDefaultColor(theme, 1),
                ThemeColorsHelper.getDefaultColor(theme, 2),
                is_material ? Colors()[1] : Colors()[0],
                is_material,
                theme == R.style.KateTransparent ? (int)KApplication.current.getResources().getDimension(R.dimen.tab_height) : 0);
    }

    public Drawable getTabletTabItemBgDrawable(){
        return DrawableHelper.getTabletTabItemBgDrawable(ThemeColorsHelper.getDefaultColor(theme, 1), ThemeColorsHelper.getDefaultColor(theme, 2), Colors()[0]);
    }

    public ColorStateList getTabletTabItemTextColor(){
        return ThemeColorsHelper.getTabletTabItemTextColor(theme);
    }

    public Drawable getHeaderBottomLineDrawable(){
        return DrawableHelper.getHeaderBottomLineDrawable(Colors()[0]);
    }

    public Drawable getFloatingActionButtonBgDrawable(){
        return DrawableHelper.getFloatingActionButtonBgDrawable(
                ThemeColorsHelper.isMaterial(theme) ? Colors()[1] : Colors()[0]
        );
    }

    public Drawable getNotifyBg(boolean like, boolean liked){
        return DrawableHelper.getNotifyBg(
                getNotifyBgColor(like),
                liked);
    }

    /**
     * true picks the editable accent (index 1 for material themes, index 0 otherwise); false picks
     * the fixed per-theme notification color.
     */
    private int getNotifyBgColor(boolean liked){
        if (liked)
            return ThemeColorsHelper.isMaterial(theme) ? Colors()[1] : Colors()[0];
        return ThemeColorsHelper.getNotifyBgColor(theme);
    }

    public int getLikeColor(){
        // The editable color is used only when BaseActivity.IsCustomTheme is set.
        return getNotifyBgColor(BaseActivity.IsCustomTheme);
    }
}
