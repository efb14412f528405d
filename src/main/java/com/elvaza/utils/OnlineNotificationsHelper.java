/*
 * Stores the users with online notifications enabled as one preference string, with each id
 * wrapped as ";id;". Membership is a substring test and removal is a string replace.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.ynd.kate81.R;

public abstract class OnlineNotificationsHelper {

    public static boolean isEnabledUser(Context c, Long uid) {
        if (uid == null) {
            return false;
        }
        String selected = loadEnabledUsers(c);
        // The semicolons stop id 12 from matching inside ";123;". A null uid counts as disabled.
        return selected.contains(getUserIdString(uid));
    }

    public static void setEnabledUser(Context c, long uid, boolean enabled) {
        String selected = loadEnabledUsers(c);
        String userString = getUserIdString(uid);
        if (enabled) {
            // Enabling appends, so "" becomes ";5;" and then ";5;;7;". Disabling 5 replaces every
            // ";5;" and leaves ";7;". Enabling an id that is already present appends a second
            // copy, and replace removes all copies.
            selected += userString;
        } else {
            selected = selected.replace(userString, "");
        }
        saveEnabledUsers(c, selected);
    }

    private static String loadEnabledUsers(Context c) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        String key = c.getString(R.string.key_online_notifications);
        return pref.getString(key, "");
    }

    private static void saveEnabledUsers(Context c, String enabled) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        pref.edit()
                .putString(c.getString(R.string.key_online_notifications), enabled)
                .apply();
    }

    private static String getUserIdString(long uid) {
        return ";" + String.valueOf(uid) + ";";
    }
}
