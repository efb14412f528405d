/*
 * Reads a community profile: names, photos, flags, counters, ban, market, cover, contacts and
 * links. Optional numbers and flags are boxed, so null marks a member the response left out.
 * is_admin and is_member are plain booleans that are false when absent. parseGroups maps an array
 * through parse.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements java.io.Serializable {
    public long gid;
    public String name, photo, photo_medium, photo_big, description, wiki_page, status, cover_400, cover_800;
    /** type: 0 group, 1 public page, 2 event. */
    public Integer is_closed, type, admin_level, members_count, verified, is_favorite, is_messages_blocked;
    public Integer photos_count, albums_count, topics_count, videos_count, audios_count, docs_count, podcasts_count;
    public Boolean can_see_all_posts, can_message, market_enabled;
    public Long fixed_post, start_date, market_contact_id, invited_by;
    public boolean is_admin, is_member;
    public int posts_count;
    public Page market_wiki;
    public ArrayList<Contact> contacts;
    public ArrayList<Link> links;
    public Audio status_audio;
    public Long ban_info_end_date;
    public String ban_info_comment;
    public Integer ban_info_reason;

    public static Group parse(JSONObject o) throws JSONException {
        Group g = new Group();
        // getLong makes id required: a missing id throws JSONException and fails this parse, and
        // inside parseGroups it fails the whole list.
        g.gid = o.getLong("id");
        g.name = o.optString("name", null);
        g.photo = o.optString("photo_50", null);
        g.photo_medium = o.optString("photo_100", null);
        g.photo_big = o.optString("photo_200", null);
        g.description = o.optString("description", null);
        g.wiki_page = o.optString("wiki_page", null);
        g.status = o.optString("status", null);
        g.is_closed = Json.integer(o, "is_closed");
        if (o.has("type"))
            g.type = "page".equals(o.optString("type")) ? 1 : "event".equals(o.optString("type")) ? 2 : 0;
        // True only when the value reads as the number 1.
        g.is_admin = o.optInt("is_admin") == 1;
        g.admin_level = Json.integer(o, "admin_level");
        g.is_member = o.optInt("is_member") == 1;
        g.members_count = Json.integer(o, "members_count");
        g.verified = Json.integer(o, "verified");
        g.is_favorite = Json.integer(o, "is_favorite");
        g.is_messages_blocked = Json.integer(o, "is_messages_blocked");
        g.can_see_all_posts = Json.bool(o, "can_see_all_posts");
        g.can_message = Json.bool(o, "can_message");
        g.fixed_post = Json.lng(o, "fixed_post");
        g.start_date = Json.lng(o, "start_date");
        g.contacts = Json.list(o.optJSONArray("contacts"), Contact::parse);
        g.links = Json.list(o.optJSONArray("links"), Link::parse);
        JSONObject x;
        if ((x = o.optJSONObject("status_audio")) != null)
            g.status_audio = Audio.parse(x);
        // The counters stay null when the counters object is absent, and each one stays null on
        // its own when its key is absent.
        if ((x = o.optJSONObject("counters")) != null) {
            g.photos_count = Json.integer(x, "photos");
            g.albums_count = Json.integer(x, "albums");
            g.topics_count = Json.integer(x, "topics");
            g.videos_count = Json.integer(x, "videos");
            g.audios_count = Json.integer(x, "audios");
            g.docs_count = Json.integer(x, "docs");
            g.podcasts_count = Json.integer(x, "podcasts");
        }
        if ((x = o.optJSONObject("ban_info")) != null) {
            // Inside ban_info the end date becomes 0 rather than null when missing, unlike the
            // reason.
            g.ban_info_end_date = x.optLong("end_date");
            g.ban_info_comment = x.optString("comment", null);
            g.ban_info_reason = Json.integer(x, "reason");
        }
        if ((x = o.optJSONObject("market")) != null) {
            // market_enabled is set only when a market object exists, so null means there is no
            // market data and false means the value was not 1.
            g.market_enabled = x.optInt("enabled") == 1;
            g.market_contact_id = Json.lng(x, "contact_id");
            if (x.optJSONObject("wiki") != null)
                g.market_wiki = Page.parse(x.getJSONObject("wiki"));
        }
        // A cover counts only when enabled is 1. Each image of width at most 400 overwrites
        // cover_400, and each of width at most 800 overwrites cover_800, so the last qualifying
        // image wins. Widths 200, 400 and 1000 give both fields from the 400 image.
        if ((x = o.optJSONObject("cover")) != null && x.optInt("enabled") == 1) {
            JSONArray images = x.optJSONArray("images");
            for (int i = 0; images != null && i < images.length(); ++i) {
                int width = images.getJSONObject(i).optInt("width");
                if (width <= 400)
                    g.cover_400 = images.getJSONObject(i).optString("url");
                if (width <= 800)
                    g.cover_800 = images.getJSONObject(i).optString("url");
            }
        }
        return g;
    }

    public static ArrayList<Group> parseGroups(JSONArray a) throws JSONException {
        return Json.list(a, Group::parse);
    }
}
