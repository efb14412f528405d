package com.elvaza.kate.api;

import org.json.JSONObject;

public class Counters {
    public long notifications;

    public static Counters parse(JSONObject o) {
        Counters c = new Counters();
        c.notifications = o.optLong("notifications");
        return c;
    }
}
