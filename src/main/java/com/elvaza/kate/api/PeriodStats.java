/*
 * Parses one day of statistics: views and visitor counts come from the visitors block, and Item
 * breaks visitors down by sex and age.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** One day of stats.get: day is period_from, the rest is its visitors block. */
public class PeriodStats {
    public long day;
    public int views, visitors;
    public ArrayList<Item> sex, age;

    public static class Item {
        public String value;
        public int visitors;

        static Item parse(JSONObject o) {
            Item i = new Item();
            i.value = o.optString("value");
            // Each breakdown entry's count is stored as its visitors.
            i.visitors = o.optInt("count");
            return i;
        }
    }

    public static PeriodStats parse(JSONObject o) throws JSONException {
        PeriodStats s = new PeriodStats();
        s.day = o.optLong("period_from");
        JSONObject v = o.optJSONObject("visitors");
        // Without a visitors block, views and visitors stay 0, and sex and age stay null.
        if (v != null) {
            s.views = v.optInt("views");
            s.visitors = v.optInt("visitors");
            s.sex = Json.list(v.optJSONArray("sex"), Item::parse);
            s.age = Json.list(v.optJSONArray("age"), Item::parse);
        }
        return s;
    }
}
