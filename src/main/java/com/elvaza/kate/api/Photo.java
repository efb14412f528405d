/*
 * Builds a Photo from JSON by picking one URL per named size from the sizes array and then filling
 * each missing size from the next smaller one, so a larger src field is set whenever a smaller one
 * is. Width and height come from the widest size. The like, comment and tag counts are read from
 * nested objects.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Serializable {
    public long pid, aid, created;
    /** owner_id and user_id are kept as text; callers parse them. */
    public String owner_id, user_id, access_key, phototext, lat, lon;
    public String src, src_256, src_big, src_xbig, src_xxbig, src_xxxbig;
    public int width, height;
    public Integer like_count, comments_count, tags_count;
    public Boolean user_likes, can_comment;

    /** sizes: s/m small, q 320, x 604, y 807, z 1080, w 2560; a missing size takes the next smaller one. */
    public static Photo parse(JSONObject o) throws JSONException {
        Photo p = new Photo();
        p.pid = o.optLong("id");
        p.owner_id = o.optString("owner_id");
        p.user_id = o.optString("user_id", null);
        p.aid = o.optLong("album_id");
        p.created = o.optLong("date");
        p.phototext = o.optString("text");
        p.access_key = o.optString("access_key", null);
        p.lat = o.optString("lat", null);
        p.lon = o.optString("long", null);
        JSONArray sizes = o.optJSONArray("sizes");
        for (int i = 0; sizes != null && i < sizes.length(); ++i) {
            JSONObject s = sizes.getJSONObject(i);
            String type = s.optString("type"), url = s.optString("url");
            // "m" always overwrites src, while "s" is used only when src is still unset, so m wins
            // in either order; e.g. sizes [s, m] end with the m URL.
            if (type.equals("m") || type.equals("s") && p.src == null)
                p.src = url;
            else if (type.equals("q"))
                p.src_256 = url;
            else if (type.equals("x"))
                p.src_big = url;
            else if (type.equals("y"))
                p.src_xbig = url;
            else if (type.equals("z"))
                p.src_xxbig = url;
            else if (type.equals("w"))
                p.src_xxxbig = url;
            // Keeps the dimensions of the widest entry; e.g. widths 130, 604 and 320 leave width
            // 604 with its height.
            if (s.optInt("width") > p.width) {
                p.width = s.optInt("width");
                p.height = s.optInt("height");
            }
        }
        // Example: with only m and x, src_256 takes the m URL, and src_big, src_xbig, src_xxbig
        // and src_xxxbig all get the x URL.
        if (p.src_256 == null)
            p.src_256 = p.src;
        if (p.src_big == null)
            p.src_big = p.src_256;
        if (p.src_xbig == null)
            p.src_xbig = p.src_big;
        if (p.src_xxbig == null)
            p.src_xxbig = p.src_xbig;
        if (p.src_xxxbig == null)
            p.src_xxxbig = p.src_xxbig;
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null) {
            // like_count and user_likes stay null when there is no likes object.
            p.like_count = likes.optInt("count");
            p.user_likes = likes.optInt("user_likes") == 1;
        }
        p.comments_count = Json.integer(o.optJSONObject("comments"), "count");
        p.tags_count = Json.integer(o.optJSONObject("tags"), "count");
        p.can_comment = Json.bool(o, "can_comment");
        return p;
    }
}
