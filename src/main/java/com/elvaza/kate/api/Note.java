/*
 * Copies a note's id, owner, date, comment count, title and text from JSON; missing numbers become
 * 0 and missing text becomes empty.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Note implements Serializable {
    public long nid, owner_id, date, ncom;
    public String title, text;

    public static Note parse(JSONObject o) {
        Note n = new Note();
        n.nid = o.optLong("id");
        n.owner_id = o.optLong("owner_id");
        n.date = o.optLong("date");
        n.ncom = o.optLong("comments");
        n.title = o.optString("title");
        n.text = o.optString("text");
        return n;
    }
}
