/*
 * Holds an id and name pair, both read as text, so numeric ids become strings.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class StrPair {
    public String id, name;

    public static StrPair parse(JSONObject o) {
        StrPair p = new StrPair();
        p.id = o.optString("id");
        p.name = o.optString("name");
        return p;
    }
}
