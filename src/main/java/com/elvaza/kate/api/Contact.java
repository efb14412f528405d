/*
 * Reads a community contact; user_id and the three text fields are null when absent rather than 0
 * or "".
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Contact implements Serializable {
    public Long user_id;
    public String desc, phone, email;

    public static Contact parse(JSONObject o) {
        Contact c = new Contact();
        c.user_id = Json.lng(o, "user_id");
        c.desc = o.optString("desc", null);
        c.phone = o.optString("phone", null);
        c.email = o.optString("email", null);
        return c;
    }
}
