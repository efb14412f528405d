/*
 * Parses a story's id and owner with its photo or video; each is parsed only when present, so
 * either can be null.
 */
package com.elvaza.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Story {
    public long id, owner_id;
    public Photo photo;
    public Video video;

    public static Story parse(JSONObject o) throws JSONException {
        Story s = new Story();
        s.id = o.optLong("id");
        s.owner_id = o.optLong("owner_id");
        if (o.optJSONObject("photo") != null)
            s.photo = Photo.parse(o.getJSONObject("photo"));
        if (o.optJSONObject("video") != null)
            s.video = Video.parse(o.getJSONObject("video"));
        return s;
    }
}
