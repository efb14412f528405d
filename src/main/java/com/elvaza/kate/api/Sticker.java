/*
 * Reads a sticker's id, animation URL and image URLs, sorting the images into size buckets by
 * width.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sticker implements Serializable {
    public long id;
    public String photo_64, photo_128, photo_256, photo_512, animation_url;

    /** images[] by width: 64, 128, 256 and the largest. */
    public static Sticker parse(JSONObject o) {
        Sticker s = new Sticker();
        s.id = o.optLong("sticker_id");
        s.animation_url = o.optString("animation_url", null);
        JSONArray images = o.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); ++i) {
            JSONObject im = images.optJSONObject(i);
            int width = im.optInt("width");
            String url = im.optString("url");
            // A width of 64 or less, including a missing width read as 0, goes to photo_64; widths
            // above 256 fill none of these three buckets.
            if (width <= 64)
                s.photo_64 = url;
            else if (width <= 128)
                s.photo_128 = url;
            else if (width <= 256)
                s.photo_256 = url;
            // photo_512 is overwritten on every pass, so it holds the last entry's URL whatever
            // that entry's width.
            s.photo_512 = url;
        }
        return s;
    }
}
