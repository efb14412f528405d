/*
 * Reads a document with its size, link, preview images and preview clip.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Document implements Serializable {
    public long id, owner_id, size;
    public String title, url, ext, access_key;
    /** thumb is the smallest preview, thumb_o the original one; video is the preview clip's URL. */
    public String thumb, thumb_o, video;

    public static Document parse(JSONObject o) {
        Document d = new Document();
        d.id = o.optLong("id");
        d.owner_id = o.optLong("owner_id");
        d.size = o.optLong("size");
        d.title = o.optString("title");
        d.url = o.optString("url");
        d.ext = o.optString("ext", null);
        d.access_key = o.optString("access_key", null);
        JSONObject preview = o.optJSONObject("preview");
        if (preview != null) {
            JSONObject photo = preview.optJSONObject("photo");
            JSONArray sizes = photo != null ? photo.optJSONArray("sizes") : null;
            String type = null;
            // Sizes are walked in order. thumb takes the first src. thumb_o takes each src until
            // an entry of type "o" has been taken, after which it stops changing; with no "o"
            // entry it ends on the last one. For example, types s, o, x give thumb from s and
            // thumb_o from o.
            for (int i = 0; sizes != null && i < sizes.length(); ++i) {
                JSONObject s = sizes.optJSONObject(i);
                if (d.thumb == null)
                    d.thumb = s.optString("src");
                if (!"o".equals(type)) {
                    d.thumb_o = s.optString("src");
                    type = s.optString("type");
                }
            }
            if (preview.optJSONObject("video") != null)
                d.video = preview.optJSONObject("video").optString("src", null);
        }
        return d;
    }
}
