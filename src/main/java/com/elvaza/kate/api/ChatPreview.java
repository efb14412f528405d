/*
 * Reads a chat preview: the local id and title from the nested preview object, and the list of
 * profiles.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** messages.getChatPreview: {preview{local_id, title}, profiles}. */
public class ChatPreview {
    public Long local_id;
    public String title;
    public ArrayList<User> profiles;

    public static ChatPreview parse(JSONObject o) throws JSONException {
        ChatPreview c = new ChatPreview();
        JSONObject preview = o.optJSONObject("preview");
        // Without a preview object, local_id and title stay null; profiles are parsed either way.
        if (preview != null) {
            c.local_id = Json.lng(preview, "local_id");
            c.title = preview.optString("title", null);
        }
        c.profiles = User.parseUsers(o.optJSONArray("profiles"));
        return c;
    }
}
