/*
 * Builds a Video from one video object of the server's reply. It copies the scalar fields and
 * flattens the image array and the files and likes objects into flat fields. Missing keys leave
 * title and description as empty strings, and leave player, access_key, platform and the file
 * links null; like_count and user_likes stay null when there is no likes object.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Serializable {
    public long vid, owner_id, date, duration;
    public String title, description, image, image_big, player, access_key, platform;
    public String mp4_240, mp4_360, mp4_480, mp4_720, mp4_1080, flv_320;
    public int views;
    public Integer like_count;
    public Boolean user_likes;

    /** image is the largest preview up to 320 wide, image_big the largest one. */
    public static Video parse(JSONObject o) throws JSONException {
        Video v = new Video();
        v.vid = o.optLong("id");
        v.owner_id = o.optLong("owner_id");
        v.date = o.optLong("date");
        v.duration = o.optLong("duration");
        v.title = o.optString("title");
        v.description = o.optString("description");
        v.player = o.optString("player", null);
        v.access_key = o.optString("access_key", null);
        v.platform = o.optString("platform", null);
        v.views = o.optInt("views");
        JSONArray images = o.optJSONArray("image");
        for (int i = 0; images != null && i < images.length(); ++i) {
            JSONObject s = images.getJSONObject(i);
            // Every entry overwrites image_big, so the last entry wins; image takes the first
            // entry and then each later entry at most 320 wide. Example: widths 130, 320, 800 end
            // with image at 320 and image_big at 800.
            if (v.image == null || s.optInt("width") <= 320)
                v.image = s.optString("url");
            v.image_big = s.optString("url");
        }
        JSONObject x;
        if ((x = o.optJSONObject("files")) != null) {
            v.mp4_240 = x.optString("mp4_240", null);
            v.mp4_360 = x.optString("mp4_360", null);
            v.mp4_480 = x.optString("mp4_480", null);
            v.mp4_720 = x.optString("mp4_720", null);
            v.mp4_1080 = x.optString("mp4_1080", null);
            v.flv_320 = x.optString("flv_320", null);
        }
        if ((x = o.optJSONObject("likes")) != null) {
            v.like_count = x.optInt("count");
            // Only a value of exactly 1 counts as liked; a missing field reads as 0, so false.
            v.user_likes = x.optInt("user_likes") == 1;
        }
        return v;
    }
}
