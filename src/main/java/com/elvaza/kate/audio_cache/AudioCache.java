/*
 * Resolves the folder for one kind of saved file. A path stored in the default shared preferences
 * wins; otherwise the app-specific folder with the default name is used.
 */
package com.elvaza.kate.audio_cache;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elvaza.kate.KApplication;

import java.io.File;

/**
 * The folder for saved tracks: the one set in Settings, else the app's external "audio_cache".
 */
public class AudioCache {
    public static final String PATH_PREF_NAME = "audio_cache_dir";

    public static File getCacheDir() {
        return getDir(PATH_PREF_NAME, "audio_cache");
    }

    public static File getDir(String pref_name, String default_name) {
        String path = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString(pref_name, null);
        // An absent or empty preference falls through to the default. A set path is used as it
        // stands, without checking that it exists.
        if (!TextUtils.isEmpty(path))
            return new File(path);
        File dir = KApplication.current.getExternalFilesDir(default_name);
        // getExternalFilesDir returns null when shared storage is unavailable, so a subfolder with
        // the same name in internal storage is used then.
        return dir != null ? dir : new File(KApplication.current.getFilesDir(), default_name);
    }
}
