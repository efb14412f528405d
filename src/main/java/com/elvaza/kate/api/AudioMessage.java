/*
 * Builds an Audio from a voice-message JSON object. It takes the ogg link on Android 10 (API 29)
 * and later and the mp3 link on older versions, and gives artist and title the same fixed label.
 */
package com.elvaza.kate.api;

import android.os.Build;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class AudioMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Audio parse(JSONObject o) {
        Audio audio = new Audio();
        // The id is stored negated, so id 42 becomes aid -42; missing numbers read as 0 and
        // missing strings as "".
        audio.aid = -o.optLong("id");
        audio.owner_id = o.optLong("owner_id");
        audio.duration = o.optLong("duration");
        audio.url = o.optString(isOggSupported() ? "link_ogg" : "link_mp3");
        audio.artist = "Голосовое сообщение";
        audio.title = "Голосовое сообщение";
        audio.access_key = o.optString("access_key");
        audio.transcript = o.optString("transcript");
        return audio;
    }

    static boolean isOggSupported() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q;
    }
}
