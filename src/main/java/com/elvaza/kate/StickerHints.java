/*
 * Keeps a map per account id from lowercased keyword to sticker ids. A background request fills
 * the map when initIfRequired finds hints enabled and no map stored for that account. get then
 * answers lookups from memory, and parse converts the server response into the map that replaces
 * the account's entry.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.elvaza.kate.session.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sticker suggestions while typing: the server's keyword dictionary, per account, from words to
 * the ids of the account's own stickers. It is held in memory and loaded once per account.
 */
public abstract class StickerHints {
    /**
     * A ConcurrentHashMap is used because the request callback writes entries while get reads
     * them, possibly on different threads.
     */
    private static final ConcurrentHashMap<Long, HashMap<String, int[]>> hints = new ConcurrentHashMap<>();

    public static void initIfRequired(long uid, Activity activity) {
        // Nothing is requested when hints are switched off or a map is already stored; turning the
        // setting off later leaves stored maps in place.
        if (getShowStickerHints() && !hints.containsKey(uid))
            refreshInThread(uid, activity);
    }

    public static void refreshInThread(final long uid, final Activity activity) {
        new Thread(() -> KApplication.session.getStickersKeywords(new Callback(activity) {
            @Override
            public void ready(Object result) {
                hints.put(uid, parse((JSONObject) result));
            }
        }, activity)).start();
    }

    /** Ids for the whole typed text, or null when it is no keyword. */
    public static int[] get(String word, long uid) {
        HashMap<String, int[]> words = hints.get(uid);
        // Lookup is exact, so a word matches only if it is already lowercase, since parse
        // lowercased every key.
        return words == null ? null : words.get(word);
    }

    public static boolean getShowStickerHints() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("show_sticker_hints", true);
    }

    public static void setShowStickerHints(boolean show) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("show_sticker_hints", show).apply();
    }

    /** {dictionary: [{words: [...], user_stickers: [sticker or id, ...]}, ...]} */
    private static HashMap<String, int[]> parse(JSONObject response) {
        HashMap<String, int[]> words = new HashMap<>();
        // A null response or a missing dictionary yields an empty map, which still counts as
        // loaded for initIfRequired.
        JSONArray dictionary = response == null ? null : response.optJSONArray("dictionary");
        for (int i = 0; dictionary != null && i < dictionary.length(); ++i) {
            JSONObject item = dictionary.optJSONObject(i);
            JSONArray w = item.optJSONArray("words");
            JSONArray s = item.optJSONArray("user_stickers");
            // Entries lacking words, or having no stickers, add nothing.
            if (w == null || s == null || s.length() == 0)
                continue;
            int[] ids = new int[s.length()];
            for (int j = 0; j < ids.length; ++j) {
                JSONObject sticker = s.optJSONObject(j);
                // Each element may be an object holding sticker_id or a bare number; for example,
                // [{"sticker_id":5}, 7] gives {5, 7}, and optInt yields 0 for anything else.
                ids[j] = sticker != null ? sticker.optInt("sticker_id") : s.optInt(j);
            }
            for (int j = 0; j < w.length(); ++j)
                words.put(w.optString(j).toLowerCase(), ids);
        }
        return words;
    }
}
