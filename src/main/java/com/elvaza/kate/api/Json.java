package com.elvaza.kate.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Readers shared by the models' parse methods. Absent members give null (boxed) or an empty list.
 */
class Json {
    interface Parser<T> {
        T parse(JSONObject o) throws JSONException;
    }

    static <T> ArrayList<T> list(JSONArray a, Parser<T> parser) throws JSONException {
        ArrayList<T> res = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); ++i)
            if (a.optJSONObject(i) != null)
                res.add(parser.parse(a.getJSONObject(i)));
        return res;
    }

    static ArrayList<Long> longs(JSONArray a) {
        ArrayList<Long> res = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); ++i)
            res.add(a.optLong(i));
        return res;
    }

    static Integer integer(JSONObject o, String name) {
        return o == null || o.isNull(name) ? null : o.optInt(name);
    }

    static Long lng(JSONObject o, String name) {
        return o == null || o.isNull(name) ? null : o.optLong(name);
    }

    /** Accepts true/false as well as 1/0. */
    static Boolean bool(JSONObject o, String name) {
        if (o == null || o.isNull(name))
            return null;
        Object v = o.opt(name);
        return v instanceof Boolean ? (Boolean) v : o.optInt(name) == 1;
    }

    static boolean is(JSONObject o, String name) {
        return Boolean.TRUE.equals(bool(o, name));
    }

    /** The "count" of a member such as likes or comments; 0 when absent. */
    static int count(JSONObject o, String name) {
        JSONObject c = o.optJSONObject(name);
        return c == null ? 0 : c.optInt("count");
    }

    /** Ad pixels: [{type, url}] as {type, url} pairs. */
    static List<String[]> stats(JSONArray a) {
        if (a == null)
            return null;
        List<String[]> res = new ArrayList<>();
        for (int i = 0; i < a.length(); ++i) {
            JSONObject s = a.optJSONObject(i);
            if (s != null)
                res.add(new String[]{s.optString("type"), s.optString("url")});
        }
        return res;
    }
}
