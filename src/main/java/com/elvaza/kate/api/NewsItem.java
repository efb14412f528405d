package com.elvaza.kate.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed item. comments_json keeps comments.list as the server sent it. copy_owner_id, copy_post_id,
 * copy_text and comment_id are filled by the app.
 */
public class NewsItem {
    public String type, text, copy_text, copyright_link, copyright_name, comments_json;
    public String ad_data, ad_data_impression, ads_title, age_restriction, track_code;
    public long source_id, post_id, from_id, date, signer_id, comment_count, like_count, reposts_count;
    public long copy_owner_id, copy_post_id, comment_id;
    public boolean comment_can_post, user_like, user_reposted;
    public Integer views, ads_id1, ads_id2;
    public ArrayList<Attachment> attachments;
    public ArrayList<WallMessage> copy_history;
    public ArrayList<Photo> photos, photo_tags;
    public ArrayList<String> friends;
    public List<String[]> statistics;

    public static NewsItem parse(JSONObject o) throws JSONException {
        NewsItem n = new NewsItem();
        // Items without a type, such as plain wall posts, are treated as "post".
        n.type = o.optString("type", "post");
        n.source_id = o.optLong("source_id", o.optLong("owner_id"));
        n.post_id = o.optLong("post_id", o.optLong("id"));
        // from_id defaults to source_id, so source_id must be assigned first.
        n.from_id = o.optLong("from_id", n.source_id);
        n.date = o.optLong("date");
        n.signer_id = o.optLong("signer_id");
        n.text = o.optString("text");
        // views comes from the nested views.count; Json.integer receives the nested object, which
        // is null when views is missing.
        n.views = Json.integer(o.optJSONObject("views"), "count");
        JSONObject x;
        if ((x = o.optJSONObject("comments")) != null) {
            n.comment_count = x.optLong("count");
            n.comment_can_post = Json.is(x, "can_post");
            // The array is turned back into text with toString, so it must be parsed again before
            // use; the field stays null when no list was sent.
            if (x.optJSONArray("list") != null)
                n.comments_json = x.getJSONArray("list").toString();
        }
        if ((x = o.optJSONObject("likes")) != null) {
            n.like_count = x.optLong("count");
            n.user_like = Json.is(x, "user_likes");
        }
        if ((x = o.optJSONObject("reposts")) != null) {
            n.reposts_count = x.optLong("count");
            n.user_reposted = Json.is(x, "user_reposted");
        }
        if ((x = o.optJSONObject("copyright")) != null) {
            n.copyright_link = x.optString("link", null);
            n.copyright_name = x.optString("name", null);
        }
        if ((x = o.optJSONObject("photos")) != null)
            n.photos = Json.list(x.optJSONArray("items"), Photo::parse);
        if ((x = o.optJSONObject("photo_tags")) != null)
            n.photo_tags = Json.list(x.optJSONArray("items"), Photo::parse);
        // friends is non-null exactly when the friends object exists, even if items is missing,
        // and each entry is a user id read as a string.
        if ((x = o.optJSONObject("friends")) != null) {
            n.friends = new ArrayList<>();
            JSONArray items = x.optJSONArray("items");
            // items may be absent; the null check in the loop condition then leaves the list
            // empty.
            for (int i = 0; items != null && i < items.length(); ++i)
                n.friends.add(items.getJSONObject(i).optString("user_id"));
        }
        n.ad_data = o.optString("ad_data", null);
        n.ad_data_impression = o.optString("ad_data_impression", null);
        n.ads_title = o.optString("ads_title", null);
        n.age_restriction = o.optString("age_restriction", null);
        n.track_code = o.optString("track_code", null);
        n.ads_id1 = Json.integer(o, "ads_id1");
        n.ads_id2 = Json.integer(o, "ads_id2");
        n.statistics = Json.stats(o.optJSONArray("statistics"));
        n.attachments = Attachment.parseAttachments(o);
        n.copy_history = Json.list(o.optJSONArray("copy_history"), WallMessage::parse);
        return n;
    }
}
