package com.elvaza.kate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.ynd.kate81.R;

/**
 * Caps how many times a day the friends and the photos of profiles are opened, so that browsing
 * stays under the server's flood control. Each constant is the daily number of its kind.
 */
public class AccessRestriction {
    public static final int ACCESS_NUM_FOR_FRIEND = 500;
    public static final int ACCESS_NUM_FOR_PHOTO = 1000;

    /**
     * Counts one opening of the kind; past its number for today it shows why and returns false.
     */
    public static boolean isAllow(Activity activity, int access_num) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long day = System.currentTimeMillis() / (24 * 60 * 60 * 1000L);
        String key = "access_" + access_num;
        int count = prefs.getLong(key + "_day", 0) == day ? prefs.getInt(key, 0) : 0;
        if (count >= access_num) {
            BaseActivity.displayToast(activity.getText(R.string.access_limit), activity);
            return false;
        }
        prefs.edit().putLong(key + "_day", day).putInt(key, count + 1).apply();
        return true;
    }
}
