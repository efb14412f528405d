package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** to_id is the wall's owner. post_type is the index in POST_TYPES (0 post, 2 postponed). */
public class WallMessage implements Serializable {
    /**
     * post_type holds an index into this array, so reordering or inserting entries changes what
     * existing post_type values mean.
     */
    static final String[] POST_TYPES = {"post", "copy", "postpone", "suggest"};
    public long id, to_id, from_id, date, signer_id, created_by, copy_owner_id, comment_count;
    public String text, copy_text, copyright_link, copyright_name, ad_data, track_code;
    public int like_count, reposts_count, post_type;
    public boolean user_like, user_reposted, comment_can_post, is_pinned;
    public Integer views;
    public ArrayList<Attachment> attachments;
    public ArrayList<WallMessage> copy_history;
    public List<String[]> statistics;

    public static WallMessage parse(JSONObject o) throws JSONException {
        WallMessage w = new WallMessage();
        w.id = o.optLong("id");
        // owner_id wins; to_id is only the fallback, and the result is 0 when neither key is
        // present.
        w.to_id = o.optLong("owner_id", o.optLong("to_id"));
        w.from_id = o.optLong("from_id");
        w.date = o.optLong("date");
        w.signer_id = o.optLong("signer_id");
        w.created_by = o.optLong("created_by");
        w.text = o.optString("text");
        // A missing post_type counts as "post" and gives 0, and a value not in POST_TYPES gives -1
        // from indexOf. Example: "postpone" gives 2.
        w.post_type = Arrays.asList(POST_TYPES).indexOf(o.optString("post_type", "post"));
        w.is_pinned = Json.is(o, "is_pinned");
        w.views = Json.integer(o.optJSONObject("views"), "count");
        JSONObject x;
        // Each nested object is optional; when it is absent its counts stay 0 and its flags stay
        // false.
        if ((x = o.optJSONObject("comments")) != null) {
            w.comment_count = x.optLong("count");
            w.comment_can_post = Json.is(x, "can_post");
        }
        if ((x = o.optJSONObject("likes")) != null) {
            w.like_count = x.optInt("count");
            w.user_like = Json.is(x, "user_likes");
        }
        if ((x = o.optJSONObject("reposts")) != null) {
            w.reposts_count = x.optInt("count");
            w.user_reposted = Json.is(x, "user_reposted");
        }
        if ((x = o.optJSONObject("copyright")) != null) {
            w.copyright_link = x.optString("link", null);
            w.copyright_name = x.optString("name", null);
        }
        w.ad_data = o.optString("ad_data", null);
        w.track_code = o.optString("track_code", null);
        w.statistics = Json.stats(o.optJSONArray("statistics"));
        w.attachments = Attachment.parseAttachments(o);
        // Reposts inside copy_history go through this same method, so a repost of a repost is
        // handled the same way.
        w.copy_history = Json.list(o.optJSONArray("copy_history"), WallMessage::parse);
        return w;
    }
}
