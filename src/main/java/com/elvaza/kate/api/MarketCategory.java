/*
 * Reads a market category's numeric id and name, which are 0 and "" when absent.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class MarketCategory {
    public long id;
    public String name;

    public static MarketCategory parse(JSONObject o) {
        MarketCategory c = new MarketCategory();
        c.id = o.optLong("id");
        c.name = o.optString("name");
        return c;
    }
}
