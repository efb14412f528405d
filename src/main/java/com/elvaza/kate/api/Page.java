/*
 * Reads a page's id, owning group id and title; absent fields give 0 or an empty title.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Page implements Serializable {
    public long id, group_id;
    public String title;

    public static Page parse(JSONObject o) {
        Page p = new Page();
        p.id = o.optLong("id");
        p.group_id = o.optLong("group_id");
        p.title = o.optString("title");
        return p;
    }
}
