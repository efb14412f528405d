/*
 * Keeps a silent-mode end time, in epoch milliseconds, in the default shared preferences under
 * "key_silent_mode"; 0 means never set, and the mode counts as on only while that time lies in the
 * future.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvaza.kate.KApplication;

import su.ynd.kate81.R;

public abstract class SilentMode {
    public static long getSilentValue() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sharedPreferences.getLong("key_silent_mode", 0);
    }

    public static void saveSilentValue(long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sharedPreferences.edit().putLong("key_silent_mode", value).apply();
    }

    public static boolean isEnabled() {
        final long silentTime = getSilentValue();
        // A stored time in the past reads as disabled without being cleared.
        return silentTime == 0 ? false : silentTime > System.currentTimeMillis();
    }

    public static String getSilentSummary() {
        // Remaining whole seconds; e.g. 3,700 s left gives 61 minutes, so 1 hour and 1 minute, and
        // the padded splitter makes the text end in "1:01". With nothing left the generic summary
        // string is returned.
        long leftTime = (getSilentValue() - System.currentTimeMillis()) / 1000;
        if (leftTime > 0) {
            long minutes = leftTime / 60;
            long hours = minutes / 60;
            minutes = minutes % 60;
            String splitter = ":";
            if (minutes < 10) {
                splitter += "0";
            }
            return KApplication.current.getText(R.string.str_silent_mode_end_summary) + " " + hours + splitter + minutes;
        } else {
            return (String) KApplication.current.getText(R.string.str_silent_mode_on_summary);
        }
    }
}
