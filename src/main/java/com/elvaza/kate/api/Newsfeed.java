/*
 * Parses a newsfeed page: items, profiles and groups through their own parsers, the cursor for the
 * next page, and the total count.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** new_from is next_from; new_items_count, the posts newer than those stored, is counted by the reader. */
public class Newsfeed {
    public ArrayList<NewsItem> items;
    public ArrayList<User> profiles;
    public ArrayList<Group> groups;
    public String new_from;
    public int new_items_count, total_count;

    public static Newsfeed parse(JSONObject o) throws JSONException {
        Newsfeed n = new Newsfeed();
        n.items = Json.list(o.optJSONArray("items"), NewsItem::parse);
        n.profiles = Json.list(o.optJSONArray("profiles"), User::parse);
        n.groups = Json.list(o.optJSONArray("groups"), Group::parse);
        n.new_from = o.optString("next_from", null);
        // total_count prefers total_count, then count, then 0 when neither is present.
        n.total_count = o.optInt("total_count", o.optInt("count"));
        return n;
    }
}
