/*
 * Parses the result of saving profile info: the changed value, plus a NameRequest only when
 * name_request is an object.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class SaveProdfileInfoResult {
    public long changed;
    public NameRequest nameRequest;

    public static SaveProdfileInfoResult parse(JSONObject o) {
        SaveProdfileInfoResult r = new SaveProdfileInfoResult();
        r.changed = o.optLong("changed");
        if (o.optJSONObject("name_request") != null)
            r.nameRequest = NameRequest.parse(o.optJSONObject("name_request"));
        return r;
    }
}
