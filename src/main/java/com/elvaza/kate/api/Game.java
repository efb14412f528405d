/*
 * Reads a game's title, genre, icon, platform id, member count and the ids of friends who play it.
 */
package com.elvaza.kate.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game {
    public String title, genre, icon_200, platform_id;
    public int members_count;
    public long[] friends;

    public static Game parse(JSONObject o) {
        Game g = new Game();
        g.title = o.optString("title");
        g.genre = o.optString("genre");
        g.icon_200 = o.optString("icon_278", null);
        g.platform_id = o.optString("platform_id");
        g.members_count = o.optInt("members_count");
        JSONArray friends = o.optJSONArray("friends");
        // Without a friends array the result is an empty array rather than null, and the loop does
        // nothing.
        g.friends = new long[friends != null ? friends.length() : 0];
        for (int i = 0; i < g.friends.length; ++i)
            g.friends[i] = friends.optLong(i);
        return g;
    }
}
