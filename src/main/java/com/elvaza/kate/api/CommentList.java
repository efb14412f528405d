/*
 * Reads one page of comments. count is taken as sent and is not tied to how many items were
 * parsed, and non-object items are skipped.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentList {
    public int count;
    public ArrayList<Comment> comments = new ArrayList<>();

    public static CommentList parse(JSONObject o) throws JSONException {
        CommentList l = new CommentList();
        l.count = o.optInt("count");
        l.comments = Json.list(o.optJSONArray("items"), Comment::parse);
        return l;
    }
}
