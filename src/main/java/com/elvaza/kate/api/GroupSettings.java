/*
 * Reads a community's editable settings: its text fields, its per-section access levels, and the
 * subject and category choice lists.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSettings {
    public String title, description, address, website, subject, public_category, public_subcategory, public_date;
    public Integer access, wall, photos, video, audio, docs, topics, wiki, links, events, places, contacts;
    public ArrayList<StrPair> subject_list;
    public ArrayList<ExStrPair> public_category_list;

    public static GroupSettings parse(JSONObject o) throws JSONException {
        GroupSettings s = new GroupSettings();
        // The text fields are null rather than "" when absent.
        s.title = o.optString("title", null);
        s.description = o.optString("description", null);
        s.address = o.optString("address", null);
        s.website = o.optString("website", null);
        s.subject = o.optString("subject", null);
        s.public_category = o.optString("public_category", null);
        s.public_subcategory = o.optString("public_subcategory", null);
        s.public_date = o.optString("public_date", null);
        // Each level is null when absent or JSON null, so a missing section can be told apart from
        // level 0; the meaning of each number is left to callers.
        s.access = Json.integer(o, "access");
        s.wall = Json.integer(o, "wall");
        s.photos = Json.integer(o, "photos");
        s.video = Json.integer(o, "video");
        s.audio = Json.integer(o, "audio");
        s.docs = Json.integer(o, "docs");
        s.topics = Json.integer(o, "topics");
        s.wiki = Json.integer(o, "wiki");
        s.links = Json.integer(o, "links");
        s.events = Json.integer(o, "events");
        s.places = Json.integer(o, "places");
        s.contacts = Json.integer(o, "contacts");
        // Both choice lists are empty rather than null when absent, and non-object entries are
        // skipped; each category entry carries its own subcategory list.
        s.subject_list = Json.list(o.optJSONArray("subject_list"), StrPair::parse);
        s.public_category_list = Json.list(o.optJSONArray("public_category_list"), ExStrPair::parse);
        return s;
    }
}
