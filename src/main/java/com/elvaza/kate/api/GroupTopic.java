/*
 * Reads a discussion topic's id, title, creation and last-update times and authors, its closed and
 * fixed flags and its comment count; each field is 0 or "" when absent.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

/** gid is set by the app. */
public class GroupTopic implements java.io.Serializable {
    public long tid, gid, created, created_by, updated, updated_by;
    public String title;
    public int is_closed, is_fixed, comments;

    public static GroupTopic parse(JSONObject o) {
        GroupTopic t = new GroupTopic();
        t.tid = o.optLong("id");
        t.title = o.optString("title");
        t.created = o.optLong("created");
        t.created_by = o.optLong("created_by");
        t.updated = o.optLong("updated");
        t.updated_by = o.optLong("updated_by");
        // is_closed and is_fixed are kept as the ints sent rather than turned into booleans.
        t.is_closed = o.optInt("is_closed");
        t.is_fixed = o.optInt("is_fixed");
        t.comments = o.optInt("comments");
        return t;
    }
}
