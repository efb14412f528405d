/*
 * Reads a status text from JSON, giving an empty string when the key is absent.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class VkStatus {
    public String text;

    public static VkStatus parse(JSONObject o) {
        VkStatus s = new VkStatus();
        s.text = o.optString("text");
        return s;
    }
}
