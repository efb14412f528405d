/*
 * Wraps a wall reply: its items array is handed to Json.list together with WallMessage::parse,
 * which gives the list of posts.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WallResponse {
    public ArrayList<WallMessage> items;

    public static WallResponse parse(JSONObject o) throws JSONException {
        WallResponse r = new WallResponse();
        r.items = Json.list(o.optJSONArray("items"), WallMessage::parse);
        return r;
    }
}
