package com.elvaza.kate.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.ThreadIdHelper;
import com.elvaza.kate.api.Album;
import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Note;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.Privacy;
import com.elvaza.kate.api.Video;
import java.util.ArrayList;
import java.util.Collection;

public class DataHelper{
    private OpenHelper mDbHelper;

    /**
     * Saves the photo, note, video and poll of each attachment. Any Throwable is caught and
     * reported here, so one failing attachment skips the rest of the list and the caller never
     * sees the error.
     */
    private void createAttachedObjects(ArrayList attachments, long owner_id) {
        try{
            for (Attachment att : (ArrayList<Attachment>) attachments) {
                if (att.photo != null)
                    createOrUpdatePhoto(att.photo, owner_id);
                if (att.note != null)
                    createOrUpdateNote(att.note);
                if (att.video != null)
                    createOrUpdateVideo(att.video);
                if (att.poll != null){
                    // Only the poll write is timed. The start time is taken right before the write
                    // so the reported duration covers that call alone.
                    long start=System.nanoTime();
                    createOrUpdatePoll(att.poll, owner_id);
                    Helper.reportDbWriteDuration(start,"dh_createOrUpdatePoll");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public boolean deleteMessage(long message_id,long account_id,long group_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "message_id=? AND account_id=? AND group_id=?";
        int result = sdb.delete("messages", s, new String[] { Long.toString(message_id), Long.toString(account_id), Long.toString(group_id)});
        return result > 0;
    }

    public void deleteChatMessages(long chat_id, long account_id,long group_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "chat_id=? AND account_id=? AND group_id=?";
        sdb.delete("messages", s, new String[] { Long.toString(chat_id), Long.toString(account_id), Long.toString(group_id)});
    }

    public void deleteMessageThread(long author_uid, long recepient_uid, long account_id,long group_id) {
        // The chat id comes from ThreadIdHelper.makeThreadId with the recipient first and the
        // author second. fetchMessagesThread uses the same order, target first and current user
        // second, so both resolve to the same chat_id.
        deleteChatMessages(ThreadIdHelper.makeThreadId(recepient_uid,author_uid), account_id, group_id);
    }

    //Получаем все диалоги
    public Cursor fetchDialogs(long account_id, long group_id, Collection<Long> hidden_chats_ids, Collection<Long> fixed_chats_ids, boolean only_new){
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String exclude="";
        if(hidden_chats_ids!=null && hidden_chats_ids.size()!=0){
            exclude=" AND chat_id not in ("+TextUtils.join(",", hidden_chats_ids)+") ";
        }
        String sql="";
        String fixed_field="";
        String fixed_order="";
        if(fixed_chats_ids!=null && fixed_chats_ids.size()!=0){
            // The fixed column is 1 for pinned chats and 0 otherwise. Sorting on it DESC puts
            // pinned chats first, and within each group the newest message comes first.
            fixed_field=" ,case when ch.chat_id in("+TextUtils.join(",", fixed_chats_ids)+") then 1 else 0 end as fixed ";
            fixed_order="fixed DESC,";
        }
        // substr keeps only the first 2087152 bytes of a blob attachments value, or characters if
        // the value is text.
        sql="select m2._id as _id, m2.message_id as message_id, m2.date as date, m2.uid as uid, m2.title as title, m2.body as body, m2.is_out as is_out, m2.read_state as read_state, m2.have_attachments as have_attachments, m2.[action] as [action], m2.action_mid as action_mid, m2.action_text as action_text, substr(m2.attachments,1,2087152) as attachments, u.photo_medium_rec as photo_medium_rec, u.first_name as first_name, u.last_name as last_name, u.online as online, u.online_mobile as online_mobile, " +
                "ch.chat_id as chat_id, ch.title as chat_title, ch.photo_100 as chat_photo_100, ch.unread_count as unread_count ";
        sql+=fixed_field;
        // The inner subquery takes max(message_id) per chat for this account and group. It is
        // limited to chats of the account, minus the hidden ones.
        sql+= "FROM chat as ch " +
                "INNER JOIN (SELECT max(m.message_id) as max_message_id, m.chat_id as x_chat_id " +
                "FROM messages as m WHERE m.account_id=?"+ //account_id
                " and m.group_id=?"+ //group_id
                "AND m.chat_id in (SELECT DISTINCT chat_id from chat WHERE account_id=? "+exclude+" ) " +//account_id
                "GROUP BY m.chat_id) on ch.chat_id=x_chat_id " +
                "LEFT JOIN messages as m2 on m2.message_id=max_message_id AND m2.account_id=?"+ //account_id
                " AND m2.group_id=?"+ //group_id
                "LEFT JOIN users as u on m2.uid=u._id " +
                "WHERE ch.account_id=? " +//account_id
                "AND ch.group_id=? "; //group_id
        // This filter checks only the chat's latest message. A chat whose last message is outgoing
        // is dropped even if it has older unread incoming messages.
        if (only_new){
            sql+="AND m2.read_state=0 AND m2.is_out=0 ";
        }
        sql+="ORDER BY "+fixed_order+"m2.message_id DESC";
        // The binding order must follow the placeholders: account and group for the inner
        // messages, account for the chat subselect, account and group for the m2 join, then
        // account and group for the outer WHERE. That is 7 values in total.
        return sdb.rawQuery(sql, new String[] {Long.toString(account_id),Long.toString(group_id), Long.toString(account_id), Long.toString(account_id),Long.toString(group_id), Long.toString(account_id),Long.toString(group_id)});
    }

    //выбираем id диалога, в котором последнее сообщение
    public long fetchLatestDialog(long account_id,long group_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        // The latest chat is picked by date, not by message_id.
        String sql="SELECT chat_id FROM messages WHERE account_id=? AND group_id=? ORDER BY date DESC limit 0,1";
        Cursor c=sdb.rawQuery(sql, new String[]{Long.toString(account_id),Long.toString(group_id)});
        // Returns 0 when the account and group have no messages.
        if (c.getCount()==0){
            c.close();
            return 0;
        }

        c.moveToFirst();
        long result=c.getLong(0);
        c.close();
        return result;
    }

    //Получаем id всех собеседников
    public ArrayList getUsersInMessages(long account_id, long group_id){
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String sql="SELECT DISTINCT uid FROM messages as m WHERE account_id=? AND group_id=?" +
                "ORDER BY date DESC LIMIT 0,30";
        Cursor cursor=sdb.rawQuery(sql, new String[]{Long.toString(account_id),Long.toString(group_id)});
        ArrayList result = new ArrayList();
        if (cursor == null)
            return result;
        while (cursor.moveToNext()) {
            result.add(cursor.getLong(0));
        }
        cursor.close();
        return result;
    }

    //Получить все сообщения данного диалога.
    public Cursor fetchMessagesThread(long current_user_id, long target_user_id,long account_id, boolean ascending,long group_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String[] selectionArgs = new String[] { Long.toString(ThreadIdHelper.makeThreadId(target_user_id,current_user_id)),Long.toString(account_id),Long.toString(group_id) };
        // Callers may read this cursor by index, so the column order matters. attachments is last
        // and is cut to 2087152 bytes by substr.
        String sql= "SELECT m.message_id, m.date, m.uid, m.title, m.body, m.is_out, m.read_state, m.have_attachments, m.important, m.action, m.action_mid, m.action_text, m.update_time, substr(m.attachments, 1, 2087152) as attachments " +
                "FROM messages as m " +
                "WHERE m.chat_id=? AND m.account_id=? AND m.group_id=?" +
                "ORDER BY m.message_id";
        // The default order is ascending by message_id. Passing false adds DESC.
        if (!ascending)
            sql=sql+" DESC";
        return sdb.rawQuery(sql, selectionArgs);
    }

    //пометить сообщения прочитанными
    public long setMessageReadState(ArrayList<Long> message_ids, boolean read, long account_id, long group_id) {
        String messages_ids_str="";
        for (Long id:message_ids){
            if (!messages_ids_str.equals(""))
                messages_ids_str+=",";
            messages_ids_str+=id;
        }
        String ids_condition="("+messages_ids_str+")";
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("read_state", read ? 1 : 0);
        return sdb.update("messages", args, "message_id in "+ids_condition+" AND account_id="+account_id+" AND group_id="+group_id, null);
    }

    //пометить все сообщения одного диалога прочитанными
    public long setMessagesReadState(long chat_id, long account_id, long group_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("read_state", 1);
        return sdb.update("messages", args, "chat_id=? AND account_id=? AND group_id=? AND read_state=0 AND is_out=1",new String[]{Long.toString(chat_id),Long.toString(account_id),Long.toString(group_id)});
    }

    //убедиться в том, что данное сообщение уже помещено в бд.
    //надо проверить, есть ли сообщение с данным техническим id и сходным содержимым. записи в бд при этом не создаются
    public boolean doesMessageExist(long pending_id, String body,long account_id){
        // A null body returns false without querying.
        if (body==null)
            return false;
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        // Only group 0 is checked, and pending_id is matched against message_id. Both the id and
        // the body must match.
        Cursor cursor = sdb.rawQuery("SELECT count(*) FROM messages WHERE account_id=? and group_id=0 and message_id=? AND body=?",new String[]{Long.toString(account_id),Long.toString(pending_id),body});
        cursor.moveToFirst();
        boolean exists=cursor.getLong(0)>0;
        cursor.close();
        return exists;
    }

    //пометить сообщение важным или неважным
    public long setMessageImportant(long message_id, boolean important, long account_id, long group_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("important", important ? 1 : 0);
        return sdb.update("messages", args, "message_id=? AND account_id=? AND group_id=?", new String[]{Long.toString(message_id),Long.toString(account_id), Long.toString(group_id)});
    }

    //выбрать  из бд сообщение с данным message_id
    public Message fetchMessage(long account_id, long message_id,long group_id) {
        Cursor cursor=null;
        try{
            SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
            String[] selectionArgs = new String[]{Long.toString(message_id), Long.toString(account_id), Long.toString(group_id)};
            String sql = "SELECT m.date, m.uid, m.body, m.is_out, m.attachments FROM messages as m WHERE m.message_id=? AND m.account_id=? AND m.group_id=?";
            cursor = sdb.rawQuery(sql, selectionArgs);
            if (cursor == null)
                return null;
            if (cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            Message msg = new Message();
            msg.mid = message_id;
            msg.date = cursor.getLong(0);
            msg.uid = cursor.getLong(1);
            msg.body = cursor.getString(2);
            // Only the value 1 counts as outgoing.
            msg.is_out = cursor.getLong(3) == 1;
            msg.attachments = deserializeAttachments(cursor.getBlob(4), account_id);
            return msg;
        }finally{
            if(cursor!=null)
                cursor.close();
        }
    }

    //метод стирает все комменты данного поста из бд и создает новые
    public void recreateComments(ArrayList comments, long content_id, int content_type, long content_owner_id, long account_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            KApplication.db.deleteComments(content_id, content_type, content_owner_id);
            for (Comment comment : (ArrayList<Comment>) comments) {
                KApplication.db.createComment(comment, content_id, content_type, content_owner_id,account_id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //записываем в БД комментарий
    public long createComment(Comment comment, long content_id, long content_type, long content_owner_id, long account_id) {
        ContentValues args = new ContentValues();
        args.put("comment_id", comment.cid);
        args.put("date", comment.date);
        args.put("from_id", comment.from_id);
        args.put("message", comment.message);
        args.put("content_id", content_id);
        args.put("content_type", content_type);
        args.put("content_owner_id", content_owner_id);
        // like_count, reply_to_cid and reply_to_uid are stored only when nonzero. Otherwise the
        // column gets no value, and fetchCommentList leaves the reply fields at their defaults
        // when it reads null.
        if (comment.like_count!=0)
            args.put("like_count", comment.like_count);
        if (comment.reply_to_cid!=0)
            args.put("reply_to_cid", comment.reply_to_cid);
        if (comment.reply_to_uid!=0)
            args.put("reply_to_uid", comment.reply_to_uid);

        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        // A like type of -1 means no wall_like row is written. The like row is written before the
        // insert, so if insertOrThrow throws, the like row stays unless an enclosing transaction
        // rolls back.
        int type = contentTypeToLikeType(content_type);
        if (type != -1)
            createOrUpdateWallLike(content_owner_id, comment.cid, account_id, comment.user_like, type);
        return sdb.insertOrThrow("comments", null, args);
    }

    //удаляем все комментарии по данному объекту
    public boolean deleteComments(long content_id, long content_type, long content_owner_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "content_id=? AND content_type=? AND content_owner_id=?";
        int result = sdb.delete("comments", s, new String[] { Long.toString(content_id), Long.toString(content_type), Long.toString(content_owner_id) });
        return result > 0;
    }

    //удаляем комментарий по данному объекту
    public boolean deleteComment(long content_id, long content_type, long content_owner_id, long comment_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "content_id=? AND content_type=? AND content_owner_id=? AND comment_id=?";
        int result = sdb.delete("comments", s, new String[] { Long.toString(content_id), Long.toString(content_type), Long.toString(content_owner_id),Long.toString(comment_id) });
        return result > 0;
    }

    //запросить комменты к данному объекту из БД
    public Cursor fetchComments(long content_id, long content_type, long content_owner_id, long account_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        int type = contentTypeToLikeType(content_type);
        // wall_like is joined on post_id = comment_id under the mapped like type. When no like row
        // matches, [like] is null and the comment is still returned. The bound values are, in
        // order: owner, account, type, content id, content type, owner.
        String sql="SELECT c._id as _id, c.comment_id as comment_id, c.date as date, c.message as message, c.from_id as from_id, c.content_id, c.like_count as like_count, wl.[like] as [like], c.reply_to_cid, c.reply_to_uid FROM comments as c LEFT JOIN wall_like as wl on wl.post_id=c.comment_id AND wl.wall_owner_id=? AND wl.account_id=? AND wl.type=? WHERE c.content_id=? AND c.content_type=? AND c.content_owner_id=? ORDER BY c.date";
        return sdb.rawQuery(sql, new String[]{Long.toString(content_owner_id), Long.toString(account_id), Integer.toString(type), Long.toString(content_id), Long.toString(content_type), Long.toString(content_owner_id)});
    }

    //запросить комменты к данному объекту из БД
    public ArrayList fetchCommentList(long content_id, long content_type, long content_owner_id, long account_id) {
        Cursor cursor = fetchComments(content_id, content_type, content_owner_id, account_id);
        ArrayList<Comment> comments=new ArrayList<Comment>();
        // Column indexes are looked up once, before the loop.
        int message_column=cursor.getColumnIndex("message");
        int from_id_column=cursor.getColumnIndex("from_id");
        int like_count_column=cursor.getColumnIndex("like_count");
        int like_column=cursor.getColumnIndex("like");
        int cid_column=cursor.getColumnIndex("comment_id");
        int date_column=cursor.getColumnIndex("date");
        int reply_to_cid_column=cursor.getColumnIndex("reply_to_cid");
        int reply_to_uid_column=cursor.getColumnIndex("reply_to_uid");

        while (cursor.moveToNext()){
            Comment c = new Comment();
            c.message = cursor.getString(message_column);
            c.from_id = cursor.getLong(from_id_column);
            c.like_count = cursor.getInt(like_count_column);
            int user_like = cursor.getInt(like_column);
            // Only a stored value of 1 counts as liked.
            c.user_like = user_like == 1;
            c.cid = cursor.getLong(cid_column);
            c.date = cursor.getLong(date_column);
            if (!cursor.isNull(reply_to_cid_column))
                c.reply_to_cid = cursor.getLong(reply_to_cid_column);
            if (!cursor.isNull(reply_to_uid_column))
                c.reply_to_uid = cursor.getLong(reply_to_uid_column);
            comments.add(c);
        }
        cursor.close();
        return comments;
    }

    /**
     * A null likes value leaves like_count unchanged. The user's like state is still written
     * whenever the content type maps to a like type.
     */
    public void updateCommentLikes(long comment_id, long content_id, long content_owner_id, long content_type, Long likes, boolean user_like, long account_id) {
        ContentValues args = new ContentValues();
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        if (likes != null) {
            args.put("like_count", likes);
            sdb.update("comments", args, "content_id=? AND content_type=? AND content_owner_id=? AND comment_id=?", new String[]{Long.toString(content_id), Long.toString(content_type), Long.toString(content_owner_id), Long.toString(comment_id)});
        }
        int type = contentTypeToLikeType(content_type);
        if (type != -1)
            createOrUpdateWallLike(content_owner_id, comment_id, account_id, user_like, type);
    }

    //удалить из бд ВСЕ альбомы данного пользователя
    public boolean deleteUserAlbums(long user_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "owner_id=?";
        int result = sdb.delete("albums", s, toArg(user_id));
        return result > 0;
    }

    //создаем запись об альбоме
    public long createAlbum(Album album) {
        ContentValues args = new ContentValues();
        args.put("album_id", album.aid);
        args.put("owner_id", album.owner_id);
        args.put("title", album.title);
        args.put("description", album.description);
        args.put("size", album.size);
        // Privacy values are stored as strings and read back with Privacy.parseString in
        // fetchAlbum.
        if (album.privacy != null)
            args.put("privacy_str", album.privacy.toString());
        if (album.comment_privacy != null)
            args.put("privacy_comments", album.comment_privacy.toString());
        if (album.thumb_src != null)
            args.put("thumb_src", album.thumb_src);

        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        return sdb.insertOrThrow("albums", null, args);
    }

    //обновляем альбом.
    public boolean updateAlbum(Album album) {
        // Only album_id is matched, not the owner. size and owner_id are never changed here, and a
        // null privacy or thumb keeps the stored value.
        ContentValues args = new ContentValues();
        args.put("title", album.title);
        args.put("description", album.description);
        if (album.privacy != null)
            args.put("privacy_str", album.privacy.toString());
        if (album.comment_privacy != null)
            args.put("privacy_comments", album.comment_privacy.toString());
        if (album.thumb_src != null)
            args.put("thumb_src", album.thumb_src);

        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "album_id=?";
        int result = sdb.update("albums", args, s, toArg(album.aid));
        return result > 0;
    }


    //создаем записи об альбомах
    public void createAlbums(ArrayList albums) {
        for (Album album : (ArrayList<Album>) albums) {
            createAlbum(album);
        }
    }

    //запрашиваем альбомы владельца
    public Cursor fetchAlbums(long owner_id) {
        String sql = "SELECT a.album_id, a.title, /*a.description,*/ a.thumb_src, a.size FROM albums as a " +
                "WHERE a.owner_id=? " +
                "ORDER BY a._id";
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        return sdb.rawQuery(sql, toArg(owner_id));
    }

    /**
     * Reads by column name. The result has only aid, title, description and both privacy values
     * set.
     */
    public Album fetchAlbum(long album_id) {
        String sql = "SELECT a.title, a.description, a.privacy_str, a.privacy_comments FROM albums as a " +
                "WHERE a.album_id=?";
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        Cursor cursor = sdb.rawQuery(sql, toArg(album_id));
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Album result = new Album();
        result.aid = album_id;
        result.title = cursor.getString(cursor.getColumnIndex("title"));
        result.description = cursor.getString(cursor.getColumnIndex("description"));
        result.privacy = Privacy.parseString(cursor.getString(cursor.getColumnIndex("privacy_str")));
        result.comment_privacy = Privacy.parseString(cursor.getString(cursor.getColumnIndex("privacy_comments")));
        cursor.close();
        return result;
    }

    //запрашиваем альбом по id
    public Album fetchAlbum(long album_id, long owner_id) {
        Cursor cursor=null;
        try{
            String sql = "SELECT a.title, a.description FROM albums as a " +
                    "WHERE a.album_id=? AND a.owner_id=? " +
                    "LIMIT 1";
            SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
            cursor = sdb.rawQuery(sql, new String[]{Long.toString(album_id), Long.toString(owner_id)});
            if (cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            Album result = new Album();
            result.title = cursor.getString(0);
            result.description = cursor.getString(1);
            return result;
        }catch(Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }finally{
            if (cursor!=null)
                cursor.close();
        }
        return null;
    }

    public boolean deleteAlbum(long album_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "album_id=?";
        int result = sdb.delete("albums", s, new String[] { Long.toString(album_id) });
        return result > 0;

    }

    public long createNote(Note note) {
        ContentValues args = new ContentValues();
        // The note id is the row key _id, so inserting an existing nid throws.
        args.put("_id", note.nid);
        if (note.text!=null)
            args.put("text", note.text);
        args.put("title", note.title);
        args.put("comments", note.ncom);
        args.put("date", note.date);
        args.put("from_id", note.owner_id);

        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        return sdb.insertOrThrow("notes", null, args);
    }

    public boolean updateNote(Note note) {
        ContentValues args = new ContentValues();
        // A null text, a ncom of -1 and a date of 0 each leave the stored value unchanged. title
        // and from_id are always overwritten.
        if (note.text!=null)
            args.put("text", note.text);
        args.put("title", note.title);
        if (note.ncom!=-1)
            args.put("comments", note.ncom);
        if (note.date!=0)
            args.put("date", note.date);
        args.put("from_id", note.owner_id);

        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "_id=?";
        int result = sdb.update("notes", args, s, toArg(note.nid));
        return result > 0;
    }

    public Note fetchNote(long note_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String[] columns = new String[]{"_id", "date", "from_id", "text", "title"};
        Cursor cursor=sdb.query("notes", columns, "_id=?", toArg(note_id),null,null,null,"1");
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Note result = new Note();
        result.nid = note_id;
        result.date = cursor.getLong(cursor.getColumnIndex("date"));
        result.owner_id = cursor.getLong(cursor.getColumnIndex("from_id"));
        result.text = cursor.getString(cursor.getColumnIndex("text"));
        result.title = cursor.getString(cursor.getColumnIndex("title"));
        cursor.close();
        return result;
    }

    public Cursor fetchNotes(long user_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String[] columns = new String[]{"_id", "date", "from_id", "text", "title", "comments"};
        return sdb.query("notes", columns, "from_id=?", toArg(user_id),null,null,"date DESC");
    }

    //удаляем все заметки данного пользователя.
    public boolean deleteNotes(long user_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "from_id=?";
        int result = sdb.delete("notes", s, toArg(user_id));
        return result > 0;
    }

    public boolean deleteNote(long note_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "_id=?";
        int result = sdb.delete("notes", s, toArg(note_id));
        return result > 0;
    }

    public void createOrUpdateNote(Note note) {
        // Update first. Insert only when no row had this _id.
        if (!updateNote(note))
            createNote(note);
    }

    /**
     * Replaces all notes of user_id in one transaction. Deletion matches from_id = user_id, but
     * inserted rows get from_id from each note's owner_id.
     */
    public void createUserNotes(ArrayList notes, long user_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            deleteNotes(user_id);
            for (Note note : (ArrayList<Note>) notes) {
                createNote(note);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //ищем название города по id в БД, если там не записано, то возвращаем null.
    public String fetchCity(long id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String[] columns = new String[]{"name"};
        Cursor cursor=sdb.query("cities", columns, "_id=?", toArg(id),null,null,null,"1");
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        String city_name = cursor.getString(cursor.getColumnIndex("name"));
        cursor.close();
        return city_name;
    }

    //записываем id и имя города в БД
    public long createCity(long id, String name) {
        ContentValues args = new ContentValues();
        args.put("_id", id);
        args.put("name",name);
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        // insert, unlike insertOrThrow, returns -1 instead of throwing when the row cannot be
        // written, for example when the _id already exists.
        return sdb.insert("cities", null, args);
    }

}
