/*
 * Reads a bot keyboard as rows of buttons kept in their order, together with its author and its
 * one_time and inline flags.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BotKeyboard implements Serializable {
    public long author_id;
    public boolean one_time, inline;
    public ArrayList<ArrayList<BotButton>> buttons = new ArrayList<>();

    public static BotKeyboard parse(JSONObject o) throws JSONException {
        BotKeyboard k = new BotKeyboard();
        k.author_id = o.optLong("author_id");
        k.one_time = Json.is(o, "one_time");
        k.inline = Json.is(o, "inline");
        JSONArray rows = o.optJSONArray("buttons");
        for (int i = 0; rows != null && i < rows.length(); ++i)
            k.buttons.add(Json.list(rows.optJSONArray(i), BotButton::parse));
        return k;
    }
}
