/*
 * Keeps one temporary message string per user id in a private preferences file named
 * "temp_messages_pref", under "key_temp_message_" plus the id, e.g. "key_temp_message_42" for user
 * 42.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;

import com.elvaza.kate.KApplication;

public abstract class TempMessages {
    public static void put(long userId, String message) {
        SharedPreferences sharedPreferences = KApplication.current.getSharedPreferences("temp_messages_pref", 0);
        // Overwrites any earlier value for that user; a null message removes the key, as
        // SharedPreferences.Editor.putString does for null.
        sharedPreferences.edit().putString("key_temp_message_" + String.valueOf(userId), message).apply();
    }

    /**
     * Reads without removing, so the value stays until clear is called; returns null when no entry
     * exists.
     */
    public static String take(long userId) {
        SharedPreferences sharedPreferences = KApplication.current.getSharedPreferences("temp_messages_pref", 0);
        String userIdString = String.valueOf(userId);
        String message = null;
        if(sharedPreferences.contains("key_temp_message_" + userIdString)) {
            message = sharedPreferences.getString("key_temp_message_" + userIdString, null);
        }
        return message;
    }

    public static void clear(long userId) {
        SharedPreferences sharedPreferences = KApplication.current.getSharedPreferences("temp_messages_pref", 0);
        String userIdString = String.valueOf(userId);
        // The contains check skips an edit when there is nothing to remove.
        if(sharedPreferences.contains("key_temp_message_" + userIdString)) {
            sharedPreferences.edit().remove("key_temp_message_" + userIdString).apply();
        }
    }
}
