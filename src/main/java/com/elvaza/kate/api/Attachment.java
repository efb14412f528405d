/*
 * Parses one attachment into an Attachment whose type says which member holds the parsed payload.
 * It also gathers the attachment list of a message, post or comment, together with its location
 * and its forwarded and replied messages. parse is the per-item step that parseAttachments applies
 * to each element of the attachments array through Json.list. Comment.parse calls
 * parseAttachments, and parse calls Comment.parse for wall replies, so the two classes recurse
 * into each other.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One attachment: type names the member that is set. Voice messages and podcasts become "audio". */
public class Attachment implements Serializable {
    public String type;
    public Photo photo;
    public Video video;
    public Audio audio;
    public Document document;
    public Link link;
    public Note note;
    public VkPoll poll;
    public Geo geo;
    public Page page;
    public Album album;
    public Comment comment;
    public Sticker sticker;
    public Gift gift;
    public Message message;
    public WallMessage wallMessage;

    public static Attachment parse(JSONObject o) throws JSONException {
        Attachment a = new Attachment();
        a.type = o.getString("type");
        // The payload sits under a key equal to the type, as in {"type":"doc","doc":{...}}; when
        // that key is missing or not an object, the result carries only the type and every member
        // stays null.
        JSONObject x = o.optJSONObject(a.type);
        if (x == null)
            return a;
        switch (a.type) {
            case "photo": case "posted_photo": a.photo = Photo.parse(x); break;
            case "video": a.video = Video.parse(x); break;
            // Podcasts and voice messages are stored as "audio" so callers test one type; voice
            // messages still go through AudioMessage.parse.
            case "audio": case "podcast": a.type = "audio"; a.audio = Audio.parse(x); break;
            case "audio_message": a.type = "audio"; a.audio = AudioMessage.parse(x); break;
            case "doc": a.document = Document.parse(x); break;
            case "link": a.link = Link.parse(x); break;
            case "note": a.note = Note.parse(x); break;
            case "poll": a.poll = VkPoll.parse(x); break;
            case "page": a.page = Page.parse(x); break;
            case "album": a.album = Album.parse(x); break;
            case "sticker": a.sticker = Sticker.parse(x); break;
            case "gift": a.gift = Gift.parse(x); break;
            case "wall": a.wallMessage = WallMessage.parse(x); break;
            // The stub post gets only its id and owner from the reply itself: post_id 12 and
            // owner_id -5 give post.id 12 and post.to_id -5, and its other fields keep their
            // defaults.
            case "wall_reply":
                a.comment = Comment.parse(x);
                a.comment.post = new WallMessage();
                a.comment.post.id = x.optLong("post_id");
                a.comment.post.to_id = x.optLong("owner_id");
                break;
        }
        return a;
    }

    /** The attachments of a message, post or comment, with its geo and its forwarded and replied messages (uid = author). */
    static ArrayList<Attachment> parseAttachments(JSONObject o) throws JSONException {
        // The result is ordered as the array's items, then one geo entry, then each forwarded
        // message, with the replied message last.
        ArrayList<Attachment> res = Json.list(o.optJSONArray("attachments"), Attachment::parse);
        if (o.optJSONObject("geo") != null) {
            Attachment a = new Attachment();
            a.type = "geo";
            a.geo = Geo.parse(o.getJSONObject("geo"));
            res.add(a);
        }
        JSONArray messages = o.optJSONArray("fwd_messages");
        if (o.optJSONObject("reply_message") != null)
            (messages = messages != null ? messages : new JSONArray()).put(o.getJSONObject("reply_message"));
        // messages stays null when neither key is present, which the condition checks before
        // calling length(); uid is read from the raw item's from_id and is 0 when absent.
        for (int i = 0; messages != null && i < messages.length(); ++i) {
            Attachment a = new Attachment();
            a.type = "message";
            a.message = Message.parse(messages.getJSONObject(i));
            a.message.uid = messages.getJSONObject(i).optLong("from_id");
            res.add(a);
        }
        return res;
    }
}
