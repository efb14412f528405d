package com.elvaza.kate.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.elvaza.kate.api.User;

public class DataHelper
{
	private final Context		mCtx;
	private OpenHelper mDbHelper;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * @param ctx the Context within which to work
	 */
	public DataHelper(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Creates the database helper and enables write-ahead logging.
	 */
	public void open()
	{
		mDbHelper = new OpenHelper(mCtx);
		mDbHelper.setWriteAheadLoggingEnabledWithReflection(true);
	}

	/**
	 * Only valid after open().
	 */
	public void close()
	{
		mDbHelper.close();
	}

    public void clearCache()
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // All the deletes share one transaction. If any statement throws, endTransaction runs
        // without the success flag and every table is rolled back together, so the cache is never
        // left half-cleared.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM users");
            db.execSQL("DELETE FROM news");
            db.execSQL("DELETE FROM friends");
            db.execSQL("DELETE FROM photos");
            db.execSQL("DELETE FROM news_photo");
            db.execSQL("DELETE FROM news_phototags");
            db.execSQL("DELETE FROM news_friend");
            db.execSQL("DELETE FROM news_note");
            db.execSQL("DELETE FROM messages");
            db.execSQL("DELETE FROM comments");
            db.execSQL("DELETE FROM albums");
            db.execSQL("DELETE FROM notes");
            db.execSQL("DELETE FROM cities");
            db.execSQL("DELETE FROM countries");
            //keep audio that is in the audio cache
            db.execSQL("DELETE FROM audio WHERE audio_id in (select au.audio_id from audio as au left join audio_cache as ac on ac.audio_id=au.audio_id where ac._id is NULL)");
            db.execSQL("DELETE FROM wall");
            db.execSQL("DELETE FROM graffiti");
            db.execSQL("DELETE FROM groups");
            db.execSQL("DELETE FROM user_group");
            //keep video that is in the video cache
            db.execSQL("DELETE FROM video WHERE _id in (select v._id from video as v left join video_cache as vc on vc.video_id=v.video_id AND vc.owner_id=v.owner_id where vc._id is NULL)");
            db.execSQL("DELETE FROM wall_like");
            db.execSQL("DELETE FROM attachments");
            db.execSQL("DELETE FROM poll");
            db.execSQL("DELETE FROM chat");
            db.execSQL("DELETE FROM group_topics");
            db.execSQL("DELETE FROM chat_members");
            db.execSQL("DELETE FROM fave_users");
            db.execSQL("DELETE FROM fave_links");
            db.execSQL("DELETE FROM fave_posts");
            db.execSQL("DELETE FROM docs");
            db.execSQL("DELETE FROM albumphoto");
            db.execSQL("DELETE FROM video_in_album");
            db.execSQL("DELETE FROM audio_albums");
            db.execSQL("DELETE FROM audio_in_list");
            db.execSQL("DELETE FROM fave_groups");
            // Must stay after the last DELETE. Anything that throws before this point leaves the
            // transaction unmarked, and all of the deletes are undone.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // VACUUM cannot run inside an open transaction, so it must stay after endTransaction.
        // Placed earlier it would fail, and the space freed by the deletes would not be given
        // back.
        vacuum();
    }

	//Пользователи
	public long createUser(User user)
	{
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", user.uid);
        // Every row written here is marked with is_full = 1.
        initialValues.put("is_full", 1);
        // The lower-cased copy is written only together with its original, so the two columns are
        // either both set or both left out. toLowerCase uses the default locale.
        if (user.first_name!=null) {
            initialValues.put("first_name", user.first_name);
            initialValues.put("first_name_lower", user.first_name.toLowerCase());
        }
        if (user.last_name!=null) {
            initialValues.put("last_name", user.last_name);
            initialValues.put("last_name_lower", user.last_name.toLowerCase());
        }
        if (user.nickname!=null) {
            initialValues.put("nickname", user.nickname);
            initialValues.put("nickname_lower", user.nickname.toLowerCase());
        }
		initialValues.put("photo", user.photo);
		initialValues.put("photo_medium_rec", user.photo_medium_rec);
		initialValues.put("photo_big", user.photo_big);
        if (user.photo_200!=null)
            initialValues.put("photo_200", user.photo_200);
        if (user.photo_400_orig!=null)
            initialValues.put("photo_400_orig", user.photo_400_orig);
		initialValues.put("domain", user.domain);
        initialValues.put("sex", user.sex);
		initialValues.put("birthdate", user.birthdate);
		initialValues.put("city", user.city);
		initialValues.put("country", user.country);
		initialValues.put("timezone", user.timezone);
		initialValues.put("has_mobile", user.has_mobile);
		initialValues.put("rate", user.rate);
        initialValues.put("mobile_phone", user.mobile_phone);
        initialValues.put("home_phone", user.home_phone);
        initialValues.put("university", user.university);
        initialValues.put("university_name", user.university_name);
        initialValues.put("faculty", user.faculty);
        initialValues.put("faculty_name", user.faculty_name);
        initialValues.put("graduation", user.graduation);
        // online and online_mobile are objects that may be null. When null, the column is left out
        // of the insert instead of being stored as 0. A set value is stored as 1 or 0.
        if (user.online!=null)
            initialValues.put("online", user.online?1:0);
        if (user.online_mobile!=null)
            initialValues.put("online_mobile", user.online_mobile?1:0);
        initialValues.put("status", user.status);
        if (user.relation!=null)
            initialValues.put("relation", user.relation);
        initialValues.put("last_seen", user.last_seen);
        initialValues.put("albums", user.albums_count);
        initialValues.put("photos", user.photo_count);
        initialValues.put("videos", user.videos_count);
        initialValues.put("audios", user.audios_count);
        initialValues.put("notes", user.notes_count);
        initialValues.put("friends", user.friends_count);
        initialValues.put("online_friends", user.online_friends_count);
        if (user.mutual_friends_count!=null)
            initialValues.put("mutual_friends", user.mutual_friends_count);
        initialValues.put("user_photos", user.user_photos_count);
        initialValues.put("groups", user.groups_count);
        initialValues.put("followers", user.followers_count);
        initialValues.put("gifts", user.gifts_count);
        if (user.verified!=null)
            initialValues.put("verified", user.verified);
		// The four crop columns are written only when a rect is present. fetchUserFull later reads
		// them back and treats all zeros as no rect.
		if (user.crop_photo_rect!=null) {
            initialValues.put("crop_photo_rect_x1", user.crop_photo_rect.x1);
            initialValues.put("crop_photo_rect_x2", user.crop_photo_rect.x2);
            initialValues.put("crop_photo_rect_y1", user.crop_photo_rect.y1);
            initialValues.put("crop_photo_rect_y2", user.crop_photo_rect.y2);
        }
		// Throws instead of returning -1 when the row can't be inserted, so callers must handle
		// the SQLException. Existing rows are never replaced here.
		return db.insertOrThrow("users", null, initialValues);
	}

	public User fetchUser(long user_id)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = 	db.query("users", new String[]{"_id", "first_name", "last_name",
					 "photo_medium_rec", "photo", "online", "online_mobile"}, "_id= ?", 
					toArg(user_id), null, null, null, "1");
		// Returns null when the user is not stored. The query asks for at most one row.
		if (c==null) return null;
		c.moveToFirst();
		if (c.getCount()==0)
			{ c.close(); return null; }
		User user = new User();
        user.uid=user_id;
		user.first_name = c.getString(c.getColumnIndex("first_name"));
		user.last_name = c.getString(c.getColumnIndex("last_name"));
		user.photo_medium_rec = c.getString(c.getColumnIndex("photo_medium_rec"));
		user.photo = c.getString(c.getColumnIndex("photo"));
        // Only a stored 1 counts as online. Both 0 and NULL read as false.
        user.online = c.getLong(c.getColumnIndex("online")) == 1;
        user.online_mobile = c.getLong(c.getColumnIndex("online_mobile")) == 1;
		c.close();
		return user;
	}

	public User fetchUserByDomain(String domain)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = 	db.query("users", new String[]{"_id", "first_name", "last_name",
				"photo_medium_rec", "photo", "online", "domain"}, "domain= ?",
                new String[] {domain}, null, null, null, "1");
		// Returns null when no row has this domain. If several rows share it, only the first one
		// returned is used. online_mobile is not read here.
		if (c==null) return null;
		c.moveToFirst();
		if (c.getCount()==0)
		{ c.close(); return null; }
		User user = new User();
		user.uid=c.getLong(c.getColumnIndex("_id"));
		user.first_name = c.getString(c.getColumnIndex("first_name"));
		user.last_name = c.getString(c.getColumnIndex("last_name"));
		user.photo_medium_rec = c.getString(c.getColumnIndex("photo_medium_rec"));
		user.photo = c.getString(c.getColumnIndex("photo"));
		user.online = c.getLong(c.getColumnIndex("online")) == 1;
		user.domain = c.getString(c.getColumnIndex("domain"));
		c.close();
		return user;
	}

    public User fetchUserFull(long user_id)
    {
        Cursor c = null;
        // The finally block closes the cursor on every path, including the early return when no
        // row matches and any exception from the reads.
        try{
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            c = db.query("users", new String[]{"_id", "first_name", "last_name",
                            "photo_medium_rec", "nickname", "photo", "photo_big", "photo_200",
                            "domain", "sex", "birthdate", "city", "country", "timezone", "has_mobile", "rate",
                            "mobile_phone", "home_phone", "university", "university_name", "faculty", "faculty_name", "graduation",
                            "online", "online_mobile", "status", "relation", "last_seen",
                            "albums", "photos", "audios", "videos", "notes", "friends",
                            "online_friends", "user_photos", "groups", "followers", "gifts", "posts", "photo_400_orig", "verified","mutual_friends",
                            "crop_photo_rect_x1", "crop_photo_rect_x2",
                            "crop_photo_rect_y1", "crop_photo_rect_y2"},
                    "_id= ?", toArg(user_id), null, null, null, "1");
            // Returns null when the user is not stored. The cursor is still closed by the finally
            // block.
            if (c==null) return null;
            c.moveToFirst();
            if (c.getCount()==0)
                return null;
            User user = new User();
            user.uid=user_id;
            user.first_name = c.getString(c.getColumnIndex("first_name"));
            user.last_name = c.getString(c.getColumnIndex("last_name"));
            user.nickname = c.getString(c.getColumnIndex("nickname"));
            user.photo = c.getString(c.getColumnIndex("photo"));
            user.photo_medium_rec = c.getString(c.getColumnIndex("photo_medium_rec"));
            user.photo_big = c.getString(c.getColumnIndex("photo_big"));
            user.photo_200 = c.getString(c.getColumnIndex("photo_200"));
            user.photo_400_orig = c.getString(c.getColumnIndex("photo_400_orig"));
            user.domain = c.getString(c.getColumnIndex("domain"));
            // On a NULL column getInt gives 0, so nullable columns are checked first and NULL
            // leaves the User field at its default. Columns read without a check, such as city or
            // relation, turn NULL into 0.
            if (!c.isNull(c.getColumnIndex("sex")))
                user.sex=c.getInt(c.getColumnIndex("sex"));
            user.birthdate = c.getString(c.getColumnIndex("birthdate"));
            user.city=c.getInt(c.getColumnIndex("city"));
            user.country=c.getInt(c.getColumnIndex("country"));
            user.timezone=c.getInt(c.getColumnIndex("timezone"));
            user.has_mobile=c.getInt(c.getColumnIndex("has_mobile")) == 1;
            user.rate=c.getInt(c.getColumnIndex("rate"));
            user.mobile_phone = c.getString(c.getColumnIndex("mobile_phone"));
            user.home_phone= c.getString(c.getColumnIndex("home_phone"));
            user.university=c.getInt(c.getColumnIndex("university"));
            user.university_name = c.getString(c.getColumnIndex("university_name"));
            user.faculty=c.getInt(c.getColumnIndex("faculty"));
            user.faculty_name = c.getString(c.getColumnIndex("faculty_name"));
            user.graduation=c.getInt(c.getColumnIndex("graduation"));
            user.online = c.getInt(c.getColumnIndex("online")) == 1;
            user.online_mobile = c.getInt(c.getColumnIndex("online_mobile")) == 1;
            user.status = c.getString(c.getColumnIndex("status"));
            user.relation=c.getInt(c.getColumnIndex("relation"));
            user.last_seen = c.getLong(c.getColumnIndex("last_seen"));
            user.albums_count=c.getInt(c.getColumnIndex("albums"));
            user.photo_count=c.getInt(c.getColumnIndex("photos"));
            user.videos_count=c.getInt(c.getColumnIndex("videos"));
            user.audios_count=c.getInt(c.getColumnIndex("audios"));
            user.notes_count=c.getInt(c.getColumnIndex("notes"));
            user.friends_count=c.getInt(c.getColumnIndex("friends"));
            if (!c.isNull(c.getColumnIndex("online_friends")))
                user.online_friends_count=c.getInt(c.getColumnIndex("online_friends"));
            user.user_photos_count=c.getInt(c.getColumnIndex("user_photos"));
            user.groups_count=c.getInt(c.getColumnIndex("groups"));
            user.followers_count=c.getInt(c.getColumnIndex("followers"));
            if (!c.isNull(c.getColumnIndex("gifts")))
                user.gifts_count=c.getInt(c.getColumnIndex("gifts"));
            // posts is read back here, but createUser never writes it, so it stays unset for rows
            // created there.
            if (!c.isNull(c.getColumnIndex("posts")))
                user.posts_count=c.getInt(c.getColumnIndex("posts"));
            if (!c.isNull(c.getColumnIndex("verified")))
                user.verified=c.getInt(c.getColumnIndex("verified"));
            if (!c.isNull(c.getColumnIndex("mutual_friends")))
                user.mutual_friends_count=c.getInt(c.getColumnIndex("mutual_friends"));
            User.Rect rect = new User.Rect();
            if (!c.isNull(c.getColumnIndex("crop_photo_rect_x1")))
                rect.x1 = c.getDouble(c.getColumnIndex("crop_photo_rect_x1"));
            if (!c.isNull(c.getColumnIndex("crop_photo_rect_x2")))
                rect.x2 = c.getDouble(c.getColumnIndex("crop_photo_rect_x2"));
            if (!c.isNull(c.getColumnIndex("crop_photo_rect_y1")))
                rect.y1 = c.getDouble(c.getColumnIndex("crop_photo_rect_y1"));
            if (!c.isNull(c.getColumnIndex("crop_photo_rect_y2")))
                rect.y2 = c.getDouble(c.getColumnIndex("crop_photo_rect_y2"));
            // An all-zero rect is treated as "no crop" and crop_photo_rect stays null. For
            // example, 0/0/0/0 is dropped, while x1=0, x2=0.5, y1=0, y2=1 is attached.
            if (rect.x1!=0 || rect.x2!=0 || rect.y1!=0 || rect.y2!=0)
                user.crop_photo_rect=rect;
            return user;
        }
        finally {
            if (c!=null)
                c.close();
        }
    }

    public User fetchUserTargetingParams(long user_id)
    {
        Cursor c = null;
        try{
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            c= 	db.query("users", new String[]{"sex", "birthdate"},  "_id= ?",
                    toArg(user_id), null, null, null, "1");
            if (c==null) return null;
            c.moveToFirst();
            if (c.getCount()==0)
                return null;
            User user = new User();
            // Reads by position, so 0 and 1 must follow the order of the projection above: sex,
            // then birthdate.
            if (!c.isNull(0))
                user.sex=c.getInt(0);
            user.birthdate = c.getString(1);
            return user;
        }
        finally {
            if (c!=null)
                c.close();
        }
    }

    /**
     * Changes only the status column. If no row has this id, nothing happens and nothing is
     * reported. A null status stores NULL.
     */
    public void updateStatus(long user_id, String status)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put("status", status);
        db.update("users",initialValues,"_id= ?",toArg(user_id));
    }

}
