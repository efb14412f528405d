/*
 * Stores custom theme colors in the default SharedPreferences as one string of decimal ints joined
 * by ";", under "key_theme_colors_" plus a theme id. Reads may take an explicit theme id or use
 * the id in "key_theme" (default "0"), while saving and resetting always use "key_theme". An empty
 * or missing string means the theme has no custom colors.
 */
package com.elvaza.kate.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class ThemeSettingsHelper {

    private static String loadThemeColors(Context ctx, String theme_id)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing key gives "", which getThemeColors turns into null.
        return settings.getString("key_theme_colors_" + theme_id, "");
    }

    private static void saveThemeColors(Context ctx, String color_string)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The key comes from the currently selected theme, not from a caller's id.
        String theme_id = settings.getString("key_theme", "0");
        settings.edit().putString("key_theme_colors_" + theme_id, color_string).apply();
    }

    public static boolean getIsCustomTheme(Context ctx){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String theme_id = settings.getString("key_theme", "0");
        String colors = settings.getString("key_theme_colors_" + theme_id, "");
        // Any non-empty stored string counts as custom, without checking that it parses.
        if (colors!=null && colors.length()>0){
            return true;
        }
        return false;
    }

    public static boolean getIsCustomTheme(String theme_id, Context ctx){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String colors = settings.getString("key_theme_colors_" + theme_id, "");
        if (colors!=null && colors.length()>0){
            return true;
        }
        return false;
    }

    public static void resetCustomTheme(Context ctx){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String theme_id = settings.getString("key_theme", "0");
        // Removing the key makes later reads return null, so defaults apply again.
        settings.edit().remove("key_theme_colors_" + theme_id).apply();
    }

    public static int[] getThemeColors(Context ctx, String theme_id){
        String s = loadThemeColors(ctx, theme_id);
        if (s!=null && s.length()>0){
            // "10;20" becomes {10, 20}; a non-numeric piece makes parseInt throw
            // NumberFormatException, which is not caught here.
            String[] s_e = s.split(";");
            if (s_e!=null && s_e.length>0){
                int[] res = new int[s_e.length];
                int i = -1;
                for (String e: s_e){
                    i++;
                    Integer c = Integer.parseInt(e);
                    if (c!=null){
                        res[i] = c;
                    }
                }
                return res;
            }
        }
        return null;
    }

    public static void setThemeColors(Context ctx, int[] colors){
        String str = "";
        if (colors!=null && colors.length>0){
            // String.valueOf writes signed ints, so colors with the top alpha bit set are stored
            // as negative numbers, which parseInt reads back unchanged; a null or empty array
            // saves "", read later as no custom colors.
            for (int e: colors){
                if (str.length()>0){
                    str += ";";
                }
                str +=  String.valueOf(e);
            }
        }
        ThemeSettingsHelper.saveThemeColors(ctx, str);
    }
}
