/*
 * Turns one album JSON object from the server into an Album. Missing numbers read as 0, missing
 * title and description as empty strings and a missing thumbnail as null; each privacy field stays
 * null unless its object is present.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Album implements Serializable {
    public long aid, owner_id;
    public int size;
    public String title, description, thumb_src;
    public Privacy privacy, comment_privacy;

    public static Album parse(JSONObject o) {
        Album a = new Album();
        // The server's "id" becomes aid.
        a.aid = o.optLong("id");
        a.owner_id = o.optLong("owner_id");
        a.size = o.optInt("size");
        a.title = o.optString("title");
        a.description = o.optString("description");
        // The null default keeps a missing thumbnail null instead of an empty string.
        a.thumb_src = o.optString("thumb_src", null);
        if (o.optJSONObject("privacy_view") != null)
            a.privacy = Privacy.parse(o.optJSONObject("privacy_view"));
        if (o.optJSONObject("privacy_comment") != null)
            a.comment_privacy = Privacy.parse(o.optJSONObject("privacy_comment"));
        return a;
    }
}
