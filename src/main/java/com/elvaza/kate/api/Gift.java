/*
 * Reads a gift's id and its thumb_256 image URL, which is "" when absent.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Gift implements Serializable {
    public long id;
    public String thumb_256;

    public static Gift parse(JSONObject o) {
        Gift g = new Gift();
        g.id = o.optLong("id");
        g.thumb_256 = o.optString("thumb_256");
        return g;
    }
}
