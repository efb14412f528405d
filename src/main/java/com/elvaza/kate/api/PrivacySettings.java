/*
 * Parses the privacy settings response: each setting through PrivacyItem and each section through
 * PrivacySection, both taken from their arrays.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySettings {
    public ArrayList<PrivacyItem> settings;
    public ArrayList<PrivacySection> sections;

    public static PrivacySettings parse(JSONObject o) throws JSONException {
        PrivacySettings s = new PrivacySettings();
        s.settings = Json.list(o.optJSONArray("settings"), PrivacyItem::parse);
        s.sections = Json.list(o.optJSONArray("sections"), PrivacySection::parse);
        return s;
    }
}
