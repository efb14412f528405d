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

    /** As the Api joins a list of them into one parameter: owner_id_id. */
    @Override
    public String toString() {
        return owner_id + "_" + id;
    }
}
