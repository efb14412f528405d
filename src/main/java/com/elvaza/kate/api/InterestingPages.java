/*
 * Reads the ids of followed users and followed groups.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONObject;

/** users.getSubscriptions: {users{items}, groups{items}} of ids. */
public class InterestingPages {
    public ArrayList users;
    public ArrayList<Long> groups;

    public static InterestingPages parse(JSONObject o) {
        InterestingPages p = new InterestingPages();
        JSONObject users = o.optJSONObject("users"), groups = o.optJSONObject("groups");
        // A missing wrapper or items array gives an empty list, and each entry is read with
        // optLong, so an entry that is not a number becomes 0.
        p.users = Json.longs(users != null ? users.optJSONArray("items") : null);
        p.groups = Json.longs(groups != null ? groups.optJSONArray("items") : null);
        return p;
    }
}
