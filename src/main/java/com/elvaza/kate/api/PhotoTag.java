/*
 * Reads a photo tag's id, tagged user, placer, name and tag box corners (x, y) and (x2, y2).
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

/** owner_id and pid are the photo's, set by the app. */
public class PhotoTag {
    public long tag_id, uid, placer_id, owner_id, pid;
    public String tagged_name;
    public double x, y, x2, y2;

    public static PhotoTag parse(JSONObject o) {
        PhotoTag t = new PhotoTag();
        t.tag_id = o.optLong("id");
        t.uid = o.optLong("user_id");
        t.placer_id = o.optLong("placer_id");
        t.tagged_name = o.optString("tagged_name");
        // optDouble gives NaN for a missing coordinate, not 0.
        t.x = o.optDouble("x");
        t.y = o.optDouble("y");
        t.x2 = o.optDouble("x2");
        t.y2 = o.optDouble("y2");
        return t;
    }
}
