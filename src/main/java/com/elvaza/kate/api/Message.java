/*
 * Turns messages from two sources into Message objects: API message or dialog objects go through
 * parse(JSONObject), and long-poll update arrays go through parse(JSONArray), which reads fields
 * by position. A dialog object is handled by parsing its last_message and then overlaying the
 * conversation's unread count, read state and chat settings. Both parsers turn peer ids above
 * 2000000000 into a chat id. The array parser depends on the static broken_id being set
 * beforehand, and that value is shared by every call.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * uid is the other side of a dialog (negative for a community) or the author in a chat; chat_id is
 * null outside chats. action is the 1-based index of the action type in ACTIONS, 0 for none.
 */
public class Message implements Serializable {
    /** Long-poll flag bits. */
    public static final int UNREAD = 1, OUTBOX = 2, IMPORTANT = 8, DELETED = 128;
    /**
     * Reordering or inserting entries changes the stored action number of every type after the
     * change.
     */
    static final String[] ACTIONS = {"chat_photo_update", "chat_photo_remove", "chat_create", "chat_title_update",
            "chat_invite_user", "chat_kick_user", "chat_pin_message", "chat_unpin_message", "chat_invite_user_by_link"};
    /** The id of a long-poll update that has only [4, id, flags]; set before parse(JSONArray). */
    public static long broken_id;

    public long mid, uid, date, update_time;
    public Long chat_id, action_mid;
    public String body, title, photo_100, action_text;
    public boolean is_out, read_state;
    public Boolean important;
    public Integer action, unread_count;
    public ArrayList<Attachment> attachments = new ArrayList<>();
    public ArrayList<Long> chat_members;
    public BotKeyboard keyboard;

    /** A message, or a dialog {conversation, last_message}. */
    public static Message parse(JSONObject o) throws JSONException {
        JSONObject c = o.optJSONObject("conversation");
        if (c != null) {
            // The last message is parsed first because its is_out decides whether out_read or
            // in_read is compared below.
            Message m = parse(o.getJSONObject("last_message"));
            m.unread_count = Json.integer(c, "unread_count");
            // A message counts as read when its id is at most the last-read id; e.g. mid 100 with
            // in_read 120 is read, while with in_read 90 it is unread.
            m.read_state = m.mid <= c.optLong(m.is_out ? "out_read" : "in_read");
            JSONObject s = c.optJSONObject("chat_settings");
            if (s != null) {
                m.title = s.optString("title", null);
                m.chat_members = Json.longs(s.optJSONArray("active_ids"));
                if (s.optJSONObject("photo") != null)
                    m.photo_100 = s.getJSONObject("photo").optString("photo_100", null);
            }
            return m;
        }
        Message m = new Message();
        m.mid = o.optLong("id");
        long peer_id = o.optLong("peer_id");
        // Ids above 2000000000 address chats: peer_id 2000000005 gives chat_id 5, and uid then
        // comes from from_id, as it also does when peer_id is missing.
        if (peer_id > 2000000000L)
            m.chat_id = peer_id - 2000000000L;
        m.uid = m.chat_id != null || peer_id == 0 ? o.optLong("from_id") : peer_id;
        m.date = o.optLong("date");
        m.update_time = o.optLong("update_time");
        m.body = o.optString("text");
        m.is_out = o.optInt("out") == 1;
        // read_state defaults to true when the field is absent.
        m.read_state = o.optInt("read_state", 1) == 1;
        m.important = Json.bool(o, "important");
        JSONObject a = o.optJSONObject("action");
        if (a != null) {
            // An unknown type gives indexOf -1, so action 0; chat_create at index 2 becomes 3.
            m.action = Arrays.asList(ACTIONS).indexOf(a.optString("type")) + 1;
            m.action_mid = Json.lng(a, "member_id");
            m.action_text = a.optString("text", null);
        }
        if (o.optJSONObject("keyboard") != null)
            m.keyboard = BotKeyboard.parse(o.getJSONObject("keyboard"));
        m.attachments = Attachment.parseAttachments(o);
        return m;
    }

    /** A long-poll update [4|5, id, flags, peer_id, date, text, {title, from, keyboard}, {attachments}, random_id, cmid, edit_time]. */
    public static Message parse(JSONArray u) throws JSONException {
        Message m = new Message();
        // A three-element update has no usable id at index 1, so the id comes from broken_id.
        m.mid = u.length() == 3 ? broken_id : u.getLong(1);
        int flags = u.optInt(2);
        // Example: flags 3 is UNREAD plus OUTBOX, giving read_state false and is_out true.
        m.read_state = (flags & UNREAD) == 0;
        m.is_out = (flags & OUTBOX) != 0;
        m.important = (flags & IMPORTANT) != 0;
        long peer_id = u.optLong(3);
        JSONObject extra = u.optJSONObject(6);
        if (peer_id > 2000000000L)
            m.chat_id = peer_id - 2000000000L;
        // Without the extra object, a chat message's uid stays the raw peer_id.
        m.uid = m.chat_id != null && extra != null ? extra.optLong("from") : peer_id;
        m.date = u.optLong(4);
        m.body = u.optString(5);
        m.update_time = u.optLong(10);
        if (extra != null) {
            m.title = extra.optString("title", null);
            if (extra.optJSONObject("keyboard") != null)
                m.keyboard = BotKeyboard.parse(extra.getJSONObject("keyboard"));
        }
        return m;
    }

    /** Only the types of a long-poll update's attach1_type, attach2_type... */
    public static ArrayList<Attachment> parseLongpollAttachments(JSONArray u) {
        ArrayList<Attachment> res = new ArrayList<>();
        JSONObject x = u.optJSONObject(7);
        // The loop stops at the first missing index, so attach1 to attach3 with no attach4 gives
        // three entries; a missing object at index 7 gives an empty list.
        for (int i = 1; x != null && x.has("attach" + i + "_type"); ++i) {
            Attachment a = new Attachment();
            a.type = x.optString("attach" + i + "_type");
            res.add(a);
        }
        return res;
    }
}
