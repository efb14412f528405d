/*
 * Reads a link in any of its shapes into one type, falling back between the keys each shape uses.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** A link attachment, a saved link, or a community link (id, name, desc, photo_100). */
public class Link implements Serializable {
    public String id, url, title, description, image_src;
    public Photo photo;

    public static Link parse(JSONObject o) throws JSONException {
        Link l = new Link();
        l.id = o.optString("id", null);
        l.url = o.optString("url");
        // title comes from title, else from name, else ""; description comes likewise from
        // description, else from desc; id and image_src are null when absent.
        l.title = o.optString("title", o.optString("name"));
        l.description = o.optString("description", o.optString("desc"));
        l.image_src = o.optString("photo_100", null);
        if (o.optJSONObject("photo") != null)
            l.photo = Photo.parse(o.getJSONObject("photo"));
        return l;
    }
}
