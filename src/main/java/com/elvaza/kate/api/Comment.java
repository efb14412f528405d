/*
 * Reads one comment with its likes, its place in a reply tree, its nested thread and its
 * attachments. Thread items are parsed by this same method, so a reply tree is read to any depth.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** parent_stack is the first of parents_stack; replyCids, replyUsers and reply_to_user_name are filled by the app. */
public class Comment implements Serializable {
    public long cid, from_id, date, reply_to_cid, reply_to_uid, parent_stack, pid, thread_count;
    public String message, reply_to_user_name;
    public int like_count;
    public boolean user_like, deleted;
    public WallMessage post;
    public ArrayList<Attachment> attachments;
    public ArrayList<Comment> thread_comments = new ArrayList<>();
    public ArrayList<String> replyCids, replyUsers;

    public static Comment parse(JSONObject o) throws JSONException {
        Comment c = new Comment();
        c.cid = o.optLong("id");
        c.from_id = o.optLong("from_id");
        c.date = o.optLong("date");
        c.message = o.optString("text");
        c.reply_to_uid = o.optLong("reply_to_user");
        c.reply_to_cid = o.optLong("reply_to_comment");
        c.pid = o.optLong("pid");
        c.deleted = Json.is(o, "deleted");
        // like_count is 0 and user_like is false when there is no likes object.
        c.like_count = Json.count(o, "likes");
        c.user_like = o.optJSONObject("likes") != null && Json.is(o.getJSONObject("likes"), "user_likes");
        if (o.optJSONArray("parents_stack") != null)
            c.parent_stack = o.getJSONArray("parents_stack").optLong(0);
        JSONObject thread = o.optJSONObject("thread");
        if (thread != null) {
            c.thread_count = thread.optLong("count");
            // thread_comments keeps its empty default when there is no thread object.
            c.thread_comments = Json.list(thread.optJSONArray("items"), Comment::parse);
        }
        // Attachments, location and forwarded or replied messages all come through
        // Attachment.parseAttachments.
        c.attachments = Attachment.parseAttachments(o);
        return c;
    }
}
