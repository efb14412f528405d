/*
 * Reads an album's id, owner, title and cover URL.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

/** An audio playlist or a video album (photo from photo_320). */
public class AudioAlbum {
    public long album_id, owner_id;
    public String title, photo;

    public static AudioAlbum parse(JSONObject o) {
        AudioAlbum a = new AudioAlbum();
        a.album_id = o.optLong("id");
        a.owner_id = o.optLong("owner_id");
        a.title = o.optString("title");
        JSONObject photo = o.optJSONObject("photo");
        // A nested photo object wins and supplies its photo_135; otherwise the top-level photo_320
        // is used, and either is null when absent.
        a.photo = photo != null ? photo.optString("photo_135", null) : o.optString("photo_320", null);
        return a;
    }
}
