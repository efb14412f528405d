/*
 * Reads the notifications, photos and groups counters, each 0 when absent.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class Counters {
    public long notifications, photos, groups;

    public static Counters parse(JSONObject o) {
        Counters c = new Counters();
        c.notifications = o.optLong("notifications");
        c.photos = o.optLong("photos");
        c.groups = o.optLong("groups");
        return c;
    }
}
