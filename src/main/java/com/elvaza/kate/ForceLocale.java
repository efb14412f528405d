/*
 * Reads the key_language preference. When it is set, that language becomes the process-wide
 * default Locale and is written into this context's resource configuration, so later string
 * lookups on those Resources use it.
 */
package com.elvaza.kate;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the language chosen in key_language (a language code; empty keeps the system one).
 */
public abstract class ForceLocale {
    public static void changeLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("key_language", "");
        // An empty or missing preference leaves both the default locale and the resources
        // unchanged.
        if (TextUtils.isEmpty(language))
            return;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // Only the Resources of the given context are updated, so views inflated earlier keep
        // their old text.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
