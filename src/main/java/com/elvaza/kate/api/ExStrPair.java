/*
 * Reads a category's id and name, and its subcategories as StrPair items; sublist is empty rather
 * than null when subtypes_list is absent.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** A category with its subtypes_list. */
public class ExStrPair {
    public String id, name;
    public ArrayList<StrPair> sublist;

    public static ExStrPair parse(JSONObject o) throws JSONException {
        ExStrPair p = new ExStrPair();
        p.id = o.optString("id");
        p.name = o.optString("name");
        p.sublist = Json.list(o.optJSONArray("subtypes_list"), StrPair::parse);
        return p;
    }
}
