package com.elvaza.kate.api;

import org.json.JSONObject;

public class IdsPair implements java.io.Serializable {
    public long id, owner_id;

    public static IdsPair parse(JSONObject o) {
        IdsPair p = new IdsPair();
        p.id = o.optLong("id");
        p.owner_id = o.optLong("owner_id");
        return p;
    }
}
