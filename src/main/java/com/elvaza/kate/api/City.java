/*
 * Reads a city's numeric id and stores its title as name.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class City {
    public int cid;
    public String name;

    public static City parse(JSONObject o) {
        City c = new City();
        c.cid = o.optInt("id");
        c.name = o.optString("title");
        return c;
    }
}
