package com.elvaza.kate.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.ThreadIdHelper;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.WallMessage;
import java.util.ArrayList;
import java.util.Collection;

public class DataHelper {

    private DataHelper$OpenHelper mDbHelper;

    /**
     * post_id is matched against the local _id column; owner_id is used only to resolve
     * attachments.
     */
    public WallMessage fetchWallPostFromNews(long post_id, long owner_id) {

        SQLiteDatabase db=mDbHelper.getWritableDatabase();

        Cursor mCursor = db.query("news", new String[] {
                        "text", "source_id", "copy_owner_id", "copy_text", "date", "comment_count", "like_count", "signer_id", "post_id", "user_like", "reposts_count", "user_reposted", "comment_can_post", "views",  "statistics", "ad_data", "track_code", "attachments", "copyright_link", "copyright_name"},
                "_id=?",
                toArg(post_id), null, null, null, "1");
        if (mCursor.getCount() == 0) {
            mCursor.close();
            return null;
        }
        mCursor.moveToFirst();
        WallMessage w = new WallMessage();
        // id comes from the stored post_id column, while both to_id and from_id take source_id.
        w.id = mCursor.getLong(8);
        w.to_id = mCursor.getLong(1);
        w.text = mCursor.getString(0);
        w.from_id = mCursor.getLong(1);
        w.copy_owner_id = mCursor.getLong(2);
        w.copy_text =  mCursor.getString(3);
        w.date =  mCursor.getLong(4);
        w.comment_count = mCursor.getLong(5);
        w.like_count = mCursor.getInt(6);
        w.signer_id =  mCursor.getLong(7);
        w.user_like = mCursor.getLong(9)==1;
        w.reposts_count = mCursor.getInt(10);
        w.user_reposted = mCursor.getInt(11)==1;
        w.comment_can_post = mCursor.getInt(12)==1;
        // A NULL views column leaves the default of WallMessage in place.
        if(!mCursor.isNull(13)) { //views
            w.views = mCursor.getInt(13);
        }
        w.statistics = deserializeStats(mCursor.getBlob(14));
        w.ad_data = mCursor.getString(15);
        w.track_code = mCursor.getString(16);
        w.attachments = deserializeAttachments(mCursor.getBlob(17), owner_id);
        w.copyright_link = mCursor.getString(18);
        w.copyright_name = mCursor.getString(19);
        mCursor.close();
        return w;
    }  

	public long getLastNewsDate(long source_id) {
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        // MAX without GROUP BY always returns exactly one row; when nothing matches, that row
        // holds NULL rather than being absent.
        Cursor mCursor = db.rawQuery("SELECT MAX(date) FROM news WHERE account_id=? AND is_comments=0", toArg(source_id));
        if (mCursor == null) return 0;
        mCursor.moveToFirst();
        if (mCursor.getCount() == 0)
        {
        	mCursor.close();
            return 0;
        }
        long max_date = mCursor.getLong(0);
        mCursor.close();
        return max_date;
    }

    public long getLastNewsDate2(long source_id, int isComments) {
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        // This is the date of the row with the lowest _id for this account and kind, not the
        // largest date; 0 when there is none.
        Cursor mCursor = db.rawQuery("SELECT date FROM news WHERE account_id=? AND is_comments=? ORDER BY _id LIMIT 1", new String[]{Long.toString(source_id), Long.toString(isComments)});
        long max_date = 0;
        if(mCursor.getCount()!=0) {
            mCursor.moveToFirst();
            max_date = mCursor.getLong(0);
        }
        mCursor.close();
        return max_date;
    }
	
	public boolean deleteNewsItem(long rowId, long source_id) {
        // account_id limits the delete to this account's copy of the row.
        return mDbHelper.getWritableDatabase().delete("news", "_id=? AND account_id=?", new String[] {Long.toString(rowId), Long.toString(source_id)}) > 0;
    }
	
	public Photo fetchPhotoFull(long photo_id, long owner_id) {
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        Cursor mCursor = null;
        try {
	        mCursor = db.query("photos", new String[] { "src","src_big", "phototext", "album_id", "created", "width", "height"},
	                "photo_id=? AND owner_id=?",
	                new String[]{Long.toString(photo_id), Long.toString(owner_id)}, null, null,
	                null, "1");
	        if (mCursor == null) return null;
	        if (mCursor.getCount() == 0) {
	        	mCursor.close();
	            return null;
	        }
	        mCursor.moveToFirst();
	        Photo p = new Photo();
	        // Only the fields selected above are filled; sizes beyond src_big, coordinates and
	        // likes stay unset.
	        p.pid = photo_id;
	        p.src = mCursor.getString(0);
	        p.src_big = mCursor.getString(1);
	        // Photo keeps owner_id as a string, the same form updatePhoto binds in its WHERE
	        // clause.
	        p.owner_id = Long.toString(owner_id);
	        p.phototext = mCursor.getString(2);
	        p.aid = mCursor.getLong(3);
	        p.created = mCursor.getLong(4);
	        p.width = mCursor.getInt(5);
	        p.height = mCursor.getInt(6);
	        mCursor.close();
	        return p;
        } finally {
        	if(mCursor!=null) mCursor.close();
        }
    }	
	
	
	public Photo fetchPhoto(long photo_id, long owner_id, long source_id) {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT p.photo_id, p.src, p.src_big, p.src_xbig, p.src_xxbig, p.src_xxxbig, p.owner_id, p.phototext, p.album_id, wl.[like] as [like], p.like_count as like_count, p.comments_count as comments_count ,p.lat as lat, p.lon as lon FROM photos as p LEFT JOIN wall_like as wl on wl.post_id=p.photo_id AND wl.wall_owner_id=p.owner_id AND wl.account_id=? AND wl.type=1 WHERE p.photo_id=? AND p.owner_id=? LIMIT 1", new String[]{Long.toString(source_id), Long.toString(photo_id), Long.toString(owner_id)});
        if (c == null) return null;
        if (c.getCount() == 0) {
        	c.close();
            return null;
        }
        // getCount is at least 1 here, so get(0) exists; getPhotos closes the cursor.
        return getPhotos(c).get(0);
    }
	
	public boolean updatePhoto(Photo photo) {
		ContentValues initialValues = new ContentValues();
		
		// Empty strings and zero numbers are skipped so a partial Photo does not overwrite cached
		// values; the flip side is that this method can never clear a field to empty or zero.
		if(photo.src!=null && !photo.src.equals("")) initialValues.put("src", photo.src);
		if(photo.src_big!=null && !photo.src_big.equals("")) initialValues.put("src_big", photo.src_big);
		if(photo.src_xbig!=null && !photo.src_xbig.equals("")) initialValues.put("src_xbig", photo.src_xbig);
		if(photo.src_xxbig!=null && !photo.src_xxbig.equals("")) initialValues.put("src_xxbig", photo.src_xxbig);
		if(photo.src_xxxbig!=null && !photo.src_xxxbig.equals("")) initialValues.put("src_xxxbig", photo.src_xxxbig);
		if(photo.aid!=0) initialValues.put("album_id", photo.aid);
		if(photo.phototext!=null && !photo.phototext.equals("")) initialValues.put("phototext", photo.phototext);
		if(photo.created!=0) initialValues.put("created", photo.created);
		if(photo.like_count!=null) initialValues.put("like_count", photo.like_count);
		if(photo.comments_count!=null) initialValues.put("comments_count", photo.comments_count);
		if(photo.width!=0) initialValues.put("width", photo.width);
		if(photo.height!=0) initialValues.put("height", photo.height);
		if(photo.lat!=null) initialValues.put("lat", photo.lat);
		if(photo.lon!=null) initialValues.put("lon", photo.lon);
		
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        // Returns false when no row matched, which createOrUpdatePhoto takes as the signal to
        // insert.
        return db.update("photos", initialValues, "photo_id=? AND owner_id=?", new String[] {Long.toString(photo.pid), photo.owner_id}) > 0;
	}
	
	public boolean updatePhotoAlbumId(long photo_id, long owner_id, long album_id) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("album_id", album_id);
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        return db.update("photos", initialValues, "photo_id=? AND owner_id=?", new String[] {Long.toString(photo_id), Long.toString(owner_id)}) > 0;
	}
	
	public boolean updatePhotoText(long photo_id, long owner_id, String text) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("phototext", text);
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        return db.update("photos", initialValues, "photo_id=? AND owner_id=?", new String[] {Long.toString(photo_id), Long.toString(owner_id)}) > 0;
	}
	
	public boolean updatePhotoLikes(long photo_id, long owner_id, long likes) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("like_count", likes);
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        return db.update("photos", initialValues, "photo_id=? AND owner_id=?", new String[] {Long.toString(photo_id), Long.toString(owner_id)}) > 0;
	}
	
	public long createPhoto(Photo photo) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("photo_id", photo.pid);
		initialValues.put("owner_id", photo.owner_id);
		initialValues.put("album_id", photo.aid);
		initialValues.put("src", photo.src);
		initialValues.put("src_big", photo.src_big);
		initialValues.put("src_xbig", photo.src_xbig);
		initialValues.put("src_xxbig", photo.src_xxbig);
		initialValues.put("src_xxxbig", photo.src_xxxbig);
		initialValues.put("phototext", photo.phototext);
		initialValues.put("created", photo.created);
		if(photo.like_count!=null) initialValues.put("like_count", photo.like_count);
		if(photo.comments_count!=null) initialValues.put("comments_count", photo.comments_count);
		initialValues.put("width", photo.width);
		initialValues.put("height", photo.height);
		if(photo.lat!=null) initialValues.put("lat", photo.lat);
		if(photo.lon!=null) initialValues.put("lon", photo.lon);
		
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		
        // insertOrThrow raises an SQLException on failure instead of returning -1; null counts and
        // coordinates are left out so the column defaults apply.
        return db.insertOrThrow("photos", null, initialValues);
    }
	
	/**
	 * All photos go in one transaction: one failing insert rolls back the whole batch, and the
	 * commit happens once instead of per row.
	 */
	public void createOrUpdatePhotos(ArrayList<Photo> photos, long source_id) {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			for (Photo p : photos) {
				createOrUpdatePhoto(p, source_id);
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Update first and insert only if nothing matched, so repeated syncs do not duplicate a photo.
	 */
	public void createOrUpdatePhoto(Photo p, long source_id) {
		if(!updatePhoto(p))
			createPhoto(p);
		
		if(p.user_likes != null)
			createOrUpdateWallLike(Long.parseLong(p.owner_id), p.pid, source_id, p.user_likes, 1);//add wall like
		
	}
	
	public Cursor fetchPhotos(long album_id, long album_owner_id, long source_id) {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
        // The caller owns the returned cursor. Rows come in albumphoto insertion order via ap._id.
        Cursor c = db.rawQuery("SELECT p.photo_id, p.src, p.src_big, p.src_xbig, p.src_xxbig, p.src_xxxbig, p.owner_id, p.phototext, p.album_id, wl.[like] as [like], p.like_count as like_count, p.comments_count as comments_count ,p.lat as lat, p.lon as lon FROM albumphoto as ap JOIN photos as p on p.photo_id=ap.photo_id AND p.owner_id=ap.photo_owner_id LEFT JOIN wall_like as wl on wl.post_id=p.photo_id AND wl.wall_owner_id=p.owner_id AND wl.account_id=? AND wl.type=1 WHERE ap.album_id=? AND ap.album_owner_id=? ORDER BY ap._id", new String[]{Long.toString(source_id), Long.toString(album_id), Long.toString(album_owner_id)});
        return c;
	}
	
	/**
	 * The cursor is always closed here, even on an exception, so the caller must not use it
	 * afterwards. Rows are read from the current position on, so a cursor that was already moved
	 * to its first row loses that row.
	 */
	public ArrayList<Photo> getPhotos(Cursor c) {
		ArrayList<Photo> photos = null;
		try {
			photos = new ArrayList<Photo>();
			int album_id_index = c.getColumnIndex("album_id");
			while(c.moveToNext()) {
				Photo p = new Photo();
				String pid = c.getString(c.getColumnIndex("photo_id"));
				if (pid != null && pid.length() != 0)
					p.pid = Long.parseLong(pid);
				p.src = c.getString(c.getColumnIndex("src"));
				p.src_big = c.getString(c.getColumnIndex("src_big"));
				p.src_xbig = c.getString(c.getColumnIndex("src_xbig"));
				p.src_xxbig = c.getString(c.getColumnIndex("src_xxbig"));
				p.src_xxxbig = c.getString(c.getColumnIndex("src_xxxbig"));
				p.owner_id = Long.toString(c.getLong(c.getColumnIndex("owner_id")));
				p.phototext = c.getString(c.getColumnIndex("phototext"));
				
				// album_id, like and the counts are optional so cursors without those columns can
				// be read; src, phototext, lat and lon must be present.
				if(album_id_index!=-1)
					p.aid = c.getLong(album_id_index);
				
				int user_like_index = c.getColumnIndex("like");
				if(user_like_index!=-1) {
					// A missing wall_like row from the LEFT JOIN yields NULL here, so only a
					// stored 1 counts as liked.
					p.user_likes =  c.getLong(user_like_index) == 1;
				}
				
				int like_count_index = c.getColumnIndex("like_count");
				if(like_count_index!=-1) {
					p.like_count = c.getInt(like_count_index);
				}
				
				int comments_count_index = c.getColumnIndex("comments_count");
				if(comments_count_index!=-1) {
					p.comments_count = c.getInt(comments_count_index);
				}
				
				p.lat = c.getString(c.getColumnIndex("lat"));
				p.lon = c.getString(c.getColumnIndex("lon"));
				photos.add(p);
			}
		}
		finally {
			c.close();
		}
		return photos;
	}
	
	
	public boolean deletePhoto(long owner_id, long pid) {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		return db.delete("photos", "owner_id=? AND photo_id=?", new String[]{Long.toString(owner_id), Long.toString(pid)}) > 0;
	}

	/**
	 * Removes link rows whose news row is gone; run after news rows are deleted, since nothing
	 * else cascades.
	 */
	public void deleteUnusedNewsPhotos() {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
        db.execSQL("delete from news_photo where _id in (select np._id from news_photo as np left join news as n on np.news_id=n._id where n._id is null)");
	}
	
	public long createNewsPhoto(long news_id, long photo_id, long photo_owner_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("news_id", news_id);
        initialValues.put("photo_id", photo_id);
        initialValues.put("photo_owner_id", photo_owner_id);
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        return db.insertOrThrow("news_photo", null, initialValues);
    }

	public void deleteUnusedNewsPhotoTags() {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
        db.execSQL("delete from news_phototags where _id in (select np._id from news_phototags as np left join news as n on np.news_id=n._id where n._id is null)");
	}
	
	public long createNewsPhotoTag(long news_id, long photo_id, long photo_owner_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("news_id", news_id);
        initialValues.put("photo_id", photo_id);
        initialValues.put("photo_owner_id", photo_owner_id);
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        return db.insertOrThrow("news_phototags", null, initialValues);
    }

	public void deleteUnusedNewsFriend() {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
        db.execSQL("delete from news_friend where _id in (select nf._id from news_friend as nf left join news as n on nf.news_id=n._id where n._id is null)");
	}
	
	public long createNewsFriend(long news_id, long user_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("news_id", news_id);
        initialValues.put("user_id", user_id);
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
        return db.insertOrThrow("news_friend", null, initialValues);
    }
	
	
	public long createMessage(Message message, long source_id, long group_id) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("message_id", message.mid);
		initialValues.put("account_id", source_id);
		initialValues.put("group_id", group_id);
		initialValues.put("date",message.date); 
		initialValues.put("uid", message.uid);
		initialValues.put("title", message.title);
		initialValues.put("body",message.body);
		
		initialValues.put("read_state",message.read_state?1:0);
		initialValues.put("is_out", message.is_out);
		// attachments must not be null here; an empty list stores 0.
		initialValues.put("have_attachments", message.attachments.size()>0?1:0);
		if(message.important!=null) initialValues.put("important", message.important? 1:0);
		
		//set up dialogs stuff
		initialValues.put("chat_id", ThreadIdHelper.makeThreadId(message.chat_id, message.uid));
		if (message.action != null) 
			initialValues.put("action", message.action);
		if (message.action_mid != null) 
			initialValues.put("action_mid", message.action_mid);
		if (message.action_text != null) 
			initialValues.put("action_text", message.action_text);
		if (message.update_time != 0)
			initialValues.put("update_time", message.update_time);
		
	
	    initialValues.put("attachments", serializeAttachments(message.attachments));

		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		return db.insertOrThrow("messages", null, initialValues);
	}

	/**
	 * Only the read state, edit time and importance are changed; body and attachments of a known
	 * message keep their stored values.
	 */
	public boolean updateMessage(Message message, long user_id, long group_id){
		ContentValues initialValues = new ContentValues();
		initialValues.put("read_state", message.read_state ? 1 : 0);
		if (message.update_time != 0)
			initialValues.put("update_time", message.update_time);
		if (message.important!=null)
			initialValues.put("important", message.important ? 1 : 0);

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update("messages", initialValues, "message_id=? AND account_id=? AND group_id=?",
				new String[] { Long.toString(message.mid), Long.toString(user_id), Long.toString(group_id) }) > 0;
	}

	public boolean updateMessageText(long message_id, long account_id, long group_id, String body_compressed){
		ContentValues initialValues = new ContentValues();
		initialValues.put("body", body_compressed);
		// The edit time is stored in seconds, so 12345678 ms becomes 12345.
		initialValues.put("update_time", System.currentTimeMillis()/1000);

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update("messages", initialValues, "message_id=? AND account_id=? AND group_id=?",
				new String[]{Long.toString(message_id), Long.toString(account_id), Long.toString(group_id)}) > 0;
	}
	
	public boolean createOrUpdateMessages(ArrayList<Message> messages, long user_id, long group_id) {
		return createOrUpdateMessages(messages, user_id, false, group_id);
	}

	public boolean createOrUpdateMessages(ArrayList<Message> messages, long user_id, boolean ensureChats, long group_id) {
		boolean noError = false;
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			try {
				for (Message message : messages) {
					// The flag is ORed over the batch, so the result is true when at least one
					// message was newly inserted, not when no error occurred.
					noError |= createOrUpdateMessage(message, user_id, ensureChats, group_id);
				}
			} catch(Throwable ex){
				ex.printStackTrace();
				Helper.reportError(ex);
			}
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
		 
		return noError;
	}

	/**
	 * Recreates messages for the specific thread.
	 */
	public void recreateMessages(ArrayList<Message> messages, long threadId, long localId, long user_id, long group_id){
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			//remove actual data
			KApplication.db.deleteMessageThread(threadId, localId, user_id, group_id);
			//create new
			KApplication.db.createOrUpdateMessages(messages, user_id, group_id);

			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
	}


    public void createOrUpdateDialogs(ArrayList<Message> messages, long user_id, boolean isMessages, long group_id, Collection<Long> idsToPreserve) {
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.beginTransaction(); 
        try { 
        	
	       	if (isMessages) {
	       		// With a null or empty collection no chat_id is excluded, so every chat row of
	       		// this account and group is deleted before the list is rebuilt.
	       		String conditionToPreserve = "";
	       		if(idsToPreserve!=null && idsToPreserve.size()!=0)
	       			conditionToPreserve = " AND chat_id not in(" + TextUtils.join(",", idsToPreserve) + ") ";
		
				String query = "DELETE FROM chat WHERE account_id=? AND group_id=?"+conditionToPreserve;
        		db.execSQL(query, new String []{Long.toString(user_id), Long.toString(group_id)});
        	}
        	
        	for (Message message : messages) { 
            	// ensureChatExist is false here because the chat row is updated or created just
            	// below.
            	createOrUpdateMessage(message, user_id, false, group_id);
            	
            	// Members are rebuilt only for a positive chat_id that arrives with a member list;
            	// other dialogs keep whatever member rows they had.
            	if(message.chat_id!=null && message.chat_id>0 && message.chat_members!=null) {
            		recreateChatMembers(message.chat_id, message.chat_members);
            	}
            	    		
                long thread_id = ThreadIdHelper.makeThreadId(message.chat_id, message.uid);
        		boolean chatExists = updateChat(message, thread_id, user_id, group_id);//update chat data 
                if (!chatExists) { 
                	createChat(thread_id, message.title, message.photo_100, user_id, message.unread_count, group_id);//create chat 
                } 
            	    
            }
        	db.setTransactionSuccessful(); 
        } finally { 
            db.endTransaction(); 
        }

    }
    
	//insert or create message; returns true if new message has created
    public boolean createOrUpdateMessage(Message message,
			long user_id, boolean ensureChatExist, long group_id) {
		boolean noError = false;
		// Attached objects are stored whether the message turns out to be new or already known.
		createAttachedObjects(message.attachments, user_id);

		// Update comes first; an insert happens only when no row matched message_id, account_id
		// and group_id, so a message is never stored twice for one account and group.
		int cnt = updateMessage(message, user_id, group_id) ? 1 : 0;
		if (cnt == 0) {
			createMessage(message, user_id, group_id);
    		long thread_id = ThreadIdHelper.makeThreadId(message.chat_id, message.uid);
			//ensure chat exist
			if(ensureChatExist) {
				ensureChatExists(thread_id, user_id, group_id);
			}
			noError = true;
		}
		return noError;
	}

}
