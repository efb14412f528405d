/*
 * Builds a Notification by choosing parsers for the parent and feedback objects from the type
 * string. Parent types are matched by prefix or suffix and feedback types by prefix or exact name,
 * and the first match in each chain wins. Either object stays null when it is absent.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * parent is the object acted on (Photo, Video, WallMessage, Comment or GroupTopic, by type).
 * feedback is the user ids (follow, friend_accepted, like_*), an ArrayList of IdsPair (copy_*),
 * a WallMessage (wall, wall_publish, mention) or a Comment. photo, video and market are those of a
 * parent comment.
 */
public class Notification implements java.io.Serializable {
    public String type;
    public long date;
    public Object parent, feedback;
    public Photo photo;
    public Video video;
    public MarketItem market;

    public static Notification parse(JSONObject o) throws JSONException {
        Notification n = new Notification();
        // getString throws when type is missing, which fails the whole parse, since every later
        // choice depends on it.
        n.type = o.getString("type");
        n.date = o.optLong("date");
        String t = n.type;
        JSONObject p = o.optJSONObject("parent"), f = o.optJSONObject("feedback");
        if (p != null) {
            // Comment types are tested before the suffix checks, so a type such as
            // like_comment_photo yields a Comment parent plus its photo, not a Photo parent.
            if (t.startsWith("reply_comment") || t.startsWith("like_comment")) {
                n.parent = Comment.parse(p);
                if (p.optJSONObject("photo") != null)
                    n.photo = Photo.parse(p.getJSONObject("photo"));
                if (p.optJSONObject("video") != null)
                    n.video = Video.parse(p.getJSONObject("video"));
                if (p.optJSONObject("market") != null)
                    n.market = MarketItem.parse(p.getJSONObject("market"));
            } else if (t.equals("reply_topic"))
                n.parent = GroupTopic.parse(p);
            else if (t.endsWith("photo"))
                n.parent = Photo.parse(p);
            else if (t.endsWith("video"))
                n.parent = Video.parse(p);
            else
                n.parent = WallMessage.parse(p);
        }
        if (f != null) {
            JSONArray items = f.optJSONArray("items");
            // copy_ is tested before like_ and the rest, and types matching nothing fall through
            // to Comment.
            if (t.startsWith("copy_"))
                n.feedback = Json.list(items, IdsPair::parse);
            else if (t.startsWith("like_") || t.equals("follow") || t.equals("friend_accepted")) {
                ArrayList<Long> ids = new ArrayList<>();
                // Missing items give an empty id list; each id is the item's from_id.
                for (int i = 0; items != null && i < items.length(); ++i)
                    ids.add(items.getJSONObject(i).optLong("from_id"));
                n.feedback = ids;
            } else if (t.startsWith("wall") || t.equals("mention"))
                n.feedback = WallMessage.parse(f);
            else
                n.feedback = Comment.parse(f);
        }
        return n;
    }
}
