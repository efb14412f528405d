package com.elvaza.kate.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.NewsItem;
import com.elvaza.kate.api.WallMessage;
import java.util.ArrayList;

public class DataHelper
{
	private OpenHelper mDbHelper;


	public String fetchCountry(long _id)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		Cursor mCursor = dbh.query("countries", new String [] {"name"}, "_id=?", toArg(_id), null, null, null,"1");
		// A null cursor or an unknown _id both give null.
		if(mCursor==null)
			return null;
		mCursor.moveToFirst();
		if(mCursor.getCount()==0)
		{
			mCursor.close();
			return null;
		}
		String name= mCursor.getString(mCursor.getColumnIndex("name"));
		mCursor.close();
		return name;
	}
	public long createCountry(long _id, String name)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", _id);
		initialValues.put("name", name);
		return dbh.insert("countries", null, initialValues);
	}

	public Audio fetchAudio(long _aid, long _owner_id)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		Cursor mCursor = dbh.query("audio", new String [] {"artist", "duration", "lyrics_id", "title", "url"}, 
				"audio_id=? AND owner_id=?", new String[]{Long.toString(_aid), Long.toString(_owner_id)}, null, null, null,"1");
		if(mCursor==null)
			return null;
		mCursor.moveToFirst();
		if(mCursor.getCount()==0)
		{
			mCursor.close();
			return null;
		}
		Audio audio=new Audio();
		audio.aid=_aid;
		audio.artist= mCursor.getString(0);
		audio.duration= mCursor.getLong(1);
		audio.lyrics_id=mCursor.getLong(2);
		audio.owner_id=_owner_id;
		audio.title=mCursor.getString(3);
		audio.url=mCursor.getString(4);
		mCursor.close();
		return audio;
	}

	/**
	 * The cursor must be positioned before its first row, because moveToNext is called before each
	 * read. The cursor is not closed here.
	 */
	private ArrayList audioCursorToArray(Cursor mCursor)
	{
		int cp_aid=mCursor.getColumnIndex("audio_id");
		int cp_artist=mCursor.getColumnIndex("artist");
		int cp_duration=mCursor.getColumnIndex("duration");
		int cp_owner_id=mCursor.getColumnIndex("owner_id");
		int cp_title=mCursor.getColumnIndex("title");
		int cp_url=mCursor.getColumnIndex("url");
		int cp_lyrics_id=mCursor.getColumnIndex("lyrics_id");
		int cp_genre_id=mCursor.getColumnIndex("genre_id");

		ArrayList audios= new ArrayList<Audio>();
		while (mCursor.moveToNext())
		{
			Audio a=new Audio();
			a.aid=mCursor.getLong(cp_aid);

			a.artist= mCursor.getString(cp_artist);
			a.duration=mCursor.getLong(cp_duration);
			a.owner_id=mCursor.getLong(cp_owner_id);
			a.title=mCursor.getString(cp_title);
			a.url=mCursor.getString(cp_url);
			a.lyrics_id=mCursor.getLong(cp_lyrics_id);
			// A NULL genre_id leaves track_genre_id at its default rather than reading it as 0.
			if (!mCursor.isNull(cp_genre_id)) {
				a.track_genre_id=mCursor.getInt(cp_genre_id);
			}
			audios.add(a);
		}
		return audios;

	}

	public boolean updateAudio(Audio audio)
	{
		ContentValues values = new ContentValues();
		// The where clause below still uses owner_id, so a zero owner_id only matches rows stored
		// with owner_id 0.
		if(audio.owner_id!=0)
			values.put("owner_id", audio.owner_id);
		if(audio.artist!=null)
			values.put("artist", audio.artist);
		if(audio.title!=null)
			values.put("title", audio.title);
		values.put("duration", audio.duration);
		if(audio.url!=null)
			values.put("url", audio.url);
		if (audio.lyrics_id!=null)
			values.put("lyrics_id", audio.lyrics_id);
		// genre_id is always written, so a zero track_genre_id overwrites a stored genre.
		// createAudio leaves the column unset for zero instead.
		values.put("genre_id", audio.track_genre_id);
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		int x= dbh.update("audio", values, "audio_id=? AND owner_id=?",
				new String[]{Long.toString(audio.aid), Long.toString(audio.owner_id)});
		return x>0;
	}
	public long createAudio(Audio audio)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("audio_id", audio.aid);
		initialValues.put("owner_id", audio.owner_id);
		initialValues.put("artist", audio.artist);
		initialValues.put("title", audio.title);
		initialValues.put("duration", audio.duration);
		initialValues.put("url", audio.url);
		initialValues.put("lyrics_id", audio.lyrics_id);
		if (audio.track_genre_id != 0) {
			initialValues.put("genre_id", audio.track_genre_id);
		}
		return dbh.insertOrThrow("audio", null, initialValues);
	}

	public void createOrUpdateAudios(ArrayList<Audio> audios)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		dbh.beginTransaction();
		try
		{
			// Every audio is written in one transaction. An exception from any item rolls back the
			// whole batch.
			for (Audio audio:audios)
				createOrUpdateAudio(audio);

			dbh.setTransactionSuccessful();
		}
		finally
		{
			dbh.endTransaction();
		}
	}
	public void createOrUpdateAudio(Audio audio)
	{
		// Update first, insert only if no row matched audio_id and owner_id. A duplicate that
		// still fails insertion makes insertOrThrow throw.
		boolean b=updateAudio(audio);
		if(!b)
			createAudio(audio);
	}

	/**
	 * The delete and the reinserts run in one transaction, so an exception in any post rolls
	 * everything back and the old rows stay.
	 */
	public void recreateWallPosts(long owner_id, ArrayList<WallMessage> wallPosts, long loggedInUserId)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		dbh.beginTransaction();
		try
		{
			KApplication.db.deleteWallPosts(owner_id);
			// Passing false skips the per-post lookup, so every post is inserted with
			// insertOrThrow; this relies on the delete above having removed this owner's rows.
			for (WallMessage wp:wallPosts)
				createOrUpdateWallPost(wp, loggedInUserId, false);

			dbh.setTransactionSuccessful();
		}
		finally
		{
			dbh.endTransaction();
		}
	}

	public void createOrUpdateWallPosts(ArrayList<WallMessage> wallPosts, long loggedInUserId)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		dbh.beginTransaction();
		try
		{
			for (WallMessage wp:wallPosts)
				createOrUpdateWallPost(wp, loggedInUserId, true);

			dbh.setTransactionSuccessful();
		}
		finally
		{
			dbh.endTransaction();
		}
	}
	public void createOrUpdateWallPost(WallMessage wallPost, long loggedInUserId, boolean requestToCache)
	{
		// This must run before attachments are handled, because it merges the first copy_history
		// entry's attachments into wallPost.attachments.
		repostCompatibilityHack (wallPost);
		// Attachments.
		if (wallPost.attachments != null) {
			createAttachedObjects(wallPost.attachments, loggedInUserId);
		}

		Long id=null;
		if(requestToCache){
			id=fetchWallPost(wallPost.id, wallPost.to_id);
		}
		if(id==null){
			createWallPost(wallPost, loggedInUserId);
		}
		else{
			updateWallPost(wallPost, loggedInUserId, id);
		}
	}

	// Folds the first entry of copy_history into the post's own repost fields.
	public static void repostCompatibilityHack(WallMessage post) {
		if (post == null || post.copy_history == null) {
			return;
		}
		// The link is appended to the first entry's text before that text is copied into the post,
		// so the folded text ends with a link to the second entry.
		if (post.copy_history.size() > 1) {
			post.copy_history.get(0).text += "\n\nhttps://social.example/wall" + post.copy_history.get(1).to_id + "_" + post.copy_history.get(1).id;
		}
		if (post.copy_history.size() <= 0){
			post.copy_history = null;
			return;
		}
		post.copy_text = post.text;
		post.text = post.copy_history.get(0).text;
		// The post's own text moves to copy_text and its own attachments are appended after the
		// first entry's attachments. The first entry's list object is reused and grows.
		ArrayList<Attachment> oldText = post.attachments;
		post.attachments = post.copy_history.get(0).attachments;
		if (oldText!=null && oldText.size()!=0) {
			if (post.attachments==null)
				post.attachments = new ArrayList<Attachment>();
			post.attachments.addAll(oldText);
		}
		// Here the repost owner comes from the entry's from_id; the NewsItem overload uses to_id
		// and also sets copy_post_id.
		post.copy_owner_id = post.copy_history.get(0).from_id;
		// Remove copy_history.
		post.copy_history = null;
	}

	public static void repostCompatibilityHack(NewsItem post) {
		if (post.copy_history == null) {
			return;
		}
		if (post.copy_history.size() > 1) {
			// Entries of copy_history must be WallMessage, or the casts throw ClassCastException.
			WallMessage first = (WallMessage) post.copy_history.get(0);
			WallMessage second = (WallMessage) post.copy_history.get(1);
			first.text += "\n\nhttps://social.example/wall" + second.to_id + "_" + second.id;
		}
		if (post.copy_history.size() <= 0){
			post.copy_history = null;
			return;
		}
		WallMessage original = (WallMessage) post.copy_history.get(0);
		post.copy_text = post.text;
		post.text = original.text;
		ArrayList<Attachment> oldText = post.attachments;
		post.attachments = original.attachments;
		if (oldText!=null && oldText.size()!=0) {
			if (post.attachments==null)
				post.attachments = new ArrayList<Attachment>();
			post.attachments.addAll(oldText);
		}
		post.copy_owner_id = original.to_id;
		post.copy_post_id = original.id;
		// Remove copy_history.
		post.copy_history = null;
	}

	/**
	 * Returns the local _id of the first matching row, or null when the post is not cached.
	 */
	public Long fetchWallPost(long _post_id, long _to_id)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		Cursor mCursor = dbh.query("wall", new String[]{"_id"}, 
				"post_id=? AND to_id=?", new String[]{Long.toString(_post_id), Long.toString(_to_id)}, 
				null, null, null,"1");
		if(mCursor==null)
			return null;
		mCursor.moveToFirst();
		if(mCursor.getCount()==0)
		{
			mCursor.close();
			return null;
		}
		Long _id= mCursor.getLong(0);
		mCursor.close();
		return _id;
	}

	public WallMessage fetchWallPostFull(long post_id, long to_id, long userId)
	{
			SQLiteDatabase dbh = mDbHelper.getWritableDatabase();

			// [like] is bracketed because LIKE is an SQL keyword. The first three arguments fill
			// the join, the last two fill the where clause.
			Cursor mCursor = dbh.rawQuery("select w.post_id as post_id"+
					", w.date as date"+
					", w.from_id as from_id"+
					", w.text as text"+
					", w.to_id as to_id"+
					", w.likes_count as likes_count"+
					", wl.[like] as [like]"+
					", wl.reposted as reposted"+
					", w.signer_id as signer_id"+
					", w.reposts_count as reposts_count"+
					",w.comments_count as comments_count"+
					", w.copy_owner_id as copy_owner_id"+
					", w.copy_text as copy_text"+
					", w.post_type as post_type"+
					", w.views as views"+
					", w.attachments as attachments"+
					", w.copyright_link as copyright_link"+
					", w.copyright_name as copyright_name"+
					", w.created_by as created_by"+
					" from wall as w left join wall_like as wl on wl.wall_owner_id=? AND wl.post_id"+
					"=? AND wl.account_id"+
					"=? AND wl.type=0"+
					" where w.to_id"+
					"=? AND w.post_id=?"+
					"limit 0,1",
					new String[]{Long.toString(to_id), Long.toString(post_id), Long.toString(userId), Long.toString(to_id), Long.toString(post_id)});
			if(mCursor.getCount()==0)
			{
				mCursor.close();
				return null;
			}
			mCursor.moveToFirst();
			WallMessage w= new WallMessage();
			w.id=post_id;
			w.to_id=to_id;
			w.text=mCursor.getString(mCursor.getColumnIndex("text"));
			w.from_id=mCursor.getLong(mCursor.getColumnIndex("from_id"));
			w.copy_owner_id=mCursor.getLong(mCursor.getColumnIndex("copy_owner_id"));
			w.copy_text=mCursor.getString(mCursor.getColumnIndex("copy_text"));
			w.date=mCursor.getLong(mCursor.getColumnIndex("date"));
			w.comment_count=mCursor.getLong(mCursor.getColumnIndex("comments_count"));
			w.like_count=mCursor.getInt(mCursor.getColumnIndex("likes_count"));
			w.user_like=mCursor.getInt(mCursor.getColumnIndex("like"))==1;
			w.signer_id=mCursor.getLong(mCursor.getColumnIndex("signer_id"));
			w.reposts_count=mCursor.getInt(mCursor.getColumnIndex("reposts_count"));
			w.post_type=mCursor.getInt(mCursor.getColumnIndex("post_type"));
			int cp_views=mCursor.getColumnIndex("views");
			if (!mCursor.isNull(cp_views)) {
				w.views=mCursor.getInt(cp_views);
			}
			// The left join leaves reposted NULL when no wall_like row exists, and user_reposted
			// then keeps its default.
			int cp__reposted=mCursor.getColumnIndex("reposted");
			if (!mCursor.isNull(cp__reposted)) {
				w.user_reposted=mCursor.getInt(cp__reposted)==1;
			}
			w.copyright_link=mCursor.getString(mCursor.getColumnIndex("copyright_link"));
			w.copyright_name=mCursor.getString(mCursor.getColumnIndex("copyright_name"));
			w.created_by=mCursor.getLong(mCursor.getColumnIndex("created_by"));


			// Attachments are stored as one serialized blob per post and rebuilt here for this
			// userId.
			byte[] attachments_blob=mCursor.getBlob(mCursor.getColumnIndex("attachments"));
			ArrayList<Attachment> attachments= deserializeAttachments(attachments_blob, userId);
			w.attachments=attachments;

			mCursor.close();
			return w;
	}
	public long createWallPost(WallMessage wallPost, long userId)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("post_id", wallPost.id);
		initialValues.put("from_id", wallPost.from_id);
		initialValues.put("to_id", wallPost.to_id);
		initialValues.put("date", wallPost.date);
		initialValues.put("text", wallPost.text);
		initialValues.put("comments_count", wallPost.comment_count);
		initialValues.put("copy_owner_id", wallPost.copy_owner_id);
		initialValues.put("copy_text", wallPost.copy_text);
		initialValues.put("signer_id", wallPost.signer_id);
		initialValues.put("post_type", wallPost.post_type);
		if (wallPost.views != null)
			initialValues.put("views", wallPost.views);
		initialValues.put("likes_count", wallPost.like_count);
		// Besides the wall row, this writes the user's like and repost state to wall_like with
		// type 0.
		createOrUpdateWallLike(wallPost.to_id, wallPost.id, userId, wallPost.user_like, 0, wallPost.user_reposted);
		initialValues.put("reposts_count", wallPost.reposts_count);
		initialValues.put("is_pinned", wallPost.is_pinned ? 1 : 0);

		if (wallPost.copyright_link!=null) {
			initialValues.put("copyright_link", wallPost.copyright_link);
		}
		if (wallPost.copyright_name!=null) {
			initialValues.put("copyright_name", wallPost.copyright_name);
		}
		initialValues.put("created_by", wallPost.created_by);

		byte[] attachments_array=serializeAttachments(wallPost.attachments);
		initialValues.put("attachments", attachments_array);

		return dbh.insertOrThrow("wall", null, initialValues);
	}

	public boolean updateWallPost(WallMessage wallPost, long userId, long _id)
	{
		// Only counters, pin state, views and attachments are refreshed. Text, date, author and
		// copy fields keep their stored values.
		ContentValues values = new ContentValues();
		values.put("comments_count", wallPost.comment_count);
		values.put("post_type", wallPost.post_type);
		values.put("likes_count", wallPost.like_count);
		createOrUpdateWallLike(wallPost.to_id, wallPost.id, userId, wallPost.user_like, 0, wallPost.user_reposted);
		values.put("reposts_count", wallPost.reposts_count);
		values.put("is_pinned", wallPost.is_pinned ? 1 : 0);
		if (wallPost.views != null)
			values.put("views", wallPost.views);

		byte[] attachments_array=serializeAttachments(wallPost.attachments);
		values.put("attachments", attachments_array);

		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		// The row is matched by post_id and to_id, not by the _id argument.
		dbh.update("wall", values, "post_id=? AND to_id=?", new String[]{Long.toString(wallPost.id), Long.toString(wallPost.to_id)});
		return true;
	}
	public void updatePostLikes(long post_id, long source_id, Long likes_count, Boolean user_like, long userId,
	                            Integer reposts_count, Boolean user_reposted)
	{
		ContentValues values = new ContentValues();
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		//wall
		if(likes_count!=null)
			values.put("likes_count", likes_count);
		if(reposts_count!=null)
			values.put("reposts_count", reposts_count);
		if(values.size()>0)
			mDb.update("wall", values, "post_id=? AND to_id=?", new String[]{Long.toString(post_id), Long.toString(source_id)});

		//news
		values.clear();
		// The news table names this column like_count, not likes_count.
		if(likes_count!=null)
			values.put("like_count", likes_count);
		if(reposts_count!=null)
			values.put("reposts_count", reposts_count);
		if(user_like!=null)
			values.put("user_like", user_like? 1 : 0);
		if(user_reposted!=null)
			values.put("user_reposted", user_reposted? 1 : 0);
		// News rows are kept per account, so only this userId's copy is changed.
		if(values.size()>0)
			mDb.update("news", values, "post_id=? AND source_id=? AND account_id=?",
					new String[]{Long.toString(post_id), Long.toString(source_id), Long.toString(userId)});

		//wall_like
		if(user_like!=null)
			createOrUpdateWallLike(source_id, post_id, userId, user_like, 0, user_reposted);
	}

	/**
	 * The caller owns the returned cursor and must close it. Rows come in insertion order of _id.
	 */
	public Cursor fetchWallPosts(long userId, long loggedInUserId)
	{
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		Cursor mCursor =  mDb.rawQuery("select w._id as _id"+
				", w.post_id as post_id"+
				", w.date as date"+
				", w.from_id as from_id"+
				", w.text as text"+
				", w.to_id as to_id"+
				", w.likes_count as likes_count"+
				", wl.[like] as [like]"+
				", wl.reposted as reposted"+
				", w.signer_id as signer_id"+
				", w.reposts_count as reposts_count"+
				",w.comments_count as comments_count"+
				", w.copy_owner_id as copy_owner_id"+
				", w.copy_text as copy_text"+
				", w.post_type as post_type"+
				", w.is_pinned as is_pinned"+

				", w.copyright_name as copyright_name"+
				", w.copyright_link as copyright_link"+

				", g.photo_medium as photo_medium"+
				", g.name as name"+
				", w.attachments as attachments"+
				", u.first_name as first_name"+
				", u.last_name as last_name"+
				", u.photo_medium_rec as photo_medium_rec"+
				", w.views as views"+
				" from wall as w left join users as u on w.from_id=u._id"+
				" left join groups as g on -w.from_id=g._id"+
				
				" left join wall_like as wl on wl.wall_owner_id=? AND wl.post_id"+
				"=w.post_id AND wl.account_id"+
				"=? AND wl.type=0"+
						
				" where w.to_id"+
				"=? order by w._id", new String[]{Long.toString(userId), Long.toString(loggedInUserId), Long.toString(userId)});
		return mCursor;
	}

	/**
	 * True only if at least one row was deleted.
	 */
	public boolean deleteWallPost(long post_id, long owner_id)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		int x= dbh.delete("wall", "post_id=? AND to_id=?", new String[]{Long.toString(post_id), Long.toString(owner_id)});		
		return x>0;
	}
	public void deleteWallPosts(long owner_id)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		dbh.delete("wall", "to_id=?", toArg(owner_id));		
	}

}
