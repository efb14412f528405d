/*
 * Converts a privacy setting into a list of strings: the category or on/off flag first, then the
 * allowed and excluded users and lists through add.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * value in text form: the category ("all", "friends"...), "true"/"false" for a binary setting,
 * then user ids and "list"+id, excluded ones prefixed by "-".
 */
public class PrivacyItem implements Serializable {
    public String key, section, title;
    public ArrayList<String> value = new ArrayList<>();

    public static PrivacyItem parse(JSONObject o) {
        PrivacyItem p = new PrivacyItem();
        p.key = o.optString("key");
        p.section = o.optString("section");
        p.title = o.optString("title");
        JSONObject v = o.optJSONObject("value");
        // A non-object value, e.g. a bare boolean, is stored as its text form and is the only
        // entry.
        if (v == null)
            p.value.add(o.optString("value"));
        else {
            if (v.has("category"))
                p.value.add(v.optString("category"));
            if (v.has("is_enabled"))
                p.value.add(String.valueOf(Json.is(v, "is_enabled")));
            add(p.value, v.optJSONObject("owners"), "");
            add(p.value, v.optJSONObject("lists"), "list");
        }
        return p;
    }

    private static void add(ArrayList<String> value, JSONObject o, String prefix) {
        // A missing owners or lists object leaves both arrays null, so nothing is added.
        JSONArray allowed = o != null ? o.optJSONArray("allowed") : null, excluded = o != null ? o.optJSONArray("excluded") : null;
        for (int i = 0; allowed != null && i < allowed.length(); ++i)
            value.add(prefix + allowed.optLong(i));
        // Example: owners {allowed [5], excluded [7]} and then lists {allowed [2]} give "5", "-7"
        // and "list2" in that order.
        for (int i = 0; excluded != null && i < excluded.length(); ++i)
            value.add("-" + prefix + excluded.optLong(i));
    }
}
