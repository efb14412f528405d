/*
 * Keeps an offset in seconds between server and device clocks, rounded to whole hours, and
 * converts timestamps with it. The offset and an on/off flag load from default shared preferences
 * when the class initializes, so KApplication.current must be set before first use.
 * gotTimeFromServer recomputes and persists the offset; setEnabled persists the flag.
 */
package com.elvaza.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;

public abstract class TimeFix {
    private static long fix = restoreFix();
    private static boolean enabled = getEnabled();

    public static void gotTimeFromServer(long seconds_server_time) {
        try {
            long seconds_local_time = System.currentTimeMillis() / 1000;
            Log.i("Kate.TimeFix", "server_seconds=" + seconds_server_time);
            Log.i("Kate.TimeFix", "local_seconds=" + seconds_local_time);
            fix = seconds_server_time - seconds_local_time;
            // round the offset to whole hours
            fix = (long) Math.round(fix / 3600.0);
            // E.g. a difference of 10,790 s rounds to 3 hours, 10,800 s; anything above 10 hours
            // (36,000 s) is replaced by 0.
            fix *= 3600;
            if(fix > 36000) {
                fix = 0;
            }
            Log.i("Kate.TimeFix", "fix=" + fix);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            fix = 0l;
        }
        // Also runs after a failure, persisting the 0 set in the catch.
        saveFix(fix);
    }

    /**
     * Subtracts the offset, so with fix 10,800 a timestamp of 20,000 becomes 9,200; unfix adds it
     * back, and when disabled both return the input unchanged.
     */
    public static long fix(long timeStamp) {
        if(!enabled) {
            return timeStamp;
        }
        return timeStamp - fix;
    }

    public static long unfix(long timeStamp) {
        if(!enabled) {
            return timeStamp;
        }
        return timeStamp + fix;
    }

    public static long get() {
        return fix;
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("timefix_enabled", isEnabled).apply();
    }

    private static boolean getEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("timefix_enabled", true);
    }

    public static void saveFix(long value) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putLong("timefix", value).apply();
    }

    private static long restoreFix() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getLong("timefix", 0);
    }
}
