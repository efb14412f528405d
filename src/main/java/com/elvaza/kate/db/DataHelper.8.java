package com.elvaza.kate.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.elvaza.kate.api.ChatMember;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.GroupTopic;
import com.elvaza.kate.api.Link;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.api.VkPoll;
import com.elvaza.utils.TranslitTransformer;
import java.util.ArrayList;

public class DataHelper {

    private OpenHelper mDbHelper;

    /**
     * Columns are read by index, so the projection order must match the getString and getLong
     * positions. Returns null when no row exists for this video and owner pair.
     */
    public Video fetchVideo(long vid, long owner_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.query("video", new String[]{"title", "owner_id", "link", "player_url", "duration", "image", "image_big", "platform"}, "video_id=? AND owner_id=?",
                new String[]{Long.toString(vid), Long.toString(owner_id)}, null, null, null, "1");
        if (c == null)
            return null;
        // Moving to the first row before checking the count lets the read below work. An empty
        // result is closed and returns null.
        c.moveToFirst();
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        Video video = new Video();
        video.vid = vid;
        video.title = c.getString(0);
        video.owner_id = c.getLong(1);
        video.player = c.getString(3);
        video.duration = c.getLong(4);
        video.image = c.getString(5);
        video.image_big = c.getString(6);
        video.platform = c.getString(7);
        c.close();
        return video;
    }

    /**
     * This reads the description fields separately from fetchVideo, using the same video and owner
     * key and limit of 1.
     */
    public Video fetchVideoDescription(long vid, long owner_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.query("video", new String[]{"title", "owner_id", "description", "date"}, "video_id=? AND owner_id=?",
                new String[]{Long.toString(vid), Long.toString(owner_id)}, null, null, null, "1");
        if (c == null)
            return null;
        c.moveToFirst();
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        Video video = new Video();
        video.vid = vid;
        video.title = c.getString(0);
        video.owner_id = c.getLong(1);
        video.description = c.getString(2);
        video.date = c.getLong(3);
        c.close();
        return video;
    }

    public void createOrUpdateVideo(Video video) {
        if (!updateVideo(video))
            createVideo(video);
    }

    public void createOrUpdateVideos(ArrayList<Video> videos) {
        for (Video video : videos)
            createOrUpdateVideo(video);
    }

    /**
     * Only videos whose user_likes is known are written, tagged with type 6. A null user_likes
     * leaves any stored like alone.
     */
    public void createOrUpdateVideoUserLikes(ArrayList<Video> videos, long account_id) {
        for (Video video : videos) {
            if (video.user_likes != null)
                createOrUpdateWallLike(video.owner_id, video.vid, account_id, video.user_likes, 6);
        }
    }

    public boolean videoExists(long vid, long owner_id) {
        boolean b = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // count(*) always yields one row, so the result is false only when the count is 0.
        Cursor c = db.rawQuery("select count(*) from video where video_id=? AND owner_id=?;",
                new String[]{Long.toString(vid), Long.toString(owner_id)});
        if (c.moveToNext())
            b = !(c.getInt(0) == 0);
        c.close();
        return b;
    }

    public void createOrUpdateWallLike(long wall_owner_id, long post_id, long account_id, boolean like, int type) {
        createOrUpdateWallLike(wall_owner_id, post_id, account_id, like, type, null);
    }

    /**
     * Updates first and inserts only when no row matched and like is true, so unliking an item
     * that was never stored writes nothing.
     */
    public void createOrUpdateWallLike(long wall_owner_id, long post_id, long account_id, boolean like, int type, Boolean reposted) {
        int n = updateWallLike(wall_owner_id, post_id, account_id, like, type, reposted);
        if (n == 0 && like)
            createWallLike(wall_owner_id, post_id, account_id, like, type, reposted);

    }

    /**
     * A null reposted leaves the stored reposted column untouched. A non-null value overwrites it
     * along with like. Returns the number of rows matched on owner, post, account and type.
     */
    public int updateWallLike(long wall_owner_id, long post_id, long account_id, boolean like, int type, Boolean reposted) {

        ContentValues values = new ContentValues();
        values.put("like", like ? 1 : 0);
        if (reposted != null) {
            values.put("reposted", reposted ? 1 : 0);
        }
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.update("wall_like", values, "wall_owner_id=? AND post_id=? AND account_id=? AND type=?",
                new String[]{Long.toString(wall_owner_id), Long.toString(post_id), Long.toString(account_id), Long.toString(type)});

    }

    public long createWallLike(long wall_owner_id, long post_id, long account_id, boolean like, int type, Boolean reposted) {
        ContentValues values = new ContentValues();
        values.put("wall_owner_id", wall_owner_id);
        values.put("post_id", post_id);
        values.put("account_id", account_id);
        values.put("like", like ? 1 : 0);
        if (reposted != null) {
            values.put("reposted", reposted ? 1 : 0);
        }
        values.put("type", type);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.insertOrThrow("wall_like", null, values);
    }

    public void createOrUpdatePoll(VkPoll poll, long account_id) {
        if (!updatePoll(poll, account_id))
            createPoll(poll, account_id);
    }

    /**
     * owner_id is written only when nonzero, and created, votes and answers only when non-null, so
     * a partially filled poll keeps the stored values. question and anonymous are always
     * overwritten.
     */
    public boolean updatePoll(VkPoll poll, long account_id) {
        ContentValues values = new ContentValues();
        values.put("question", poll.question);
        if (poll.owner_id != 0)
            values.put("owner_id", poll.owner_id);
        if (poll.created != null)
            values.put("created", poll.created);
        if (poll.votes != null)
            values.put("votes", poll.votes);
        if (poll.answers_json != null)
            values.put("answers", poll.answers_json);
        values.put("anonymous", poll.anonymous ? 1 : 0);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        int c = database.update("poll", values, "poll_id=? AND account_id=?",
                new String[]{Long.toString(poll.id), Long.toString(account_id)});
        return c > 0;
    }

    public long createPoll(VkPoll poll, long account_id) {
        ContentValues values = new ContentValues();
        values.put("poll_id", poll.id);
        values.put("owner_id", poll.owner_id);
        values.put("account_id", account_id);
        values.put("question", poll.question);
        values.put("anonymous", poll.anonymous ? 1 : 0);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.insertOrThrow("poll", null, values);
    }

    /**
     * Columns are looked up by name because the projection is null, which selects every column.
     */
    public VkPoll fetchPoll(long poll_id, long account_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.query("poll", null, "poll_id=? AND account_id=?",
                new String[]{Long.toString(poll_id), Long.toString(account_id)}, null, null, null, "1");
        if (c == null)
            return null;

        c.moveToFirst();
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        VkPoll vkPoll = new VkPoll();
        vkPoll.id = poll_id;
        vkPoll.question = c.getString(c.getColumnIndex("question"));
        vkPoll.owner_id = c.getLong(c.getColumnIndex("owner_id"));
        vkPoll.votes = c.getLong(c.getColumnIndex("votes"));
        vkPoll.answers_json = c.getString(c.getColumnIndex("answers"));
        // Any stored value other than 1 reads as not anonymous.
        vkPoll.anonymous = (1 == c.getLong(c.getColumnIndex("anonymous")));
        c.close();
        return vkPoll;
    }

    /**
     * One transaction covers every insert. If insertOrThrow throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back the whole batch.
     */
    public void createCroupTopics(ArrayList<GroupTopic> topics) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (GroupTopic rp : topics)
                createGroupTopic(rp);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each topic is updated if its _id exists and inserted otherwise, all inside one transaction
     * so a failure rolls back the batch.
     */
    public void createOrUpdateCroupTopics(ArrayList<GroupTopic> topics) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (GroupTopic rp : topics)
                createOrUpdateGroupTopic(rp);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createOrUpdateGroupTopic(GroupTopic topic) {
        if (!updateGroupTopic(topic))
            createGroupTopic(topic);

    }

    /**
     * topic.tid becomes _id, so the topic id is the row key that updateGroupTopic and
     * deleteGroupTopic match on. title must be non-null because toLowerCase is called on it.
     */
    public long createGroupTopic(GroupTopic topic) {
        ContentValues values = new ContentValues();
        values.put("_id", topic.tid);
        values.put("group_id", topic.gid);
        values.put("title", topic.title);
        // This is kept in step with title so the LIKE filter in fetchGroupTopics can match
        // case-insensitively.
        values.put("title_lower", topic.title.toLowerCase());
        values.put("comments", topic.comments);
        values.put("created", topic.created);
        values.put("created_by", topic.created_by);
        values.put("updated", topic.updated);
        values.put("updated_by", topic.updated_by);
        values.put("is_closed", topic.is_closed);
        values.put("is_fixed", topic.is_fixed);

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.insertOrThrow("group_topics", null, values);
    }

    public boolean updateGroupTopic(GroupTopic topic) {
        ContentValues values = new ContentValues();
        values.put("group_id", topic.gid);
        values.put("title", topic.title);
        values.put("title_lower", topic.title.toLowerCase());
        values.put("comments", topic.comments);
        values.put("created", topic.created);
        values.put("created_by", topic.created_by);
        values.put("updated", topic.updated);
        values.put("updated_by", topic.updated_by);
        values.put("is_closed", topic.is_closed);
        values.put("is_fixed", topic.is_fixed);

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        int n = database.update("group_topics", values, "_id=?",
                toArg(topic.tid));
        return n > 0;
    }

    /**
     * The returned cursor is left open, and the caller must close it.
     */
    public Cursor fetchGroupTopics(long group_id, String filter) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "group_id=?";
        String[] args = toArg(group_id);
        // The filter is lowercased to compare against title_lower, which createGroupTopic and
        // updateGroupTopic fill. For example, group 5 with filter "News" gives args {"5",
        // "%news%"}.
        if (!TextUtils.isEmpty(filter)) {
            sql += " AND title_lower LIKE ? ";
            args = new String[]{Long.toString(group_id), "%" + filter.toLowerCase() + "%"};
        }
        // Fixed topics come first, then the most recently updated.
        return db.query("group_topics", new String[]{"_id", "group_id", "title", "comments", "created", "created_by", "updated",
                "updated_by", "is_closed", "is_fixed"}, sql, args, null, null, "is_fixed DESC,updated DESC");
    }

    public boolean deleteGroupTopics(long group_id) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        int cnt = database.delete("group_topics", "group_id=?", toArg(group_id));
        return cnt > 0;
    }

    public boolean deleteGroupTopic(long topic_id) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        int cnt = database.delete("group_topics", "_id=?", toArg(topic_id));
        return cnt > 0;
    }

    /**
     * If several rows share the _id, the first one's title is returned. No row gives null.
     */
    public String fetchTopicTitle(long tid) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("group_topics", new String[]{"title"},
                "_id=?", new String[]{Long.toString(tid)}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        String title = cursor.getString(0);
        cursor.close();
        return title;
    }

    public void updateTopicTitle(long tid, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.update("group_topics", values, "_id=?",
                new String[]{Long.toString(tid)});
    }

    public void updateTopicCloseFlag(long tid, boolean is_closed) {
        ContentValues values = new ContentValues();
        values.put("is_closed", is_closed ? 0 : 1);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.update("group_topics", values, "_id=?",
                new String[]{Long.toString(tid)});
    }

    public void updateTopicFixedFlag(long tid, boolean is_fixed) {
        ContentValues values = new ContentValues();
        values.put("is_fixed", is_fixed ? 1 : 0);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.update("group_topics", values, "_id=?", new String[]{Long.toString(tid)});
    }

    /**
     * This is not wrapped in a transaction. If an insert throws, the old members are already
     * deleted and only part of the new list is stored.
     */
    public void recreateChatMembers(Long chat_id, ArrayList<Long> user_ids) {
        deleteChatMembers(chat_id);
        createChatMembers(chat_id, user_ids);
    }

    /**
     * insertOrThrow raises SQLException when an insert fails, which stops the loop at that member.
     */
    public void createChatMembers(Long chat_id, ArrayList<Long> user_ids) {
        for (Long user_id : user_ids) {
            createChatMember(chat_id, user_id);
        }
    }

    public void createChatMember(Long chat_id, Long user_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("chat_id", chat_id);
        initialValues.put("user_id", user_id);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.insertOrThrow("chat_members", null, initialValues);
    }

    public boolean deleteChatMembers(long chat_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete("chat_members", "chat_id= ?", toArg(chat_id));
        return cnt > 0;
    }

    /**
     * At most four avatars are returned, in member insertion order. A member with no users row, or
     * a negative id, adds a null entry.
     */
    public ArrayList<String> fetchChatAvatars(long chatId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "SELECT u.photo_medium_rec FROM chat_members as a "
                + "LEFT JOIN users as u ON u._id = a.user_id " + "WHERE a.chat_id=? ORDER by a._id LIMIT 4";
        Cursor cursor = db.rawQuery(sql, toArg(chatId));
        ArrayList<String> avatars = new ArrayList<>();
        while (cursor.moveToNext())
            avatars.add(cursor.getString(0));
        cursor.close();
        return avatars;
    }

    /**
     * insert, unlike insertOrThrow, reports failure by returning -1 instead of throwing, and that
     * result is discarded here.
     */
    public void createChat(long chat_id, String title, String photo100, long account_id, int unreadCount, long group_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("chat_id", chat_id);
        initialValues.put("title", title);
        initialValues.put("photo_100", photo100);
        initialValues.put("account_id", account_id);
        initialValues.put("unread_count", unreadCount);
        initialValues.put("group_id", group_id);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.insert("chat", null, initialValues);
    }

    /**
     * This matches on chat, account and group. Returns false when no row matched, so the caller
     * can decide to create the chat.
     */
    public boolean updateChat(Message message, long chat_id, long account_id, long group_id) {
        ContentValues values = new ContentValues();
        values.put("title", message.title);
        values.put("photo_100", message.photo_100);
        values.put("unread_count", message.unread_count);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.update("chat", values, "chat_id=? AND account_id=? AND group_id=?", new String[]{Long.toString(chat_id), Long.toString(account_id), Long.toString(group_id)});
        return cnt > 0;
    }

    /**
     * This matches only chat and account, so it renames the chat in every group_id row for that
     * account.
     */
    public void updateChatTitle(long chatId, String title, long account_id) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.update("chat", values, "chat_id=? AND account_id=?",
                new String[]{Long.toString(chatId), Long.toString(account_id)});
    }

    /**
     * Returns null when the account has no such chat. Otherwise it returns the first matching
     * row's title, which may itself be null for chats created by ensureChatExists.
     */
    public CharSequence fetchChatName(long chat_id, long account_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("chat", new String[]{"title"},
                "chat_id=? AND account_id=?", new String[]{Long.toString(chat_id), Long.toString(account_id)}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        String title = cursor.getString(0);
        cursor.close();
        return title;
    }

    public boolean deleteChatMember(long chat_id, long user_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete("chat_members", "chat_id=? AND user_id=?", new String[]{Long.toString(chat_id), Long.toString(user_id)});
        return cnt > 0;
    }

    public ArrayList<ChatMember> fetchChatFullMembers(long chatId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // Positive a.user_id values join users. Negative ones join groups on the negated id. Both
        // joins are LEFT, so a member without a cached row still yields a row with null names.
        String sql = "SELECT u._id, u.first_name, u.last_name, u.photo, u.photo_medium_rec, u.online, u.domain, a.user_id, g.name, g.photo_medium "
                + "FROM chat_members as a " + "LEFT JOIN users as u ON u._id=a.user_id AND a.user_id>0 "
                + "LEFT JOIN groups as g ON g._id=a.user_id*(-1) AND a.user_id<0 "
                + "WHERE a.chat_id=? ORDER by a._id";
        Cursor cursor = database.rawQuery(sql, toArg(chatId));
        ArrayList<ChatMember> members = new ArrayList<>();
        while (cursor.moveToNext()) {
            long user_id = cursor.getLong(cursor.getColumnIndex("user_id"));
            // Non-positive ids take the group branch, and the group id is the negation, for
            // example -15 becomes 15.
            if (user_id > 0) {
                User user = new User();
                user.uid = cursor.getLong(cursor.getColumnIndex("_id"));
                user.first_name = cursor.getString(cursor.getColumnIndex("first_name"));
                user.last_name = cursor.getString(cursor.getColumnIndex("last_name"));
                user.photo_medium_rec = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
                user.photo = cursor.getString(cursor.getColumnIndex("photo"));
                user.online = cursor.getLong(cursor.getColumnIndex("online")) == 1;
                user.domain = cursor.getString(cursor.getColumnIndex("domain"));
                ChatMember member = new ChatMember(user);
                members.add(member);
            } else {
                Group group = new Group();
                group.gid = user_id * -1;
                group.name = cursor.getString(cursor.getColumnIndex("name"));
                group.photo_medium = cursor.getString(cursor.getColumnIndex("photo_medium"));
                ChatMember member = new ChatMember(group);
                members.add(member);
            }
        }
        cursor.close();
        return members;
    }

    /**
     * EXISTS always returns exactly one row with 0 or 1, so moveToFirst and getInt(0) need no
     * empty check.
     */
    public void ensureChatExists(long chat_id, long account_id, long group_id) {

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        String sql = "SELECT EXISTS (SELECT _id FROM chat WHERE chat_id=? AND account_id=? AND group_id=?)";
        Cursor cursor = database.rawQuery(sql, new String[]{Long.toString(chat_id), Long.toString(account_id), Long.toString(group_id)});
        cursor.moveToFirst();
        boolean chatExists = cursor.getInt(0) == 1;
        cursor.close();
        if (!chatExists)
            createChat(chat_id, null, null, account_id, 1, group_id);
    }

    /**
     * Like updateChatTitle, this ignores group_id and updates every matching row for the account.
     */
    public void updateChatPhoto(long chatId, String photo100, long account_id) {
        ContentValues values = new ContentValues();
        values.put("photo_100", photo100);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.update("chat", values, "chat_id=? AND account_id=?",
                new String[]{Long.toString(chatId), Long.toString(account_id)});
    }


    /**
     * The count is added inside SQL, so there is no separate read and write to race with. A
     * negative amount lowers the count.
     */
    public void increaseUnreadCountInChat(long chatId, long accountId, int howMuchUnreadToAdd, long groupId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.execSQL("UPDATE chat SET unread_count=unread_count+? WHERE chat_id=? AND account_id=? AND group_id=?",
                new String[]{Integer.toString(howMuchUnreadToAdd), Long.toString(chatId), Long.toString(accountId), Long.toString(groupId)});
    }

    public void setUnreadCountInChat(long chatId, long accountId, int howMuchUnreadToSet, long groupId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.execSQL("UPDATE chat SET unread_count=? WHERE chat_id=? AND account_id=? AND group_id=?",
                new String[]{Integer.toString(howMuchUnreadToSet), Long.toString(chatId), Long.toString(accountId), Long.toString(groupId)});
    }

    public boolean deleteFaveUsers(long account_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete("fave_users", "account_id=?", toArg(account_id));
        return cnt > 0;
    }

    /**
     * Users are upserted before the fave rows so fetchFaveUsers' join finds them. Both steps share
     * one transaction and roll back together on failure.
     */
    public void createFaveUsers(ArrayList<User> users, long account_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            createOrUpdateUsers(users);
            for (User rp : users)
                createFaveUser(account_id, rp.uid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long createFaveUser(long account_id, long user_id) {
        ContentValues values = new ContentValues();
        values.put("account_id", account_id);
        values.put("user_id", user_id);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.insertOrThrow("fave_users", null, values);
    }

    /**
     * The returned cursor stays open for the caller. The LEFT JOIN yields null user columns for
     * fave entries whose user is not cached.
     */
    public Cursor fetchFaveUsers(long account_id, String filter) {
        String sql = "select u._id as _id, u.first_name as first_name, u.last_name as last_name, u.photo_medium_rec as photo_medium_rec, u.online as online,"
                + " u.online_mobile as online_mobile"
                + " from fave_users as fu left join users as u on u._id=fu.user_id where fu.account_id=?";
        ArrayList<String> args = new ArrayList<>();
        args.add(Long.toString(account_id));
        // The empty check runs before trim, so a whitespace-only filter becomes "%%" and matches
        // every non-null name.
        if (filter != null && !filter.equals("")) {
            String filterVal = filter.toLowerCase().trim();
            String filterValTrans = TranslitTransformer.transform(filterVal);
            // There are six placeholders. The first three take the lowercased filter and the last
            // three the transliterated one, so the order of args.add below must match them.
            sql += " AND (u.first_name_lower LIKE ?" + " OR u.last_name_lower LIKE ?" + " OR u.nickname_lower LIKE ?"
                    + " OR u.first_name_lower LIKE ?" + " OR u.last_name_lower LIKE ?" + " OR u.nickname_lower LIKE ?)";

            // For example, filter " Ivan " becomes "%ivan%", a substring match against the *_lower
            // columns.
            String filterValProc = "%" + filterVal + "%";
            String filterValTransProc = "%" + filterValTrans + "%";
            args.add(filterValProc);
            args.add(filterValProc);
            args.add(filterValProc);
            args.add(filterValTransProc);
            args.add(filterValTransProc);
            args.add(filterValTransProc);
        }
        String[] argsArr = new String[args.size()];
        args.toArray(argsArr);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.rawQuery(sql, argsArr);
    }

    public boolean deleteFaveLinks(long account_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete("fave_links", "account_id=?", toArg(account_id));
        return cnt > 0;
    }

    /**
     * All links are inserted in one transaction, so one failed insert rolls back every link in the
     * batch.
     */
    public void createFaveLinks(ArrayList<Link> links, long account_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Link rp : links)
                createFaveLink(account_id, rp);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long createFaveLink(long account_id, Link link) {
        ContentValues values = new ContentValues();
        values.put("account_id", account_id);
        values.put("url", link.url);
        values.put("title", link.title);
        values.put("description", link.description);
        values.put("image_src", link.image_src);
        values.put("link_id", link.id);

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.insertOrThrow("fave_links", null, values);
    }

    /**
     * The returned cursor stays open, and rows come back in table order because there is no ORDER
     * BY.
     */
    public Cursor fetchFaveLinks(long account_id) {
        String sql = "select fl._id as _id, fl.url as url, fl.title as title, fl.description as description, fl.image_src as image_src, fl.link_id as link_id from fave_links as fl where fl.account_id=?";
        String[] args = toArg(account_id);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.rawQuery(sql, args);
    }

    public boolean deleteFavePosts(long account_id, boolean is_group) {
        // Group accounts are stored under the negated id, for example account 42 with is_group
        // gives account_id -42.
        long user_id1 = is_group ? -account_id : account_id;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete("fave_posts", "account_id=?", toArg(user_id1));
        return cnt > 0;
    }

    public boolean deleteFavePost(long account_id, boolean is_group, long post_id, long owner_id) {
        // This uses the same negation as deleteFavePosts, so both must agree with how rows were
        // written.
        long user_id1 = is_group ? -account_id : account_id;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete("fave_posts", "account_id=? AND post_id=? AND owner_id=?",
                new String[]{Long.toString(user_id1), Long.toString(post_id), Long.toString(owner_id)});
        return cnt > 0;
    }
}
