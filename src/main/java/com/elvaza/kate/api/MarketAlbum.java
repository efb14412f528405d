/*
 * Reads a market album's id, title and optional cover photo; photo stays null when the photo key
 * is missing or is not an object.
 */
package com.elvaza.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketAlbum {
    public long id;
    public String title;
    public Photo photo;

    public static MarketAlbum parse(JSONObject o) throws JSONException {
        MarketAlbum a = new MarketAlbum();
        a.id = o.optLong("id");
        a.title = o.optString("title");
        if (o.optJSONObject("photo") != null)
            a.photo = Photo.parse(o.getJSONObject("photo"));
        return a;
    }
}
