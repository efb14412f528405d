/*
 * Reads one track or podcast episode into Audio; the podcast flag is private and read through
 * isPodcast.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Audio implements Serializable {
    public long aid, owner_id, duration;
    public String artist, title, url, access_key, transcript;
    public Long lyrics_id;
    public int track_genre_id;
    boolean podcast;

    /** A podcast episode carries podcast_info. */
    public static Audio parse(JSONObject o) {
        Audio a = new Audio();
        a.aid = o.optLong("id");
        a.owner_id = o.optLong("owner_id");
        a.duration = o.optLong("duration");
        a.artist = o.optString("artist");
        a.title = o.optString("title");
        a.url = o.optString("url");
        // access_key and lyrics_id are null when absent, unlike the text fields, which default to
        // "".
        a.access_key = o.optString("access_key", null);
        a.lyrics_id = Json.lng(o, "lyrics_id");
        a.track_genre_id = o.optInt("genre_id");
        a.podcast = o.has("podcast_info");
        return a;
    }

    public boolean isPodcast() {
        return podcast;
    }

    /**
     * Joins owner and track id, so owner_id -3 and aid 45 give "-3_45".
     */
    public String getRawId() {
        return owner_id + "_" + aid;
    }
}
