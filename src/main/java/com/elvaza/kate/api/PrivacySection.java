/*
 * Reads a privacy section's name and title, each defaulting to an empty string when absent.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class PrivacySection {
    public String name, title;

    public static PrivacySection parse(JSONObject o) {
        PrivacySection s = new PrivacySection();
        s.name = o.optString("name");
        s.title = o.optString("title");
        return s;
    }
}
