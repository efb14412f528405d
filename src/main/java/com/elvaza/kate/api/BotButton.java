/*
 * Reads one keyboard button, and reads the type out of a button payload string.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class BotButton implements Serializable {
    public String action_label, action_payload, color;

    public static BotButton parse(JSONObject o) {
        BotButton b = new BotButton();
        JSONObject action = o.optJSONObject("action");
        // Without an action object, label and payload stay null while color is still read.
        if (action != null) {
            b.action_label = action.optString("label", null);
            b.action_payload = action.optString("payload", null);
        }
        b.color = o.optString("color", null);
        return b;
    }

    /** The "type" of a JSON payload, or null. */
    public static String parseButtonTypeFromPayload(String payload) {
        // Any payload that is not the text of a JSON object, including null, gives null instead of
        // an exception; a valid object without "type" also gives null.
        try {
            return new JSONObject(payload).optString("type", null);
        } catch (Exception ex) {
            return null;
        }
    }
}
