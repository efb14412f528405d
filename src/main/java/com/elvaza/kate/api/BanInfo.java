/*
 * Reads one ban's admin, end time, reason code, comment and whether the comment is shown.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class BanInfo implements Serializable {
    public long admin_id, end_date;
    public int reason;
    public String comment;
    public boolean comment_visible;

    public static BanInfo parse(JSONObject o) {
        BanInfo b = new BanInfo();
        b.admin_id = o.optLong("admin_id");
        b.end_date = o.optLong("end_date");
        b.reason = o.optInt("reason");
        // comment is null when absent; comment_visible is true for true or 1 and false otherwise,
        // including when absent.
        b.comment = o.optString("comment", null);
        b.comment_visible = Json.is(o, "comment_visible");
        return b;
    }
}
