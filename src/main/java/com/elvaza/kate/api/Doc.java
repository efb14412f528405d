package com.elvaza.kate.api;

import org.json.JSONObject;

/** An uploaded file as docs.save returns it: {type, <type>: {id, owner_id}}. */
public class Doc {
    public long did, owner_id;

    public static Doc parse(JSONObject o) {
        JSONObject x = o.optJSONObject(o.optString("type"));
        Doc d = new Doc();
        d.did = (x != null ? x : o).optLong("id");
        d.owner_id = (x != null ? x : o).optLong("owner_id");
        return d;
    }
}
