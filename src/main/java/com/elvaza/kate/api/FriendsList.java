/*
 * Reads a friend list's numeric id and name, which are 0 and "" when absent.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class FriendsList {
    public long lid;
    public String name;

    public static FriendsList parse(JSONObject o) {
        FriendsList l = new FriendsList();
        l.lid = o.optLong("id");
        l.name = o.optString("name");
        return l;
    }
}
