/*
 * Reads a chat's admin, cover photo and the kicked and left markers.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class Chat {
    public long admin_id;
    public Long kicked, left;
    public String photo_100;

    public static Chat parse(JSONObject o) {
        Chat c = new Chat();
        c.admin_id = o.optLong("admin_id");
        // kicked and left are null when absent or JSON null, so absence stays distinct from 0.
        c.kicked = Json.lng(o, "kicked");
        c.left = Json.lng(o, "left");
        c.photo_100 = o.optString("photo_100", null);
        return c;
    }
}
