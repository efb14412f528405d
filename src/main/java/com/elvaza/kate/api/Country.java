/*
 * Reads a country's numeric id and stores its title as name.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class Country {
    public int cid;
    public String name;

    public static Country parse(JSONObject o) {
        Country c = new Country();
        c.cid = o.optInt("id");
        c.name = o.optString("title");
        return c;
    }
}
