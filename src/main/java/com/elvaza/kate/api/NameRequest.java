/*
 * Reads a name change request; id stays null when absent, and the text fields default to empty
 * strings through optString.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class NameRequest {
    public Long id;
    public String status, first_name, last_name;

    public static NameRequest parse(JSONObject o) {
        NameRequest r = new NameRequest();
        r.id = Json.lng(o, "id");
        r.status = o.optString("status");
        r.first_name = o.optString("first_name");
        r.last_name = o.optString("last_name");
        return r;
    }
}
