/*
 * Maps a conversation peer id to a background file name in a private preferences file, keyed by a
 * fixed prefix plus the id. put stores the name, take reads it back and clear deletes it.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvaza.kate.KApplication;

public abstract class MessageThreadBgHelper {

    public static void put(long peerId, String filename) {
        SharedPreferences pref = KApplication.current.getSharedPreferences("chat_background_pref", Context.MODE_PRIVATE);
        String key = "key_chat_background_" + String.valueOf(peerId);
        pref.edit().putString(key, filename).apply();
    }

    public static String take(long peerId) {
        SharedPreferences pref = KApplication.current.getSharedPreferences("chat_background_pref", Context.MODE_PRIVATE);
        String peer = String.valueOf(peerId);
        String key = "key_chat_background_" + peer;
        // Returns null when no background was stored for the peer, for example take(42) before any
        // put(42, ...).
        if (pref.contains(key)) {
            return pref.getString(key, null);
        } else {
            return null;
        }
    }

    public static void clear(long peerId) {
        SharedPreferences pref = KApplication.current.getSharedPreferences("chat_background_pref", Context.MODE_PRIVATE);
        String peer = String.valueOf(peerId);
        String key = "key_chat_background_" + peer;
        // Skips the edit entirely when nothing is stored for the peer.
        if (pref.contains(key)) {
            pref.edit().remove(key).apply();
        }
    }
}
