/*
 * Reads a location's type and its coordinates, kept as text.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Geo implements Serializable {
    public String type, lat, lon;

    /** coordinates is {latitude, longitude} or the text "lat lon". */
    public static Geo parse(JSONObject o) {
        Geo g = new Geo();
        g.type = o.optString("type");
        JSONObject c = o.optJSONObject("coordinates");
        if (c != null) {
            g.lat = c.optString("latitude");
            g.lon = c.optString("longitude");
        } else {
            // Text coordinates are split on a space, so "55.7 37.6" gives lat "55.7" and lon
            // "37.6"; with no second part lon is "", and an absent value gives "" for both.
            String[] c2 = o.optString("coordinates").split(" ");
            g.lat = c2[0];
            g.lon = c2.length > 1 ? c2[1] : "";
        }
        return g;
    }
}
