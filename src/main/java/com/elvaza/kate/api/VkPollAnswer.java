/*
 * Reads one poll answer's id and text from JSON; missing keys give 0 and an empty string.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class VkPollAnswer {
    public long id;
    public String text;

    public static VkPollAnswer parse(JSONObject o) {
        VkPollAnswer a = new VkPollAnswer();
        a.id = o.optLong("id");
        a.text = o.optString("text");
        return a;
    }
}
