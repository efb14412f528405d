/*
 * Local SQLite cache for a social-network client: it turns API model objects (users, groups,
 * friends, news, wall posts, messages, chats, photos, audio, video, documents, polls, favourites)
 * into table rows, and reads them back as models or as raw cursors for list screens. The database
 * is reached through the OpenHelper that open() creates, so open() must run before any other call,
 * and close() ends use of it. Most writes are upserts: an update keyed by the object's ids runs
 * first, and an insert follows only when no row changed. Batch methods wrap such loops in one
 * transaction, so a throwing insert rolls the whole batch back. Content without a table of its
 * own, such as attachments and ad statistics, is packed into versioned binary blobs by
 * serializeAttachments and serializeStats and unpacked by their deserialize counterparts. Like and
 * repost flags for posts, photos, videos and comments share the wall_like table and are told apart
 * by a numeric type.
 */
package com.elvaza.kate.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Page;
import java.util.ArrayList;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.NewsItem;
import com.elvaza.kate.api.Newsfeed;
import com.elvaza.kate.api.Photo;
import com.elvaza.utils.TranslitTransformer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import android.text.TextUtils;
import com.elvaza.kate.ThreadIdHelper;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.WallMessage;
import java.util.Collection;
import com.elvaza.kate.api.Album;
import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Note;
import com.elvaza.kate.api.Privacy;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.api.Audio;
import android.os.Build;
import com.elvaza.kate.ForwardedMessagesActivity;
import com.elvaza.kate.WallMessageActivity;
import com.elvaza.kate.api.Document;
import com.elvaza.kate.api.Geo;
import com.elvaza.kate.api.Gift;
import com.elvaza.kate.api.Link;
import com.elvaza.kate.api.Sticker;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import com.elvaza.kate.api.ChatMember;
import com.elvaza.kate.api.GroupTopic;
import com.elvaza.kate.api.VkPoll;
import android.database.sqlite.SQLiteConstraintException;
import com.elvaza.kate.api.AudioAlbum;
import com.elvaza.kate.api.City;
import com.elvaza.kate.api.Country;
import java.util.HashMap;

public class DataHelper
{
	/**
	 * Context handed to OpenHelper when open() runs; it is kept for that use only.
	 */
	private final Context		mCtx;
	/**
	 * Assigned by open() and used by nearly every method to get the writable database; any call
	 * made before open() fails with a NullPointerException on this field.
	 */
	private OpenHelper mDbHelper;
	/** Set when a profile screen stored fresh user data. */
	public boolean changedUserData;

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

	public void close()
	{
		mDbHelper.close();
	}

    /**
     * Empties the cached tables in one transaction, but keeps audio rows that audio_cache refers
     * to and video rows that video_cache refers to, so downloaded media keeps its metadata. The
     * file is compacted afterwards. If any DELETE throws, endTransaction rolls all of them back
     * and vacuum is never reached.
     */
    public void clearCache()
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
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
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // SQLite refuses VACUUM inside a transaction, so it runs only after endTransaction; it
        // rewrites the whole file and hands the freed pages back.
        vacuum();
    }

	//Пользователи
	public long createUser(User user)
	{
        // Inserts a complete user row. insertOrThrow throws when the row cannot be inserted, for
        // example when the _id is already present, which is why callers go through
        // createOrUpdateUser. The *_lower copies written here are what the LIKE filters in
        // fetchFriends, fetchTopFriends and fetchFaveUsers search.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", user.uid);
        // is_full is set to 1 here and never by updateUser, so it marks rows that were first
        // created through this method.
        initialValues.put("is_full", 1);
        // Names are lower-cased with the default locale. A null name leaves both the name column
        // and its lowered copy NULL, so that row can never match a name filter.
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
		// The fields below are put even when they are null, so a new row stores NULL for every
		// absent value and not a column default.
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
        // Boxed booleans are stored as 1 or 0 and left out entirely when null, so the column takes
        // its default on insert.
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
		// The four crop corners are stored as separate columns; fetchUserFull rebuilds the
		// rectangle from them and treats all four at 0 as no rectangle.
		if (user.crop_photo_rect!=null) {
            initialValues.put("crop_photo_rect_x1", user.crop_photo_rect.x1);
            initialValues.put("crop_photo_rect_x2", user.crop_photo_rect.x2);
            initialValues.put("crop_photo_rect_y1", user.crop_photo_rect.y1);
            initialValues.put("crop_photo_rect_y2", user.crop_photo_rect.y2);
        }
		return db.insertOrThrow("users", null, initialValues);
	}

	/**
	 * Reads the short form of a user shown in lists: both names, two avatar sizes and the two
	 * online flags. Returns null when no row exists. uid is copied from the argument, not read
	 * from the row.
	 */
	public User fetchUser(long user_id)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = 	db.query("users", new String[]{"_id", "first_name", "last_name",
					 "photo_medium_rec", "photo", "online", "online_mobile"}, "_id= ?", 
					toArg(user_id), null, null, null, "1");
		if (c==null) return null;
		// moveToFirst runs before the count check; on an empty cursor it only returns false, and
		// the count check then returns null.
		c.moveToFirst();
		if (c.getCount()==0)
			{ c.close(); return null; }
		User user = new User();
        user.uid=user_id;
		user.first_name = c.getString(c.getColumnIndex("first_name"));
		user.last_name = c.getString(c.getColumnIndex("last_name"));
		user.photo_medium_rec = c.getString(c.getColumnIndex("photo_medium_rec"));
		user.photo = c.getString(c.getColumnIndex("photo"));
        // A NULL online column reads as 0 and therefore becomes false, the same as an explicit 0.
        user.online = c.getLong(c.getColumnIndex("online")) == 1;
        user.online_mobile = c.getLong(c.getColumnIndex("online_mobile")) == 1;
		c.close();
		return user;
	}

	/**
	 * Looks up a user by an exact, case-sensitive domain match and returns the same short form as
	 * fetchUser, plus the stored _id and the domain. Returns null when nothing matches. If several
	 * rows share the domain, LIMIT 1 returns one of them in no defined order.
	 */
	public User fetchUserByDomain(String domain)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = 	db.query("users", new String[]{"_id", "first_name", "last_name",
				"photo_medium_rec", "photo", "online", "domain"}, "domain= ?",
                new String[] {domain}, null, null, null, "1");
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

    /**
     * Reads every cached profile column into a User, or returns null when the row is missing. The
     * cursor is closed in finally on every path, including the early returns inside the try.
     */
    public User fetchUserFull(long user_id)
    {
        Cursor c = null;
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
            // Columns checked with isNull leave the field at its default when they are NULL.
            // Columns read without the check turn NULL into 0 or false, and for fields such as
            // city or rate that is indistinguishable from a real 0.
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
            if (!c.isNull(c.getColumnIndex("posts")))
                user.posts_count=c.getInt(c.getColumnIndex("posts"));
            if (!c.isNull(c.getColumnIndex("verified")))
                user.verified=c.getInt(c.getColumnIndex("verified"));
            if (!c.isNull(c.getColumnIndex("mutual_friends")))
                user.mutual_friends_count=c.getInt(c.getColumnIndex("mutual_friends"));
            // The rectangle is attached only when some corner is nonzero. All four NULL or 0
            // leaves crop_photo_rect null, which mirrors createUser and updateUser skipping the
            // corner columns when the rectangle was null.
            User.Rect rect = new User.Rect();
            if (!c.isNull(c.getColumnIndex("crop_photo_rect_x1")))
                rect.x1 = c.getDouble(c.getColumnIndex("crop_photo_rect_x1"));
            if (!c.isNull(c.getColumnIndex("crop_photo_rect_x2")))
                rect.x2 = c.getDouble(c.getColumnIndex("crop_photo_rect_x2"));
            if (!c.isNull(c.getColumnIndex("crop_photo_rect_y1")))
                rect.y1 = c.getDouble(c.getColumnIndex("crop_photo_rect_y1"));
            if (!c.isNull(c.getColumnIndex("crop_photo_rect_y2")))
                rect.y2 = c.getDouble(c.getColumnIndex("crop_photo_rect_y2"));
            if (rect.x1!=0 || rect.x2!=0 || rect.y1!=0 || rect.y2!=0)
                user.crop_photo_rect=rect;
            return user;
        }
        finally {
            if (c!=null)
                c.close();
        }
    }

    /**
     * Reads only sex and birthdate for the user, or returns null when the user is not cached. sex
     * stays unset when its column is NULL; the cursor is closed in finally.
     */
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
     * Overwrites the status text of one cached user. A missing row is left missing: nothing is
     * inserted.
     */
    public void updateStatus(long user_id, String status)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put("status", status);
        db.update("users",initialValues,"_id= ?",toArg(user_id));
    }

    /**
     * Partial update of an existing user row. Only non-null fields are written, so data kept from
     * an earlier full load survives a later short load. Returns true when a row with u.uid changed
     * and false when none exists, and createOrUpdateUser uses that to decide on an insert.
     */
    public boolean updateUser(User u, boolean full){
        ContentValues values = new ContentValues();
        if(u.first_name!=null) {
            values.put("first_name", u.first_name);
            values.put("first_name_lower", u.first_name.toLowerCase());
        }
        if(u.last_name!=null) {
            values.put("last_name", u.last_name);
            values.put("last_name_lower", u.last_name.toLowerCase());
        }
        if(u.nickname!=null) {
            values.put("nickname", u.nickname);
            values.put("nickname_lower", u.nickname.toLowerCase());
        }
        if(u.photo!=null)
            values.put("photo", u.photo);
        if(u.photo_medium_rec!=null)
            values.put("photo_medium_rec", u.photo_medium_rec);
        if(u.photo_big!=null)
            values.put("photo_big", u.photo_big);
        if(u.photo_200!=null)
            values.put("photo_200", u.photo_200);
        if(u.photo_400_orig!=null)
            values.put("photo_400_orig", u.photo_400_orig);
        if(u.domain!=null)
            values.put("domain", u.domain);
        if(u.sex!=null)
            values.put("sex", u.sex);
        if(u.birthdate!=null)
            values.put("birthdate", u.birthdate);
        if(u.city!=null)
            values.put("city", u.city);
        if(u.country!=null)
            values.put("country", u.country);
        if(u.timezone!=null)
            values.put("timezone", u.timezone);
        if(u.has_mobile!=null)
            values.put("has_mobile", u.has_mobile);
        if(u.rate!=null)
            values.put("rate", u.rate);
        if(u.mobile_phone!=null)
            values.put("mobile_phone", u.mobile_phone);
        if(u.home_phone!=null)
            values.put("home_phone", u.home_phone);
        if(u.university!=null)
            values.put("university", u.university);
        if(u.university_name!=null)
            values.put("university_name", u.university_name);
        if(u.faculty!=null)
            values.put("faculty", u.faculty);
        if(u.faculty_name!=null)
            values.put("faculty_name", u.faculty_name);
        if(u.graduation!=null)
            values.put("graduation", u.graduation);
        if(u.online!=null)
            values.put("online", u.online?1:0);
        if(u.online_mobile!=null)
            values.put("online_mobile", u.online_mobile?1:0);
        if(u.status!=null)
            values.put("status", u.status);
        if(u.relation!=null)
            values.put("relation", u.relation);
        // last_seen is written only when positive, so a missing value of 0 never overwrites a
        // stored time.
        if(u.last_seen>0)
            values.put("last_seen", u.last_seen);

        //an offline user's last platform tells whether it was mobile
        if( (u.online!=null&&!u.online)&&u.last_seen_platform!=0)
            values.put("online_mobile", u.last_seen_platform>=7?false:true);

        // Inside this branch the counters are put without null checks, so a full update also
        // writes counters that are 0 or null in the model. online_friends and mutual_friends keep
        // their own null checks.
        if(full){
            values.put("albums", u.albums_count);
            values.put("photos", u.photo_count);
            values.put("videos", u.videos_count);
            values.put("audios", u.audios_count);
            values.put("notes", u.notes_count);
            values.put("friends", u.friends_count);
            if(u.online_friends_count!=null)
                values.put("online_friends", u.online_friends_count);
            if(u.mutual_friends_count!=null)
                values.put("mutual_friends", u.mutual_friends_count);
            values.put("user_photos", u.user_photos_count);
            values.put("groups", u.groups_count);
            values.put("followers", u.followers_count);
            values.put("gifts", u.gifts_count);
        }
        if(u.verified!=null)
            values.put("verified", u.verified);

        if(u.crop_photo_rect!=null){
            values.put("crop_photo_rect_x1", u.crop_photo_rect.x1);
            values.put("crop_photo_rect_x2", u.crop_photo_rect.x2);
            values.put("crop_photo_rect_y1", u.crop_photo_rect.y1);
            values.put("crop_photo_rect_y2", u.crop_photo_rect.y2);
        }

        // update returns the number of changed rows; 0 means the users table has no row for this
        // uid.
        int updated = mDbHelper.getWritableDatabase().update("users", values, "_id= ?", toArg(u.uid));
        return updated > 0;
    }

    /**
     * count[0] is written as the posts count and count[1] as the notes count, each skipped when
     * null. When both are null no update is issued at all. The array must have at least two
     * elements or indexing throws.
     */
    public void updateUserWallCount(long uid, Integer[] count){
        ContentValues values = new ContentValues();
        if(count[0]!=null)
            values.put("posts", count[0]);
        if(count[1]!=null)
            values.put("notes", count[1]);
        if(values.size()==0)
            return;
        mDbHelper.getWritableDatabase().update("users", values, "_id= ?", toArg(uid));
    }

    /**
     * Sets one user's online flag to 1 or 0. Returns false when the user is not cached; no row is
     * created.
     */
    public boolean updateUserOnlineStatus(long uid, boolean status){
        ContentValues values = new ContentValues();
        values.put("online", status?1:0);
        int updated = mDbHelper.getWritableDatabase().update("users", values, "_id= ?", toArg(uid));
        return updated > 0;
    }


    /**
     * Runs in one transaction. Besides the online flags, every id in the list that is not yet a
     * friend of owner_id is added as a friend link, so after the call each listed id has a friends
     * row for owner_id.
     */
    public void updateUsersOnlineStatus(ArrayList<Long> ids, long owner_id){

        //set all friends of owner_id offline, then mark the given ids online

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "update users set online=0 where _id in (select friend_id from friends where owner_id=?)";
            db.execSQL(sql, toArg(owner_id));
            //create inline list ids
            if(ids.size()>0){
                // The ids are longs, so the inlined IN list holds only digits, signs and commas.
                // Example: [3, 8] gives "_id in (3,8)". Ids without a users row are simply not
                // updated.
                String inline_id = "";
                for(long id:ids){
                    if(inline_id.length()!=0)
                        inline_id+=",";
                    inline_id+=id;
                }
                String where = "_id in ("+inline_id+")";
                ContentValues values = new ContentValues();
                values.put("online", 1);
                db.update("users", values, where, null);
            }
            //insert friends
            for(long uid:ids){
                // isFriend is checked first so that an existing pair is skipped and createFriend
                // does not add a second link row for it.
                if(isFriend(owner_id, uid))
                    continue;
                createFriend(owner_id, uid);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the subset of the given ids that have a cached user row with photo_medium_rec set,
     * in the order the database yields them. An empty input list returns null, not an empty list,
     * so callers must handle both.
     */
    public ArrayList<Long> fetchUsers(ArrayList<Long> ids){
        if(ids.size()==0)
            return null;
        String inline = "";
        for(long id:ids){
            if(!inline.equals(""))
                inline = inline+",";
            inline+=id;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.query("users", new String[]{"_id"}, "_id IN ("+inline+") AND photo_medium_rec is not NULL", null, null, null, null);

        if(c==null)
            return null;
        ArrayList<Long> f = new ArrayList<Long>();
        while(c.moveToNext()){
            f.add(c.getLong(0));
        }
        c.close();
        return f;
    }

	/**
	 * Upserts a batch of short profiles in one transaction. full is false, so an existing row
	 * keeps its stored counters.
	 */
	public void createOrUpdateUsers(ArrayList<User> list) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for(User u : list) {
				createOrUpdateUser(u, false);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

    /**
     * Tries the update first and inserts only when no row changed. The insert path still goes
     * through createUser, which writes the counter columns whatever full says.
     */
    public void createOrUpdateUser(User u, boolean full) {
        if (!updateUser(u, full)) {
            createUser(u);
        }
    }

    /** Stores full profiles, counts included. */
    public void updateUsers(List<User> users) {
        // All users commit together; one failing insert rolls back the whole list.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (User u : users)
                createOrUpdateUser(u, true);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Drops the stored user and its friend links, so they are read again from the server. */
    public void removeUser(long uid) {
        // The two deletes run outside a transaction, one after the other. Only links where uid is
        // the friend are removed; rows where uid is the owner_id stay.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete("users", "_id=?", toArg(uid));
        db.delete("friends", "friend_id=?", toArg(uid));
    }

    /**
     * Same update-then-insert pattern as for users. createGroup writes the counter columns
     * whatever full says.
     */
    public void createOrUpdateGroup(Group g, boolean full) {
        if(!updateGroup(g, full))
            createGroup(g);
    }

    public String getFullMentionForBot(long gid){
        String mention = "@club"+(-1*gid);
        Group g = fetchGroup(-1*gid);
        if(g!=null)
            mention+=" ("+g.name+")";
        return mention;
    }

    /**
     * Reads only name and photo_medium for a group by its positive id; returns null when it is not
     * cached.
     */
    public Group fetchGroup(long gid){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.query("groups", new String[]{"name", "photo_medium"}, "_id= ?", toArg(gid), null, null, null, "1");
        if(c==null)
            return null;

        c.moveToFirst();
        if(c.getCount()==0){
            c.close();
            return null;
        }
        Group g = new Group();
        g.gid = gid;
        g.name = c.getString(0);
        g.photo_medium = c.getString(1);

        c.close();
        return g;
    }

    /**
     * Reads all stored group columns by position, so the indexes below must match the order of the
     * column array. Nullable columns are checked so a missing value stays null in the Group
     * instead of turning into 0.
     */
    public Group fetchGroupFull(long gid){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.query("groups", new String[]{"name", "photo_medium", "is_closed", "description", "wiki",
                "fixed_post", "can_see_all_posts", "members_count", "type", "start_date",
                "photo_big", "status",
                "photos", "albums", "topics", "videos", "audios", "docs", "posts",
                "verified", "can_message", "market_enabled", "market_wiki_id", "market_wiki_title", "market_contact_id", "cover_400", "cover_800", "podcasts"}, "_id= ?", toArg(gid), null, null, null, "1");
        if(c==null)
            return null;

        c.moveToFirst();
        if(c.getCount()==0){
            c.close();
            return null;
        }
        Group g = new Group();
        g.gid = gid;

        g.name = c.getString(0);
        g.photo_medium = c.getString(1);
        g.is_closed = c.getInt(2);
        g.description = c.getString(3);
        g.wiki_page = c.getString(4);
        if(!c.isNull(5))
            g.fixed_post = c.getLong(5);
        // can_see_all_posts is read without a null check, so NULL becomes false.
        g.can_see_all_posts = c.getLong(6)==1;
        if(!c.isNull(7))
            g.members_count = c.getInt(7);
        if(!c.isNull(8))
            g.type = c.getInt(8);
        if(!c.isNull(9))
            g.start_date = c.getLong(9);
        if(!c.isNull(10))
            g.photo_big = c.getString(10);
        if(!c.isNull(11))
            g.status = c.getString(11);
        if(!c.isNull(12))
            g.photos_count = c.getInt(12);
        if(!c.isNull(13))
            g.albums_count = c.getInt(13);
        if(!c.isNull(14))
            g.topics_count = c.getInt(14);
        if(!c.isNull(15))
            g.videos_count = c.getInt(15);
        if(!c.isNull(16))
            g.audios_count = c.getInt(16);
        if(!c.isNull(17))
            g.docs_count = c.getInt(17);
        if(!c.isNull(18))
            g.posts_count = c.getInt(18);
        if(!c.isNull(19))
            g.verified = c.getInt(19);
        if(!c.isNull(20))
            g.can_message = c.getInt(20)==1;
        if(!c.isNull(21))
            g.market_enabled = c.getInt(21)==1;
        // market_wiki is built only when its id is present; the title at index 23 is then read
        // even if it is NULL.
        if(!c.isNull(22)){
            g.market_wiki = new Page();
            g.market_wiki.id = c.getLong(22);
            g.market_wiki.title = c.getString(23);
        }
        if(!c.isNull(24))
            g.market_contact_id = c.getLong(24);

        if(!c.isNull(25))
            g.cover_400 = c.getString(25);
        if(!c.isNull(26))
            g.cover_800 = c.getString(26);

        if(!c.isNull(27))
            g.podcasts_count = c.getInt(27);

        c.close();
        return g;
    }

    /**
     * Inserts a group row keyed by gid, writing only the non-null fields. Counter columns are
     * written whenever they are non-null, unlike updateGroup which writes them only in full mode.
     * Throws when the row cannot be inserted, for example when the group is already stored.
     */
    public long createGroup(Group g) {
        ContentValues values = new ContentValues();
        values.put("_id", g.gid);
        if(g.name!=null) {
            values.put("name", g.name);
            values.put("name_lower", g.name.toLowerCase());
        }
        if(g.photo!=null)
            values.put("photo", g.photo);
        if(g.photo_medium!=null)
            values.put("photo_medium", g.photo_medium);
        if(g.photo_big!=null)
            values.put("photo_big", g.photo_big);
        if(g.is_closed!=null)
            values.put("is_closed", g.is_closed);
        if(g.description!=null)
            values.put("description", g.description);
        if(g.wiki_page!=null)
            values.put("wiki", g.wiki_page);
        if(g.fixed_post!=null)
            values.put("fixed_post", g.fixed_post);
        if(g.can_see_all_posts!=null)
            values.put("can_see_all_posts", g.can_see_all_posts);
        if(g.members_count!=null)
            values.put("members_count", g.members_count);
        if(g.type!=null)
            values.put("type", g.type);
        if(g.start_date!=null)
            values.put("start_date", g.start_date);
        if(g.status!=null)
            values.put("status", g.status);

        if(g.photos_count!=null)
            values.put("photos", g.photos_count);
        if(g.albums_count!=null)
            values.put("albums", g.albums_count);
        if(g.topics_count!=null)
            values.put("topics", g.topics_count);
        if(g.videos_count!=null)
            values.put("videos", g.videos_count);
        if(g.audios_count!=null)
            values.put("audios", g.audios_count);
        if(g.docs_count!=null)
            values.put("docs", g.docs_count);
        if(g.podcasts_count!=null)
            values.put("podcasts", g.podcasts_count);
        if(g.verified!=null)
            values.put("verified", g.verified);
        if(g.can_message!=null)
            values.put("can_message", g.can_message);
        if(g.market_enabled!=null)
            values.put("market_enabled", g.market_enabled);
        if(g.market_contact_id!=null)
            values.put("market_contact_id", g.market_contact_id);
        if(g.market_wiki!=null){
            values.put("market_wiki_id", g.market_wiki.id);
            values.put("market_wiki_title", g.market_wiki.title);
        }

        if(g.cover_400!=null)
            values.put("cover_400", g.cover_400);
        if(g.cover_800!=null)
            values.put("cover_800", g.cover_800);

        return mDbHelper.getWritableDatabase().insertOrThrow("groups", null, values);
    }

    /**
     * Writes the non-null fields to an existing group row and returns whether one changed. Counter
     * columns are written only when full is true. The posts counter is not touched here;
     * updateGroupWallCount owns it.
     */
    public boolean updateGroup(Group g, boolean full) {
        ContentValues values = new ContentValues();
        if(g.name!=null) {
            values.put("name", g.name);
            values.put("name_lower", g.name.toLowerCase());
        }

        if(g.photo!=null)
            values.put("photo", g.photo);
        if(g.photo_medium!=null)
            values.put("photo_medium", g.photo_medium);
        if(g.photo_big!=null)
            values.put("photo_big", g.photo_big);

        if(g.is_closed!=null)
            values.put("is_closed", g.is_closed);
        if(g.description!=null)
            values.put("description", g.description);
        if(g.wiki_page!=null)
            values.put("wiki", g.wiki_page);
        if(g.fixed_post!=null)
            values.put("fixed_post", g.fixed_post);
        if(g.can_see_all_posts!=null)
            values.put("can_see_all_posts", g.can_see_all_posts);

        if(g.members_count!=null)
            values.put("members_count", g.members_count);
        if(g.type!=null)
            values.put("type", g.type);
        if(g.start_date!=null)
            values.put("start_date", g.start_date);
        if(g.status!=null)
            values.put("status", g.status);

        if(full){
            if(g.photos_count!=null)
                values.put("photos", g.photos_count);
            if(g.albums_count!=null)
                values.put("albums", g.albums_count);
            if(g.topics_count!=null)
                values.put("topics", g.topics_count);
            if(g.videos_count!=null)
                values.put("videos", g.videos_count);
            if(g.audios_count!=null)
                values.put("audios", g.audios_count);
            if(g.docs_count!=null)
                values.put("docs", g.docs_count);
            if(g.podcasts_count!=null)
                values.put("podcasts", g.podcasts_count);
        }

        if(g.verified!=null)
            values.put("verified", g.verified);
        if(g.can_message!=null)
            values.put("can_message", g.can_message);
        if(g.market_enabled!=null)
            values.put("market_enabled", g.market_enabled);
        if(g.market_contact_id!=null)
            values.put("market_contact_id", g.market_contact_id);
        if(g.market_wiki!=null){
            values.put("market_wiki_id", g.market_wiki.id);
            values.put("market_wiki_title", g.market_wiki.title);
        }

        if(g.cover_400!=null)
            values.put("cover_400", g.cover_400);
        if(g.cover_800!=null)
            values.put("cover_800", g.cover_800);

        int updated = mDbHelper.getWritableDatabase().update("groups", values, "_id=?", toArg(g.gid));
        return updated > 0;
    }

    /**
     * A null count means unknown and leaves the stored value as it was.
     */
    public void updateGroupWallCount(long gid, Integer count){
        if(count==null)
            return;
        ContentValues values = new ContentValues();
        values.put("posts", count);
        mDbHelper.getWritableDatabase().update("groups", values, "_id= ?", toArg(gid));
    }

    /**
     * Stores the status as given; a null status is written as NULL and clears the stored text.
     */
    public void updateGroupStatus(long gid, String status){
        ContentValues values = new ContentValues();
        values.put("status", status);
        mDbHelper.getWritableDatabase().update("groups", values, "_id= ?", toArg(gid));
    }

    /**
     * Wraps one long as the single selection argument used by the many one-placeholder queries in
     * this class.
     */
    private String[] toArg(long l) {
		return new String[] {Long.toString(l)};
	}

    /**
     * Stores a user's group list in one transaction: it optionally drops the user's old membership
     * rows, upserts each group's short data, and adds a membership row with its admin level.
     * createUserGroup always tries an insert, so with clear false a group already linked to the
     * user is inserted again.
     */
    public void createUserGroups(ArrayList<Group> groups, long user_id, boolean clear){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            if(clear)
                deleteUserGroups(user_id);
            for(Group g:groups){
                createOrUpdateGroup(g, false);
                createUserGroup(user_id, g.gid, g.is_admin, g.admin_level);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null list is a no-op; otherwise all groups are upserted together in one transaction.
     */
    public void createOrUpdateGroups(ArrayList<Group> groups){
        if(groups==null)
            return;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for(Group g:groups)
                createOrUpdateGroup(g, false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true when at least one membership row of the user was removed.
     */
    public boolean deleteUserGroups(long user_id){
        return mDbHelper.getWritableDatabase().delete("user_group", "user_id=?", toArg(user_id)) > 0;
    }

    public boolean deleteUserGroup(long user_id, long group_id){
        return mDbHelper.getWritableDatabase().delete("user_group", "user_id=? AND group_id=?", new String[]{Long.toString(user_id), Long.toString(group_id)}) > 0;
    }

    /**
     * Adds one membership row. admin_level stays NULL when is_admin and admin_level are both null.
     * That level is what fetchUserGroups filters on.
     */
    public long createUserGroup(long user_id, long group_id, Boolean is_admin, Integer admin_level){
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("group_id", group_id);
        //a non-admin member always gets level 0
        if(is_admin!=null&&!is_admin)
            admin_level = 0;
        if(admin_level!=null)
            values.put("admin_level", admin_level);
        return mDbHelper.getWritableDatabase().insertOrThrow("user_group", null, values);
    }

	//Groups
	public Cursor fetchUserGroups(long user_id, Integer filter_type, String filter, boolean show_admined_flag, boolean manage_flag, boolean sort_by_start_date, Long members_count) {
		// The query is built step by step: the base join selects the user's groups, and each
		// optional clause narrows it further. The cursor comes back open and must be closed by the
		// caller.
		String sql = "select g._id as _id, g.name as name, g.photo_medium as photo_medium, g.type as type, g.is_closed as is_closed, g.start_date as start_date from groups as g " + 
		"join user_group as ug on g._id=ug.group_id where ug.user_id=?";
		String[] args = toArg(user_id);
		// The filter is lowered and trimmed, and a name matches when name_lower contains either
		// the plain text or its TranslitTransformer form. args is rebuilt to hold both patterns
		// after user_id, in placeholder order.
		if(filter != null && !filter.equals("")){
			filter = filter.toLowerCase().trim();
			String filter_translit = TranslitTransformer.transform(filter);			
			sql += " AND (g.name_lower LIKE ? OR g.name_lower LIKE ?) ";
			String filter1 = '%' + filter + '%';
			String filter2 = '%' + filter_translit + '%';			
			args = new String[]{Long.toString(user_id), filter1, filter2 };
		}
		if(filter_type!=null){
			// filter_type and members_count are numbers appended straight into the SQL text, not
			// bound as arguments.
			sql += " AND g.type="+filter_type+" ";
		}
		// show_admined_flag takes precedence over manage_flag: it keeps admin levels 2 and 3,
		// while manage_flag on its own also admits level 1.
		if(show_admined_flag){
			sql += " AND (ug.admin_level=2 OR ug.admin_level=3) ";
		}else if (manage_flag){
			sql += " AND (ug.admin_level=1 OR ug.admin_level=2 OR ug.admin_level=3) ";
		}
		if(members_count!=null){
			sql += " AND g.members_count>="+members_count+" ";
		}
		
		
		// Without sort_by_start_date no ORDER BY is added, so rows come back in whatever order
		// SQLite produces.
		if(sort_by_start_date)
			sql += " ORDER BY g.start_date ";
		
		SQLiteDatabase database=mDbHelper.getWritableDatabase();
		Cursor cursor=database.rawQuery(sql, args);
		return cursor;				

	}
	
	/**
	 * The group counterpart of fetchUsers: returns the subset of the ids that have a cached group
	 * row, or null for an empty list.
	 */
	public ArrayList<Long> fetchGroups(ArrayList<Long> ids){
		if(ids.size()==0)
			return null;
		String where="";
		for(Long gid : ids){
			if(!where.equals(""))
				where+=",";
			where+=gid;			
		}
		Cursor cursor = mDbHelper.getWritableDatabase().query("groups", new String[] {"_id"},  "_id IN ("+where+")", null, null, null, null);
		if(cursor==null)
			return null;
		ArrayList<Long> ids_exist = new ArrayList<Long>();
		while(cursor.moveToNext()){
			ids_exist.add(cursor.getLong(0));
		}
		cursor.close();
		return ids_exist;
	}
	
	/**
	 * True when a membership row links the user to the group, whatever its admin level.
	 */
	public boolean isJoinGroup(long gid, long uid) {
		Cursor cursor = mDbHelper.getWritableDatabase().query("user_group", 
				new String[] {"group_id", "user_id"}, 
				"group_id=? AND user_id=?", new String[]{Long.toString(gid), Long.toString(uid)}, 
		null, null, null, null);
		if(cursor==null)
			return false;
		if(cursor.getCount()==0){
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}
	
	/**
	 * Counts rows whose admin_level is 1, 2 or 3 and returns true for any match. The cursor is
	 * closed in finally.
	 */
	public boolean isModerInGroup(Long gid, long user_id) {
		Cursor cursor = null;
		try {
		cursor = mDbHelper.getWritableDatabase().query("user_group", 
				new String[] {"_id"}, 
				"group_id=? AND user_id=? AND admin_level in (1,2,3)", new String[]{Long.toString(user_id), Long.toString(gid)}, 
		null, null, null);
		return !(cursor.getCount()==0);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}	
	
	/**
	 * The same lookup as isModerInGroup, but only admin levels 2 and 3 count.
	 */
	public boolean isAdminOrEditorInGroup(Long gid, long user_id) {
		Cursor cursor = null;
		try {
		cursor = mDbHelper.getWritableDatabase().query("user_group", 
				new String[] {"_id"}, 
				"group_id=? AND user_id=? AND admin_level in (2,3)", new String[]{Long.toString(user_id), Long.toString(gid)}, 
		null, null, null);
		return !(cursor.getCount()==0);
		} finally { if (cursor!=null) cursor.close(); }
	}
		
	/**
	 * The narrowest of the three checks: only admin level 3 counts.
	 */
	public boolean isAdminInGroup(Long gid, long user_id) {
		Cursor cursor = null;
		try {		
		cursor = mDbHelper.getWritableDatabase().query("user_group", 
				new String[] {"_id"}, 
				"group_id=? AND user_id=? AND admin_level=3",	new String[]{Long.toString(user_id), Long.toString(gid)}, 
		null, null, null);
		return !(cursor.getCount()==0);
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
	}
	

	/**
	 * Goes through KApplication.db rather than this instance, and passes show_admined as true, so
	 * only admin levels 2 and 3 come back and the manage flag has no effect. Each Group holds only
	 * gid and name.
	 */
	public ArrayList<Group> fetchManagedGroups(long user_id, Long members_count) {
		ArrayList<Group> result = new ArrayList<Group>();
		Cursor cursor = null;
		try{		
			cursor = KApplication.db.fetchUserGroups(user_id, null, null, true, true, false, members_count);
			if(cursor!=null){
				while(cursor.moveToNext()){
					Group g = new Group();
					g.gid = cursor.getLong(cursor.getColumnIndex("_id"));
					g.name = cursor.getString(cursor.getColumnIndex("name"));
					result.add(g);
				}
			}
		}finally{
			if(cursor!=null)
				cursor.close();		
		}		
		return result;
	}
	
	//Friends
	public boolean deleteAllFriends(long owner_id) {
		// Removes the friend links of owner_id only; the friends' users rows stay cached.
		return mDbHelper.getWritableDatabase().delete("friends","owner_id=?",toArg(owner_id))>0;
	}		
	/**
	 * Replaces the friend list of owner_id in one transaction: the old links go, every friend's
	 * short profile is upserted, and the new links are inserted in list order, which fetchFriends
	 * later follows through f._id. The elapsed time is logged in milliseconds: the nanoTime
	 * difference divided by 1,000,000.
	 */
	public void createFriends(ArrayList<User> friends, long owner_id) {
		long de = System.nanoTime();
		SQLiteDatabase database=mDbHelper.getWritableDatabase();
		database.beginTransaction();
		try
		{
			deleteAllFriends(owner_id);
			for(User user : friends)
				createOrUpdateUser(user, false);
			createFriendsInternal(owner_id, friends);			
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		long du=System.nanoTime()-de;
		Log.i("Kate.DataHelper", "createFriends duration "+du/1000000 + " ms");
	}
	/**
	 * One compiled INSERT is rebound and executed for each friend instead of building
	 * ContentValues each time. bindLong replaces both previous values, so no clearBindings is
	 * needed between rows.
	 */
	private void createFriendsInternal(long owner_id, ArrayList<User> friends) {
		SQLiteStatement stmt=mDbHelper.getWritableDatabase().compileStatement("INSERT INTO friends(owner_id, friend_id) VALUES(?,?)");
		for(User user : friends){
			stmt.bindLong(1, owner_id);
			stmt.bindLong(2, user.uid);
			stmt.execute();
		}
		stmt.close();
	}
	/**
	 * Adds a single link without checking for an existing one; updateUsersOnlineStatus calls
	 * isFriend first for that reason.
	 */
	public long createFriend(long owner_id, long uid){
		ContentValues values = new ContentValues();
        values.put("owner_id", owner_id);
        values.put("friend_id", uid);
        long id=mDbHelper.getWritableDatabase().insertOrThrow("friends", null, values);
        return id;
	}	
	/**
	 * Builds the friend-list query from an optional name filter and optional sex and city
	 * conditions, and returns an open cursor the caller must close. Arguments are collected in the
	 * same order their placeholders are appended, so any new condition must add its argument at
	 * the point where it adds SQL.
	 */
	public Cursor fetchFriends(long owner_id, String filter, boolean filter_by_online, int sex, long city) {
		ArrayList<String> args_a = new ArrayList<String>();
		args_a.add(Long.toString(owner_id));
		String sql = "select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online, u.online_mobile from friends as f join users as u on u._id=f.friend_id where f.owner_id=? ";
		if(filter != null && !filter.equals("")){
			// The filter is lowered and trimmed, then each of the three lowered name columns is
			// tested against both the plain pattern and the transliterated pattern: six
			// placeholders in all, three of each.
			filter = filter.toLowerCase().trim();
			String filter_translit = TranslitTransformer.transform(filter);			
			sql += " AND (u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ? OR u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ?)";
			String filter1 = '%' + filter + '%';
			String filter2 = '%' + filter_translit + '%';
			args_a.add(filter1);
			args_a.add(filter1);
			args_a.add(filter1);
			args_a.add(filter2);
			args_a.add(filter2);
			args_a.add(filter2);
		}
		// 0 for sex or for city means no condition on that column.
		if(sex!=0){
			sql += " and u.sex =?";
			args_a.add(Integer.toString(sex));
		}
		if(city!=0){
			sql += " and u.city =?";
			args_a.add(Long.toString(city));
		}
		String[] args=new String[args_a.size()];
		
		
		
		args_a.toArray(args);
		// With online ordering, online friends come first and within each group friends keep
		// insertion order by f._id. Without it no ORDER BY is added.
		if(filter_by_online)
			sql += "ORDER BY online DESC, f._id";
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, args);
		return cursor;		
	}
	/**
	 * Groups the friends of owner_id by city, skipping NULL and 0. Each row holds the city id, the
	 * friend count as x and the cached city name, which is NULL when the city is not in cities;
	 * the largest count comes first.
	 */
	public Cursor fetchFriendCities(long owner_id) {
		String[] args=toArg(owner_id);
		String sql = "select u.city, count(*) as x, c.name from friends as f join users as u on u._id=f.friend_id left join cities as c on u.city=c._id where f.owner_id=? AND u.city not null AND u.city!=0 GROUP BY u.city ORDER BY x DESC";
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, args);
		return cursor;		
	}
	/**
	 * Shortcut with no sex and no city condition.
	 */
	public Cursor fetchFriends(long owner_id, String filter, boolean filter_by_online) {
		return fetchFriends(owner_id, filter, filter_by_online, 0, 0);	
	}
	
	/**
	 * With no filter this returns every friend, unordered and without a limit. With a filter it
	 * matches the three name columns without transliteration, puts online friends first and stops
	 * after 20 rows.
	 */
	public Cursor fetchTopFriends(long owner_id, String filter) {
		String[] args=toArg(owner_id);
		String sql = "select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online from users as u join friends as f on u._id=f.friend_id where f.owner_id=?";
		if(filter != null && !filter.equals("")){
			filter = filter.toLowerCase().trim();
			sql += " AND (u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ?) ";
			String filter1 = '%' + filter + '%';
			args = new String[]{Long.toString(owner_id), filter1, filter1, filter1 };
			sql += "ORDER BY online DESC, f._id";
			sql+=" LIMIT 0,20";
		}
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, args);
		return cursor;
	}
	/**
	 * Returns the friends whose cached online flag is 1, in no defined order.
	 */
	public Cursor fetchOnlineFriends(long owner_id) {
		String sql = "select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online, u.online_mobile from users as u join friends as f on u._id=f.friend_id where f.owner_id=? AND u.online=1";
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, toArg(owner_id));
		return cursor;
	}
	/**
	 * True when a link row exists for the pair; LIMIT 1 stops at the first match.
	 */
	public boolean isFriend(long owner_id, long friend_id) {
		Cursor cursor = mDbHelper.getWritableDatabase().query("friends", 
				new String[] {"_id"}, 
				"owner_id=? AND friend_id=?", new String[]{Long.toString(owner_id), Long.toString(friend_id)}, 
		null, null, null, "1");
		if(cursor==null)
			return false;
		if(cursor.getCount()==0){
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}
	
	public boolean deleteFriend(long owner_id, long friend_id) {
		return mDbHelper.getWritableDatabase().delete("friends","owner_id=? AND friend_id=?",new String []{Long.toString(owner_id), Long.toString(friend_id)})>0;
	}
	
	/**
	 * Skips friends whose birthdate is an empty string. A NULL birthdate makes the <> test NULL
	 * too, so those friends are skipped as well.
	 */
	public Cursor fetchFriendBirthdays(long owner_id) {
		String[] args=toArg(owner_id);
		String sql = "select u._id, u.birthdate, u.first_name, u.last_name, u.photo_medium_rec, u.online from users as u join friends as f on u._id=f.friend_id where u.birthdate<>'' and f.owner_id=?";
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, args);		
		return cursor;						
	}
	
	/**
	 * Replaces one account's stored news list in a single transaction; is_comments tells apart the
	 * two lists that share the news table. Readers therefore see either the old list or the new
	 * one. The duration is measured with currentTimeMillis and logged in milliseconds.
	 */
	public void deleteAndCreateNews(Newsfeed newsfeed, long owner_id, int is_comments) {
		long nanotimeStart = System.currentTimeMillis();
		SQLiteDatabase database=mDbHelper.getWritableDatabase();
		database.beginTransaction();
		try
		{
			deleteAllNews(owner_id, is_comments);
			createNewsInternal(newsfeed, owner_id, is_comments);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		long du=System.currentTimeMillis()-nanotimeStart;
		Log.i("Kate.DataHelper", "deleteAndCreateNews duration=" + du+" ms");
	}	

	/**
	 * Deletes the account's news rows of one kind, then removes every news_friend, news_photo and
	 * news_phototags link whose news row is gone. The photos and users those links pointed to stay
	 * cached.
	 */
	public void deleteAllNews(long account_id, int is_comments) {
		String where="account_id=? AND is_comments=?";
		String[] args=new String[]{Long.toString(account_id), Integer.toString(is_comments)};		
		mDbHelper.getWritableDatabase().delete("news", where, args);
		deleteUnusedNewsFriend();
		deleteUnusedNewsPhotos();
		deleteUnusedNewsPhotoTags();
	}
	
	/**
	 * Removes news by this owner, both as source and as the owner of a reposted post, across both
	 * is_comments values.
	 */
	public void deleteNewsFromOwnerId(long account_id, long owner_id) {
		String where="account_id=? AND (source_id=? OR copy_owner_id=?)";
		String[] args=new String[]{Long.toString(account_id), Long.toString(owner_id), Long.toString(owner_id)};		
		mDbHelper.getWritableDatabase().delete("news", where, args);	
	}

	/** Deletes the news row whose _id is in column id_column of the cursor's current row. */
	public void deleteOnePost(int id_column, String account_id, Cursor cursor) {
		// account_id arrives as text and is bound as is. The cursor must already be positioned on
		// the row whose _id should be deleted.
		mDbHelper.getWritableDatabase().delete("news", "_id=? AND account_id=?",
				new String[]{Long.toString(cursor.getLong(id_column)), account_id});
	}

	/**
	 * Applies the given values to every news row of that post and source, in all accounts and both
	 * lists. post_id and owner_id arrive as strings and are bound as they are.
	 */
	public void updateRating(String post_id, String owner_id, ContentValues values) {
		mDbHelper.getWritableDatabase().update("news", values, "post_id=? AND source_id=?", new String[]{post_id, owner_id});
	}
	
	/**
	 * Appends items to the stored list in one transaction without deleting anything first.
	 */
	public void createNews(Newsfeed newsfeed, long account_id, int is_comments) {
		long nanotimeStart = System.currentTimeMillis();
		SQLiteDatabase database=mDbHelper.getWritableDatabase();
		database.beginTransaction();
		try
		{
			createNewsInternal(newsfeed, account_id, is_comments);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		long du=System.currentTimeMillis()-nanotimeStart;
		Log.i("Kate.DataHelper", "create news duration=" + du);
	}
	
	/**
	 * Profiles and groups that come with the feed are stored first, so the joins in fetchPostNews
	 * find names and avatars. Then, for each item, the repost history is folded in, the attached
	 * photos, notes, videos and polls are upserted, the news row is inserted, and its photos,
	 * photo tags and new friends are linked by the returned row id. The link rows need that id, so
	 * they must come after createNewsItem.
	 */
	private void createNewsInternal(Newsfeed newsfeed, long account_id, int is_comments) {
		if(newsfeed.profiles!=null)
			for(User user : newsfeed.profiles)
				createOrUpdateUser(user, false);
		if(newsfeed.groups!=null)
			for(Group group : newsfeed.groups)
				createOrUpdateGroup(group, false);
		for(NewsItem news: newsfeed.items){
			// repostCompatibilityHack has to run before the attachments are stored, because it can
			// replace news.attachments with the reposted post's list.
			repostCompatibilityHack(news);
			createAttachedObjects(news.attachments, account_id);
			long news_id = createNewsItem(news, account_id, is_comments);
			// photo.owner_id is a string and has to parse as a long; a NumberFormatException fails
			// the whole surrounding transaction.
			if(news.photos!=null){
				createOrUpdatePhotos(news.photos, account_id);
				for(Photo photo : news.photos)
					createNewsPhoto(news_id, photo.pid, Long.parseLong(photo.owner_id));
			}
			if(news.photo_tags!=null){
				createOrUpdatePhotos(news.photo_tags, account_id);
				for(Photo photo : news.photo_tags)
					createNewsPhotoTag(news_id, photo.pid, Long.parseLong(photo.owner_id));
			}
			// news.friends holds ids as strings. Each becomes a news_friend link to a users row,
			// and that row has to be cached for the names to appear in fetchPostNews.
			if(news.friends!=null){
				for(String friend : news.friends)
					createNewsFriend(news_id, Long.parseLong(friend));
			}
		}		
	}	
	/**
	 * Inserts one news row and returns its new _id. Optional ad and statistics fields are written
	 * only when present. The attachments become a blob, which is NULL when the list is null or
	 * empty.
	 */
	public long createNewsItem(NewsItem news, long account_id, int is_comments) {
        ContentValues values = new ContentValues();
        values.put("account_id", account_id);
        values.put("comment_can_post", news.comment_can_post);
        values.put("comment_count", news.comment_count);
        values.put("copy_owner_id", news.copy_owner_id);
        values.put("copy_post_id", news.copy_post_id);
        values.put("copy_text", news.copy_text);
        values.put("like_count", news.like_count);
        values.put("post_id", news.post_id);
        values.put("source_id", news.source_id);
        values.put("from_id", news.from_id);        
        values.put("date", news.date);
        values.put("text", news.text);
        values.put("type", news.type);
        values.put("user_like", news.user_like);
        values.put("is_comments", is_comments);
        values.put("comments", news.comments_json);        
        values.put("signer_id", news.signer_id);
        values.put("reposts_count", news.reposts_count);
        values.put("user_reposted", news.user_reposted);
        if(news.views != null)
        	values.put("views", news.views);
        if(news.ads_title != null)
        	values.put("ads_title", news.ads_title);
        if(news.age_restriction != null)
    		values.put("age_restriction", news.age_restriction);
        if(news.ad_data != null)
        	values.put("ad_data", news.ad_data);
        if(news.ad_data_impression!=null)
        	values.put("ad_data_impression", news.ad_data_impression);
        // Statistics go through serializeStats; if that fails it returns null and the column is
        // stored as NULL.
        if(news.statistics!=null)
        	values.put("statistics", serializeStats(news.statistics));    
        if(news.track_code!=null)
        	values.put("track_code", news.track_code);
        if(news.ads_id1!=null)
        	values.put("ads_id1", news.ads_id1);
        if(news.ads_id2!=null)
        	values.put("ads_id2", news.ads_id2);        
        values.put("attachments", serializeAttachments(news.attachments));
        if (news.copyright_link != null)
            values.put("copyright_link", news.copyright_link);
        if (news.copyright_name != null)
            values.put("copyright_name", news.copyright_name);
        long id=mDbHelper.getWritableDatabase().insertOrThrow("news", null, values);
        return id;
	}	
	/**
	 * Packs the list as a version byte 1, a one-byte count, then two modified-UTF strings per
	 * entry, each preceded by its two-byte length. Example: [["a","b"]] becomes 1, 1, then
	 * 0,1,'a', 0,1,'b'. Only the first two strings of each array are kept. Any exception is
	 * reported and null is returned.
	 */
	private byte[] serializeStats(List<String[]> statistics) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(1);
            dos.writeByte (statistics.size());
            for(String[] stat: statistics){
                dos.writeUTF (stat[0]);
                dos.writeUTF (stat[1]);
            }
            byte[] data = baos.toByteArray();
            return data;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
		return null;
	}
	
	/**
	 * Reverses serializeStats: it skips the version byte, reads the count as a signed byte and
	 * then that many string pairs. Returns null for null input or after reporting any read error.
	 */
	static public List<String[]> deserializeStats(byte[] data) {
		if(data==null)
			return null;
		try {
			ByteArrayInputStream baos = new ByteArrayInputStream(data);
			DataInputStream dos = new DataInputStream(baos);
			dos.readByte(); //version
			byte size=dos.readByte();
			List<String[]> res = new ArrayList<String[]>();
			for(int i=0;i<size;i++){
				String[] stat = new String[2];
				stat[0]=dos.readUTF();
				stat[1]=dos.readUTF();			
				res.add(stat);
			}
			dos.close();
			return res;
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return null;
	}
	
	public Cursor fetchPostNews(long profile_id, int is_comments) {
		// Returns one row per news item. The left joins pull in photos, photo tags, new-friend
		// users, the source user and the source group, and "group by n._id" folds the joined rows
		// into comma-joined lists such as photo_ids and friend_ids. Group sources are stored with
		// a negative source_id, hence the join on -n.source_id. Rows come in insertion order, the
		// order createNewsInternal wrote them.
		String sql = "SELECT n._id as _id, n.type as type, n.post_id as post_id, n.source_id as source_id, n.text as text, n.date as date, " +
				"n.comment_count as comment_count, n.comment_can_post as comment_can_post, n.like_count as like_count, n.user_like as user_like, " +
				"n.from_id as from_id, " + 
				"n.comments as comments_json, " +
				"n.is_comments as is_comments, " +
				"n.reposts_count as reposts_count, n.copy_owner_id as copy_owner_id, n.copy_text as copy_text, n.signer_id as signer_id, " +
				"n.views as views, n.user_reposted as user_reposted, n.attachments as attachments, n.copyright_name as copyright_name, " +
				//photos
				"group_concat(p.photo_id) as photo_ids, group_concat(p.src) as photo_srcs, group_concat(p.src_big) as photo_srcs_big, group_concat(p.album_id) as album_ids, " +
				//photo_tags
				"group_concat(p2.photo_id) as photo_ids_tag, group_concat(p.width) as photo_widths, group_concat(p.height) as photo_heights, "+ 
				"group_concat(p2.src) as photo_srcs_tag, group_concat(p2.src_big) as phototag_srcs_big, group_concat(p2.album_id) as album_ids_tag, " +
				"u.first_name as first_name, u.last_name as last_name, group_concat(p2.width) as photo_tag_widths, group_concat(p2.height) as photo_tag_heights, " +
				//source user
				"u.photo as photo, u.photo_big as photo_big, u.online as online, " +
				//source group
				"g.photo_medium as photo_medium, g.name as name, " +
				//owners
				"group_concat(p.owner_id) as owner_ids, group_concat(p2.owner_id) as owner_ids_tag, " +
				//new friends
				"group_concat(f.first_name) as friend_first_names, group_concat(f.last_name) as friend_last_names, group_concat(f._id) as friend_ids, " +
				//ads
                "n.ads_title as ads_title, " +
				"n.age_restriction as age_restriction, " +
                "n.ad_data as ad_data, " +
                "n.ad_data_impression as ad_data_impression, " +
                "n.statistics as statistics, " +
                "n.track_code as track_code, " +
                "n.ads_id1 as ads_id1, " +
                "n.ads_id2 as ads_id2 " +
				"FROM news as n " +
				"left join news_photo as np on n._id=np.news_id " +
				"left join photos as p on np.photo_id=p.photo_id AND np.photo_owner_id=p.owner_id " +
				"left join news_phototags as npt on n._id=npt.news_id " +
				"left join photos as p2 on npt.photo_id=p2.photo_id AND npt.photo_owner_id=p2.owner_id " +
				"left join news_friend as nf on n._id=nf.news_id " +
				"left join users as f on nf.user_id=f._id " +
				"left join users as u on n.source_id=u._id " +
				"left join groups as g on -n.source_id=g._id " +
				"where n.account_id=? AND n.is_comments=? " +
				"group by n._id " +
				"order by n._id";
		// The cursor is returned open; the caller must close it.
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, new String[]{Long.toString(profile_id), Integer.toString(is_comments)});
		return cursor;
	}

    /**
     * Rebuilds a WallMessage from a news row looked up by its row _id, which is what the post_id
     * argument is matched against; the post id itself comes from column 8. Both to_id and from_id
     * are set from source_id. owner_id is passed to deserializeAttachments, where it is used to
     * look up polls.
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

	/**
	 * MAX over no rows still yields one row holding NULL, which getLong turns into 0, so an empty
	 * list returns 0 through that path rather than through the count check.
	 */
	public long getLastNewsDate(long source_id) {
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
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

    /**
     * Returns the date of the earliest-written row (smallest _id) of the chosen list, or 0 when
     * the list is empty; this is not MAX(date).
     */
    public long getLastNewsDate2(long source_id, int isComments) {
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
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
        return mDbHelper.getWritableDatabase().delete("news", "_id=? AND account_id=?", new String[] {Long.toString(rowId), Long.toString(source_id)}) > 0;
    }
	
	/**
	 * Reads one cached photo by id and owner into a Photo, or returns null when it is missing.
	 * Like data is not read here; fetchPhoto adds it.
	 */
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
	        p.pid = photo_id;
	        p.src = mCursor.getString(0);
	        p.src_big = mCursor.getString(1);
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
	
	
	/**
	 * Reads one photo together with the account's like flag from wall_like type 1, the type
	 * createOrUpdatePhoto writes for photos. getPhotos reads and closes the cursor, and the single
	 * row allowed by LIMIT 1 is its first element.
	 */
	public Photo fetchPhoto(long photo_id, long owner_id, long source_id) {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT p.photo_id, p.src, p.src_big, p.src_xbig, p.src_xxbig, p.src_xxxbig, p.owner_id, p.phototext, p.album_id, wl.[like] as [like], p.like_count as like_count, p.comments_count as comments_count ,p.lat as lat, p.lon as lon FROM photos as p LEFT JOIN wall_like as wl on wl.post_id=p.photo_id AND wl.wall_owner_id=p.owner_id AND wl.account_id=? AND wl.type=1 WHERE p.photo_id=? AND p.owner_id=? LIMIT 1", new String[]{Long.toString(source_id), Long.toString(photo_id), Long.toString(owner_id)});
        if (c == null) return null;
        if (c.getCount() == 0) {
        	c.close();
            return null;
        }
        return getPhotos(c).get(0);
    }
	
	/**
	 * Writes only the fields that carry a value: non-empty strings, nonzero ids, sizes and dates,
	 * and non-null counters and coordinates. A sparse Photo from one API call therefore does not
	 * blank out data from a richer one. Returns false when no row matches, which makes
	 * createOrUpdatePhoto insert.
	 */
	public boolean updatePhoto(Photo photo) {
		ContentValues initialValues = new ContentValues();
		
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
        // owner_id is already a string in Photo and is bound as is.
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
	
	/**
	 * Inserts every field, nulls and zeros included. Throws when the row cannot be inserted, for
	 * example when the photo is already stored.
	 */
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
		
        return db.insertOrThrow("photos", null, initialValues);
    }
	
	/**
	 * Upserts the batch in one transaction; source_id is the account under which like flags are
	 * recorded.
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
	 * After the row is stored, a non-null user_likes is recorded in wall_like as type 1 for the
	 * account. owner_id must parse as a long for that step.
	 */
	public void createOrUpdatePhoto(Photo p, long source_id) {
		if(!updatePhoto(p))
			createPhoto(p);
		
		if(p.user_likes != null)
			createOrUpdateWallLike(Long.parseLong(p.owner_id), p.pid, source_id, p.user_likes, 1);//add wall like
		
	}
	
	/**
	 * Lists an album's photos in the order their albumphoto links were inserted, with the
	 * account's like flag joined from wall_like type 1. The cursor is returned open.
	 */
	public Cursor fetchPhotos(long album_id, long album_owner_id, long source_id) {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT p.photo_id, p.src, p.src_big, p.src_xbig, p.src_xxbig, p.src_xxxbig, p.owner_id, p.phototext, p.album_id, wl.[like] as [like], p.like_count as like_count, p.comments_count as comments_count ,p.lat as lat, p.lon as lon FROM albumphoto as ap JOIN photos as p on p.photo_id=ap.photo_id AND p.owner_id=ap.photo_owner_id LEFT JOIN wall_like as wl on wl.post_id=p.photo_id AND wl.wall_owner_id=p.owner_id AND wl.account_id=? AND wl.type=1 WHERE ap.album_id=? AND ap.album_owner_id=? ORDER BY ap._id", new String[]{Long.toString(source_id), Long.toString(album_id), Long.toString(album_owner_id)});
        return c;
	}
	
	/**
	 * Turns every remaining row of the cursor into a Photo and closes the cursor in finally, even
	 * when a read throws. Optional columns (album_id, like, like_count, comments_count) are read
	 * only when the query has them, so one method serves cursors of different shapes.
	 */
	public ArrayList<Photo> getPhotos(Cursor c) {
		ArrayList<Photo> photos = null;
		try {
			photos = new ArrayList<Photo>();
			int album_id_index = c.getColumnIndex("album_id");
			while(c.moveToNext()) {
				Photo p = new Photo();
				// photo_id is read as text, so an empty value leaves pid at its default instead of
				// failing to parse.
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
				
				if(album_id_index!=-1)
					p.aid = c.getLong(album_id_index);
				
				int user_like_index = c.getColumnIndex("like");
				if(user_like_index!=-1) {
					// A NULL like, meaning no wall_like row, reads as 0, so the photo counts as
					// not liked.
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
	 * Removes news_photo links whose news row no longer exists; the left join leaves n._id NULL
	 * exactly for those.
	 */
	public void deleteUnusedNewsPhotos() {
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
        db.execSQL("delete from news_photo where _id in (select np._id from news_photo as np left join news as n on np.news_id=n._id where n._id is null)");
	}
	
	/**
	 * Links a news row to a photo by photo id and owner; the photo row itself is stored separately
	 * by createOrUpdatePhotos.
	 */
	public long createNewsPhoto(long news_id, long photo_id, long photo_owner_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("news_id", news_id);
        initialValues.put("photo_id", photo_id);
        initialValues.put("photo_owner_id", photo_owner_id);
        SQLiteDatabase db=mDbHelper.getWritableDatabase();
        return db.insertOrThrow("news_photo", null, initialValues);
    }

	/**
	 * The same orphan cleanup as deleteUnusedNewsPhotos, applied to photo-tag links.
	 */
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

	/**
	 * Removes news_friend links left behind by deleted news rows.
	 */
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
	
	
	/**
	 * Inserts one message under the account and group pair. The chat_id column does not hold the
	 * raw chat id but the thread key from ThreadIdHelper.makeThreadId(chat_id, uid), and every
	 * dialog query groups and filters by that key. message.attachments must be non-null, since its
	 * size sets have_attachments.
	 */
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
		
	
	    // The attachments become a blob; an empty list stores NULL.
	    initialValues.put("attachments", serializeAttachments(message.attachments));

		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		return db.insertOrThrow("messages", null, initialValues);
	}

	/**
	 * Only the mutable state is updated: the read flag, update_time when nonzero, and important
	 * when known. Body and attachments keep the values first stored. Returns whether a row
	 * matched, which createOrUpdateMessage uses to choose an insert.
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

	/**
	 * Replaces the body and stamps update_time with the current time in seconds, that is
	 * milliseconds divided by 1000.
	 */
	public boolean updateMessageText(long message_id, long account_id, long group_id, String body_compressed){
		ContentValues initialValues = new ContentValues();
		initialValues.put("body", body_compressed);
		initialValues.put("update_time", System.currentTimeMillis()/1000);

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update("messages", initialValues, "message_id=? AND account_id=? AND group_id=?",
				new String[]{Long.toString(message_id), Long.toString(account_id), Long.toString(group_id)}) > 0;
	}
	
	/**
	 * Shortcut that does not create missing chat rows.
	 */
	public boolean createOrUpdateMessages(ArrayList<Message> messages, long user_id, long group_id) {
		return createOrUpdateMessages(messages, user_id, false, group_id);
	}

	/**
	 * Upserts the messages in one transaction. An exception inside the loop is reported and ends
	 * the loop, but the transaction is still marked successful, so messages handled before the
	 * failure are committed. The return value is true when at least one message was newly
	 * inserted.
	 */
	public boolean createOrUpdateMessages(ArrayList<Message> messages, long user_id, boolean ensureChats, long group_id) {
		boolean noError = false;
		SQLiteDatabase db=mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			try {
				for (Message message : messages) {
					// |= keeps the result true once any call has returned true.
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
		// The delete and the reinsert share this transaction and both go through KApplication.db.
		// threadId and localId become deleteMessageThread's author and recipient, so the deleted
		// key is makeThreadId(localId, threadId).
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


    /**
     * Stores the dialog list in one transaction. When isMessages is true, the account's chat rows
     * for this group are deleted first, except those whose chat_id is in idsToPreserve, so chats
     * missing from the new list disappear. Each message is then upserted, group chat members are
     * replaced when the message carries them, and the chat row is updated or created with title,
     * photo and unread count.
     */
    public void createOrUpdateDialogs(ArrayList<Message> messages, long user_id, boolean isMessages, long group_id, Collection<Long> idsToPreserve) {
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.beginTransaction(); 
        try { 
        	
	       	if (isMessages) {
	       		String conditionToPreserve = "";
	       		// The preserved ids are longs joined with commas straight into the SQL. Example:
	       		// [5, 9] gives " AND chat_id not in(5,9) ". A null or empty collection preserves
	       		// nothing.
	       		if(idsToPreserve!=null && idsToPreserve.size()!=0)
	       			conditionToPreserve = " AND chat_id not in(" + TextUtils.join(",", idsToPreserve) + ") ";
		
				String query = "DELETE FROM chat WHERE account_id=? AND group_id=?"+conditionToPreserve;
        		db.execSQL(query, new String []{Long.toString(user_id), Long.toString(group_id)});
        	}
        	
        	for (Message message : messages) { 
            	createOrUpdateMessage(message, user_id, false, group_id);
            	
            	// Members are refreshed only for a positive chat_id that comes with a member list,
            	// and they are keyed by the raw chat_id, not by the thread key.
            	if(message.chat_id!=null && message.chat_id>0 && message.chat_members!=null) {
            		recreateChatMembers(message.chat_id, message.chat_members);
            	}
            	    		
                long thread_id = ThreadIdHelper.makeThreadId(message.chat_id, message.uid);
        		// updateChat returns false when no chat row exists for this thread, account and
        		// group, and that triggers createChat.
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
		// The attached photos, notes, videos and polls are stored first under user_id. The flag
		// stays false on the update path and turns true only after an insert.
		boolean noError = false;
		createAttachedObjects(message.attachments, user_id);

		int cnt = updateMessage(message, user_id, group_id) ? 1 : 0;
		if (cnt == 0) {
			createMessage(message, user_id, group_id);
    		// This is the same key createMessage stored in chat_id, so ensureChatExists checks the
    		// matching chat row.
    		long thread_id = ThreadIdHelper.makeThreadId(message.chat_id, message.uid);
			//ensure chat exist
			if(ensureChatExist) {
				ensureChatExists(thread_id, user_id, group_id);
			}
			noError = true;
		}
		return noError;
	}

    /**
     * Stores the objects behind attachments so later reads can resolve them: photos with their
     * like flags, notes, videos and polls. Polls are stored under owner_id, the value
     * deserializeAttachments later passes to fetchPoll. The raw list is cast to Attachment; any
     * exception, a null list included, is reported and ends the loop without reaching the caller.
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

    /**
     * chat_id here is the thread key that createMessage stored, not a raw chat id.
     */
    public void deleteChatMessages(long chat_id, long account_id,long group_id) {
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "chat_id=? AND account_id=? AND group_id=?";
        sdb.delete("messages", s, new String[] { Long.toString(chat_id), Long.toString(account_id), Long.toString(group_id)});
    }

    /**
     * Builds the thread key with the recipient first, then deletes every message of that thread
     * for the account and group.
     */
    public void deleteMessageThread(long author_uid, long recepient_uid, long account_id,long group_id) {
        deleteChatMessages(ThreadIdHelper.makeThreadId(recepient_uid,author_uid), account_id, group_id);
    }

    //Получаем все диалоги
    public Cursor fetchDialogs(long account_id, long group_id, Collection<Long> hidden_chats_ids, Collection<Long> fixed_chats_ids, boolean only_new){
        // Returns one row per chat. The inner subquery takes the highest message_id per chat_id
        // among the account's messages, the chat is joined on it, and then that last message and
        // its author are joined in. Hidden chats are dropped inside the subquery; fixed chats get
        // a computed fixed column that sorts them first; only_new keeps chats whose last message
        // is unread and incoming.
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String exclude="";
        if(hidden_chats_ids!=null && hidden_chats_ids.size()!=0){
            // Hidden and fixed ids are inlined into the SQL as comma-joined longs.
            exclude=" AND chat_id not in ("+TextUtils.join(",", hidden_chats_ids)+") ";
        }
        String sql="";
        String fixed_field="";
        String fixed_order="";
        if(fixed_chats_ids!=null && fixed_chats_ids.size()!=0){
            fixed_field=" ,case when ch.chat_id in("+TextUtils.join(",", fixed_chats_ids)+") then 1 else 0 end as fixed ";
            fixed_order="fixed DESC,";
        }
        // substr caps the attachments blob at 2087152 bytes in each returned row.
        sql="select m2._id as _id, m2.message_id as message_id, m2.date as date, m2.uid as uid, m2.title as title, m2.body as body, m2.is_out as is_out, m2.read_state as read_state, m2.have_attachments as have_attachments, m2.[action] as [action], m2.action_mid as action_mid, m2.action_text as action_text, substr(m2.attachments,1,2087152) as attachments, u.photo_medium_rec as photo_medium_rec, u.first_name as first_name, u.last_name as last_name, u.online as online, u.online_mobile as online_mobile, " +
                "ch.chat_id as chat_id, ch.title as chat_title, ch.photo_100 as chat_photo_100, ch.unread_count as unread_count ";
        sql+=fixed_field;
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
        if (only_new){
            sql+="AND m2.read_state=0 AND m2.is_out=0 ";
        }
        sql+="ORDER BY "+fixed_order+"m2.message_id DESC";
        // Seven arguments in textual placeholder order: account and group for the inner query,
        // account for the chat subquery, account and group for m2, then account and group for ch.
        return sdb.rawQuery(sql, new String[] {Long.toString(account_id),Long.toString(group_id), Long.toString(account_id), Long.toString(account_id),Long.toString(group_id), Long.toString(account_id),Long.toString(group_id)});
    }

    //выбираем id диалога, в котором последнее сообщение
    public long fetchLatestDialog(long account_id,long group_id) {
        // Returns the thread key of the most recent message by date, or 0 when the account has no
        // messages in this group.
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String sql="SELECT chat_id FROM messages WHERE account_id=? AND group_id=? ORDER BY date DESC limit 0,1";
        Cursor c=sdb.rawQuery(sql, new String[]{Long.toString(account_id),Long.toString(group_id)});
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
        // Collects up to 30 distinct sender uids for the account and group, ordered by message
        // date, as Long values in a raw list.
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
        // The thread key puts the target user first, the same order deleteMessageThread uses for
        // the recipient. Rows are ordered by message_id, ascending unless asked otherwise, and the
        // cursor is returned open.
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String[] selectionArgs = new String[] { Long.toString(ThreadIdHelper.makeThreadId(target_user_id,current_user_id)),Long.toString(account_id),Long.toString(group_id) };
        String sql= "SELECT m.message_id, m.date, m.uid, m.title, m.body, m.is_out, m.read_state, m.have_attachments, m.important, m.action, m.action_mid, m.action_text, m.update_time, substr(m.attachments, 1, 2087152) as attachments " +
                "FROM messages as m " +
                "WHERE m.chat_id=? AND m.account_id=? AND m.group_id=?" +
                "ORDER BY m.message_id";
        if (!ascending)
            sql=sql+" DESC";
        return sdb.rawQuery(sql, selectionArgs);
    }

    //пометить сообщения прочитанными
    public long setMessageReadState(ArrayList<Long> message_ids, boolean read, long account_id, long group_id) {
        // Message ids, account and group are all inlined as numbers. An empty list gives
        // "message_id in ()", which matches no rows. Returns the number of rows changed.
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
        // Sets read_state 1 on the thread's messages that still have read_state 0 and is_out 1,
        // and returns how many changed.
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("read_state", 1);
        return sdb.update("messages", args, "chat_id=? AND account_id=? AND group_id=? AND read_state=0 AND is_out=1",new String[]{Long.toString(chat_id),Long.toString(account_id),Long.toString(group_id)});
    }

    //убедиться в том, что данное сообщение уже помещено в бд.
    //надо проверить, есть ли сообщение с данным техническим id и сходным содержимым. записи в бд при этом не создаются
    public boolean doesMessageExist(long pending_id, String body,long account_id){
        // Looks only at group_id 0 and needs an exact body match; a null body returns false
        // without querying.
        if (body==null)
            return false;
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        Cursor cursor = sdb.rawQuery("SELECT count(*) FROM messages WHERE account_id=? and group_id=0 and message_id=? AND body=?",new String[]{Long.toString(account_id),Long.toString(pending_id),body});
        cursor.moveToFirst();
        boolean exists=cursor.getLong(0)>0;
        cursor.close();
        return exists;
    }

    //пометить сообщение важным или неважным
    public long setMessageImportant(long message_id, boolean important, long account_id, long group_id) {
        // Returns the number of rows changed, 0 when the message is not cached.
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("important", important ? 1 : 0);
        return sdb.update("messages", args, "message_id=? AND account_id=? AND group_id=?", new String[]{Long.toString(message_id),Long.toString(account_id), Long.toString(group_id)});
    }

    //выбрать  из бд сообщение с данным message_id
    public Message fetchMessage(long account_id, long message_id,long group_id) {
        // Reads the date, sender, body, direction and attachments of one message, or returns null
        // when it is missing. The cursor is closed in finally on every return.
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
        // Both steps run through KApplication.db inside this transaction, and the raw list is cast
        // to Comment.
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
        // Optional fields are written only when nonzero. Before the insert, the account's like
        // flag for the comment is stored in wall_like under the type from contentTypeToLikeType,
        // and skipped when that mapping gives -1. Example: content_type 0 is stored as like type
        // 3.
        ContentValues args = new ContentValues();
        args.put("comment_id", comment.cid);
        args.put("date", comment.date);
        args.put("from_id", comment.from_id);
        args.put("message", comment.message);
        args.put("content_id", content_id);
        args.put("content_type", content_type);
        args.put("content_owner_id", content_owner_id);
        if (comment.like_count!=0)
            args.put("like_count", comment.like_count);
        if (comment.reply_to_cid!=0)
            args.put("reply_to_cid", comment.reply_to_cid);
        if (comment.reply_to_uid!=0)
            args.put("reply_to_uid", comment.reply_to_uid);

        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        int type = contentTypeToLikeType(content_type);
        if (type != -1)
            createOrUpdateWallLike(content_owner_id, comment.cid, account_id, comment.user_like, type);
        return sdb.insertOrThrow("comments", null, args);
    }

    //удаляем все комментарии по данному объекту
    public boolean deleteComments(long content_id, long content_type, long content_owner_id) {
        // Removes every comment of one content object; returns true when any row went.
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
        // Returns the comments of one object in date order, with the account's like flag joined
        // from wall_like under the same type mapping createComment used. For a content type
        // without a mapping the type is -1, the join finds nothing, and like is NULL.
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        int type = contentTypeToLikeType(content_type);
        String sql="SELECT c._id as _id, c.comment_id as comment_id, c.date as date, c.message as message, c.from_id as from_id, c.content_id, c.like_count as like_count, wl.[like] as [like], c.reply_to_cid, c.reply_to_uid FROM comments as c LEFT JOIN wall_like as wl on wl.post_id=c.comment_id AND wl.wall_owner_id=? AND wl.account_id=? AND wl.type=? WHERE c.content_id=? AND c.content_type=? AND c.content_owner_id=? ORDER BY c.date";
        // Six arguments in placeholder order: owner, account and like type for the join, then
        // content id, type and owner for the filter.
        return sdb.rawQuery(sql, new String[]{Long.toString(content_owner_id), Long.toString(account_id), Integer.toString(type), Long.toString(content_id), Long.toString(content_type), Long.toString(content_owner_id)});
    }

    //запросить комменты к данному объекту из БД
    public ArrayList fetchCommentList(long content_id, long content_type, long content_owner_id, long account_id) {
        // Reads fetchComments into Comment objects and closes the cursor. Column indexes are
        // looked up once, before the loop.
        Cursor cursor = fetchComments(content_id, content_type, content_owner_id, account_id);
        ArrayList<Comment> comments=new ArrayList<Comment>();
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
            // A NULL like reads as 0, which gives user_like false.
            int user_like = cursor.getInt(like_column);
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
     * The like count is updated only when given. The user's like flag is always recorded, unless
     * the content type has no like type.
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
        // Deletes every album owned by user_id; the photos and their albumphoto links stay.
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        String s = "owner_id=?";
        int result = sdb.delete("albums", s, toArg(user_id));
        return result > 0;
    }

    //создаем запись об альбоме
    public long createAlbum(Album album) {
        // The privacy objects are stored in their toString form, and fetchAlbum turns them back
        // with Privacy.parseString.
        ContentValues args = new ContentValues();
        args.put("album_id", album.aid);
        args.put("owner_id", album.owner_id);
        args.put("title", album.title);
        args.put("description", album.description);
        args.put("size", album.size);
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
        // Matches by album_id alone; privacy and thumbnail are left as stored when null. Returns
        // whether a row changed.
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
        // Inserts each album with no transaction of its own; the raw list is cast to Album, and an
        // album that cannot be inserted makes createAlbum throw.
        for (Album album : (ArrayList<Album>) albums) {
            createAlbum(album);
        }
    }

    //запрашиваем альбомы владельца
    public Cursor fetchAlbums(long owner_id) {
        // Returns album id, title, thumbnail and size for the owner in insertion order;
        // description is commented out of the select.
        String sql = "SELECT a.album_id, a.title, /*a.description,*/ a.thumb_src, a.size FROM albums as a " +
                "WHERE a.owner_id=? " +
                "ORDER BY a._id";
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        return sdb.rawQuery(sql, toArg(owner_id));
    }

    public Album fetchAlbum(long album_id) {
        // Reads title, description and both privacy settings by album_id alone; returns null when
        // the album is not cached.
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
        // Reads only title and description. Any error is reported and null is returned, the cursor
        // is closed in finally on every path, and aid is not set on the result.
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

    /**
     * Note rows use the note id as _id and the owner as from_id; text is left out when null.
     */
    public long createNote(Note note) {
        ContentValues args = new ContentValues();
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

    /**
     * ncom of -1 and date 0 both mean unknown and leave the stored values; title and from_id are
     * always written.
     */
    public boolean updateNote(Note note) {
        ContentValues args = new ContentValues();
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

    /**
     * Returns null when the note is not cached; deserializeAttachments relies on that to drop note
     * attachments it cannot resolve.
     */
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

    /**
     * Returns the owner's notes newest first, as an open cursor.
     */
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

    /**
     * Upsert by note id; the insert path writes comments and date whatever their values.
     */
    public void createOrUpdateNote(Note note) {
        if (!updateNote(note))
            createNote(note);
    }

    /**
     * Replaces every note of user_id in one transaction. Each note is inserted as given, under its
     * own owner_id.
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
        // Uses insert instead of insertOrThrow: SQLiteDatabase.insert returns -1 on failure
        // instead of throwing, so a city already present keeps its stored name.
        ContentValues args = new ContentValues();
        args.put("_id", id);
        args.put("name",name);
        SQLiteDatabase sdb = mDbHelper.getWritableDatabase();
        return sdb.insert("cities", null, args);
    }

    /**
     * Each city goes through createCity, so repeats are ignored; no transaction is opened.
     */
    public void saveCities(ArrayList<City> cities) {
        for (City c : cities)
            createCity(c.cid, c.name);
    }

    public void saveCountries(ArrayList<Country> countries) {
        for (Country c : countries)
            createCountry(c.cid, c.name);
    }

	public String fetchCountry(long _id)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		Cursor mCursor = dbh.query("countries", new String [] {"name"}, "_id=?", toArg(_id), null, null, null,"1");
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
	/**
	 * The same insert-and-ignore behaviour as createCity: a failed insert returns -1.
	 */
	public long createCountry(long _id, String name)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", _id);
		initialValues.put("name", name);
		return dbh.insert("countries", null, initialValues);
	}

	/**
	 * Reads one audio by id and owner. lyrics_id is read with getLong, so a NULL becomes 0, not
	 * null.
	 */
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
	 * Reads every remaining row into Audio objects; the caller closes the cursor. genre_id may be
	 * NULL, but its column must be in the query because isNull is called with its index.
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
			if (!mCursor.isNull(cp_genre_id)) {
				a.track_genre_id=mCursor.getInt(cp_genre_id);
			}
			audios.add(a);
		}
		return audios;

	}

	/**
	 * Always writes duration and genre_id, other fields only when set. The where clause also uses
	 * audio.owner_id, so an owner_id of 0 matches no row and the method returns false.
	 */
	public boolean updateAudio(Audio audio)
	{
		ContentValues values = new ContentValues();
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
		values.put("genre_id", audio.track_genre_id);
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		int x= dbh.update("audio", values, "audio_id=? AND owner_id=?",
				new String[]{Long.toString(audio.aid), Long.toString(audio.owner_id)});
		return x>0;
	}
	/**
	 * genre_id is left NULL when the model holds 0.
	 */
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

	/**
	 * Upserts the batch in one transaction.
	 */
	public void createOrUpdateAudios(ArrayList<Audio> audios)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		dbh.beginTransaction();
		try
		{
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
		boolean b=updateAudio(audio);
		if(!b)
			createAudio(audio);
	}

	/**
	 * Replaces every cached post on the owner's wall in one transaction. The wall was just cleared
	 * through KApplication.db, so posts are inserted without a lookup (requestToCache false).
	 */
	public void recreateWallPosts(long owner_id, ArrayList<WallMessage> wallPosts, long loggedInUserId)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		dbh.beginTransaction();
		try
		{
			KApplication.db.deleteWallPosts(owner_id);
			for (WallMessage wp:wallPosts)
				createOrUpdateWallPost(wp, loggedInUserId, false);

			dbh.setTransactionSuccessful();
		}
		finally
		{
			dbh.endTransaction();
		}
	}

	/**
	 * Adds or refreshes posts without clearing the wall; each post is looked up first, so an
	 * existing row is updated instead of duplicated.
	 */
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
	/**
	 * Folds the repost history into the post, stores its attached objects, then inserts the post
	 * or updates it. With requestToCache false no lookup is made and an insert is always
	 * attempted.
	 */
	public void createOrUpdateWallPost(WallMessage wallPost, long loggedInUserId, boolean requestToCache)
	{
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
		// Null input or a null history returns at once. After a fold copy_history is null, so a
		// second call on the same post changes nothing.
		if (post == null || post.copy_history == null) {
			return;
		}
		// With two or more history entries, a wall reference built from the second entry's to_id
		// and id is appended to the first entry's text, so only one level of repost goes into the
		// fields and the deeper one is kept as text.
		if (post.copy_history.size() > 1) {
			post.copy_history.get(0).text += "\n\nhttps://social.example/wall" + post.copy_history.get(1).to_id + "_" + post.copy_history.get(1).id;
		}
		if (post.copy_history.size() <= 0){
			post.copy_history = null;
			return;
		}
		// Example: own text "Nice" with 2 attachments and history[0] text "Orig" with 1
		// attachment. Afterwards text is "Orig", copy_text is "Nice", and attachments holds 3
		// items, the original's first. The own items are added to the original's list object
		// itself.
		post.copy_text = post.text;
		post.text = post.copy_history.get(0).text;
		ArrayList<Attachment> oldText = post.attachments;
		post.attachments = post.copy_history.get(0).attachments;
		if (oldText!=null && oldText.size()!=0) {
			if (post.attachments==null)
				post.attachments = new ArrayList<Attachment>();
			post.attachments.addAll(oldText);
		}
		// The copied owner is history[0].from_id here, while the NewsItem variant takes to_id.
		post.copy_owner_id = post.copy_history.get(0).from_id;
		// Remove copy_history.
		post.copy_history = null;
	}

	/**
	 * The same fold as the WallMessage version, for a news item whose copy_history entries are
	 * cast to WallMessage. It takes copy_owner_id from the original's to_id and also sets
	 * copy_post_id. Unlike the other version, a null post is not checked.
	 */
	public static void repostCompatibilityHack(NewsItem post) {
		if (post.copy_history == null) {
			return;
		}
		if (post.copy_history.size() > 1) {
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
	 * Returns the row _id of a cached post on wall to_id, or null when absent;
	 * createOrUpdateWallPost uses it to choose between update and insert.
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

	/**
	 * Reads one cached post with the account's like and repost flags from wall_like type 0, the
	 * type createWallPost and updateWallPost write. Returns null when the post is not cached.
	 * Attachments are decoded with userId, so poll attachments are looked up for that account.
	 */
	public WallMessage fetchWallPostFull(long post_id, long to_id, long userId)
	{
			SQLiteDatabase dbh = mDbHelper.getWritableDatabase();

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
			// A NULL like, meaning no wall_like row, becomes false.
			w.user_like=mCursor.getInt(mCursor.getColumnIndex("like"))==1;
			w.signer_id=mCursor.getLong(mCursor.getColumnIndex("signer_id"));
			w.reposts_count=mCursor.getInt(mCursor.getColumnIndex("reposts_count"));
			w.post_type=mCursor.getInt(mCursor.getColumnIndex("post_type"));
			int cp_views=mCursor.getColumnIndex("views");
			if (!mCursor.isNull(cp_views)) {
				w.views=mCursor.getInt(cp_views);
			}
			// user_reposted is left unset when there is no wall_like row or no repost value was
			// recorded.
			int cp__reposted=mCursor.getColumnIndex("reposted");
			if (!mCursor.isNull(cp__reposted)) {
				w.user_reposted=mCursor.getInt(cp__reposted)==1;
			}
			w.copyright_link=mCursor.getString(mCursor.getColumnIndex("copyright_link"));
			w.copyright_name=mCursor.getString(mCursor.getColumnIndex("copyright_name"));
			w.created_by=mCursor.getLong(mCursor.getColumnIndex("created_by"));


			byte[] attachments_blob=mCursor.getBlob(mCursor.getColumnIndex("attachments"));
			ArrayList<Attachment> attachments= deserializeAttachments(attachments_blob, userId);
			w.attachments=attachments;

			mCursor.close();
			return w;
	}
	/**
	 * Inserts a post row, recording the account's like and repost flags in wall_like type 0 before
	 * the insert. Throws when the row cannot be inserted.
	 */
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
		// createOrUpdateWallLike inserts a row only for a liked post, so an unliked post with no
		// earlier flag row gets no row here.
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

	/**
	 * Refreshes counters, pin flag, views and attachments of an existing post; text, date and
	 * authors keep their stored values. It matches by post_id and to_id, not by the _id argument,
	 * and returns true whether or not a row changed.
	 */
	public boolean updateWallPost(WallMessage wallPost, long userId, long _id)
	{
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
		dbh.update("wall", values, "post_id=? AND to_id=?", new String[]{Long.toString(wallPost.id), Long.toString(wallPost.to_id)});
		return true;
	}
	/**
	 * Keeps three stores in step after a like or repost: the counters on wall rows, the counters
	 * and flags on the account's news rows, and the account's wall_like row. Each step runs only
	 * when it has something to write.
	 */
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
		// The same ContentValues is reused after clear. The news table calls the like counter
		// like_count, while the wall table calls it likes_count.
		if(likes_count!=null)
			values.put("like_count", likes_count);
		if(reposts_count!=null)
			values.put("reposts_count", reposts_count);
		if(user_like!=null)
			values.put("user_like", user_like? 1 : 0);
		if(user_reposted!=null)
			values.put("user_reposted", user_reposted? 1 : 0);
		if(values.size()>0)
			mDb.update("news", values, "post_id=? AND source_id=? AND account_id=?",
					new String[]{Long.toString(post_id), Long.toString(source_id), Long.toString(userId)});

		//wall_like
		if(user_like!=null)
			createOrUpdateWallLike(source_id, post_id, userId, user_like, 0, user_reposted);
	}

	/**
	 * Lists cached posts on userId's wall in insertion order, joining the author as a user or as a
	 * group (by negated from_id) plus the logged-in account's like flags. Arguments: userId for
	 * the like join's wall owner, loggedInUserId for its account, userId again for the wall. The
	 * cursor is returned open.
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

	public boolean deleteWallPost(long post_id, long owner_id)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		int x= dbh.delete("wall", "post_id=? AND to_id=?", new String[]{Long.toString(post_id), Long.toString(owner_id)});		
		return x>0;
	}
	/**
	 * Deletes every post on the wall; the wall_like rows stay.
	 */
	public void deleteWallPosts(long owner_id)
	{
		SQLiteDatabase dbh = mDbHelper.getWritableDatabase();
		dbh.delete("wall", "to_id=?", toArg(owner_id));		
	}

	/**
	 * Encodes attachments as version byte 6, a one-byte count, then for each item its type string
	 * and type-specific fields, in exactly the order deserializeAttachments reads them; any change
	 * here needs a version bump and a matching reader branch. Optional strings are written as ""
	 * when null, but fields written without a fallback must be non-null, since writeUTF throws on
	 * null and any exception makes the method return null. A null or empty list also returns null.
	 */
	private byte[] serializeAttachments(List<Attachment> attachments){
	    try{
	    	if(attachments==null || attachments.size()==0)
	    	    return null;
		    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
		    DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
		    int version=6;//version of serialization code
		    outputStream.writeByte(version);
		    outputStream.writeByte(attachments.size());
		    // A type with no branch writes only its name. The reader likewise reads nothing more
		    // for it and drops it, so the stream stays aligned.
		    for(Attachment att: attachments){
			    outputStream.writeUTF(att.type);
		    	// Photo owner ids are strings in Photo and must parse as longs.
		    	if(att.type.equals("photo")){
					outputStream.writeLong(att.photo.pid);
					outputStream.writeLong(Long.parseLong(att.photo.owner_id));
					outputStream.writeUTF(att.photo.access_key!=null ? att.photo.access_key : "");
					outputStream.writeUTF(att.photo.src!=null ? att.photo.src : "");
					outputStream.writeUTF(att.photo.src_big!=null ? att.photo.src_big : "");
					outputStream.writeInt(att.photo.width);
					outputStream.writeInt(att.photo.height);
		    	}else if(att.type.equals("link")){
					outputStream.writeUTF(att.link.description!=null ? att.link.description : "");
					outputStream.writeUTF(att.link.image_src!=null ? att.link.image_src : "");
					outputStream.writeUTF(att.link.title!=null ? att.link.title : "");
					outputStream.writeUTF(att.link.url);
					// A boolean tells the reader whether the optional preview photo follows.
					outputStream.writeBoolean(att.link.photo!=null);
					if(att.link.photo!=null){
						outputStream.writeLong(att.link.photo.pid);
						outputStream.writeLong(Long.parseLong(att.link.photo.owner_id));
						outputStream.writeUTF(att.link.photo.src!=null ? att.link.photo.src : "");
						outputStream.writeUTF(att.link.photo.src_big!=null ? att.link.photo.src_big : "");
						outputStream.writeInt(att.link.photo.width);
						outputStream.writeInt(att.link.photo.height);
					}
				}else if (att.type.equals("doc")) {
					outputStream.writeLong(att.document.id);
                    outputStream.writeLong(att.document.owner_id);
                    outputStream.writeUTF(att.document.access_key!=null ? att.document.access_key : "");
                    outputStream.writeLong(att.document.size);
                    outputStream.writeUTF(att.document.title);
                    outputStream.writeUTF(att.document.url);
                    outputStream.writeUTF(att.document.thumb!=null ? att.document.thumb : "");
                    outputStream.writeUTF(att.document.ext!=null ? att.document.ext : "");
                    outputStream.writeUTF(att.document.thumb_o!=null ? att.document.thumb_o : "");
				}else if (att.type.equals("audio")) {
					outputStream.writeLong(att.audio.aid);
					outputStream.writeLong(att.audio.owner_id);
					outputStream.writeUTF(att.audio.artist);
					outputStream.writeUTF(att.audio.title);
					outputStream.writeUTF(att.audio.url);
					outputStream.writeLong(att.audio.duration);
					Long lyrics_id=att.audio.lyrics_id;
					// A null lyrics_id is written as -1, which the reader turns back into null.
					outputStream.writeLong(lyrics_id!=null ? lyrics_id.longValue() : -1);
					outputStream.writeUTF(att.audio.transcript!=null ? att.audio.transcript : "");//added in version 5
					outputStream.writeUTF(att.audio.access_key!=null ? att.audio.access_key : "");//added in version 6
				}else if (att.type.equals("video")) {
					outputStream.writeLong(att.video.vid);
					outputStream.writeLong(att.video.owner_id);
					outputStream.writeUTF(att.video.access_key!=null ? att.video.access_key : "");
					outputStream.writeUTF(att.video.title);
					outputStream.writeLong(att.video.duration);
					outputStream.writeUTF(att.video.player!=null ? att.video.player : "");
					outputStream.writeUTF(att.video.image!=null ? att.video.image : "");
					outputStream.writeUTF(att.video.image_big!=null ? att.video.image_big : "");
					outputStream.writeUTF(att.video.platform!=null ? att.video.platform : "");
				}else if (att.type.equals("note")) {
					// Notes and polls are stored by id only. The reader resolves them from the
					// notes and poll tables, so those rows must exist first, which
					// createAttachedObjects takes care of.
					outputStream.writeLong(att.note.nid);
				}else if (att.type.equals("poll")) {
					outputStream.writeLong(att.poll.id);
				}else if (att.type.equals("geo")) {
					outputStream.writeUTF(att.geo.type);
					outputStream.writeUTF(att.geo.lat);
					outputStream.writeUTF(att.geo.lon);
				}else if(att.type.equals("page")){
					outputStream.writeUTF(att.page.title);
					outputStream.writeLong(att.page.id);
					outputStream.writeLong(att.page.group_id);
				}else if(att.type.equals("album")){
					outputStream.writeLong(att.album.aid);
					outputStream.writeLong(att.album.owner_id);
					outputStream.writeUTF(att.album.title);
				}else if (att.type.equals("wall_reply")) {
					outputStream.writeLong(att.comment.cid);
					outputStream.writeLong(att.comment.post.id);
					outputStream.writeLong(att.comment.post.to_id);
					outputStream.writeUTF(att.comment.message);
				}else if(att.type.equals("sticker")){//added in version 5
					outputStream.writeLong(att.sticker.id);
					outputStream.writeUTF(att.sticker.photo_64);
					outputStream.writeUTF(att.sticker.photo_128);
					outputStream.writeUTF(att.sticker.photo_256);
					outputStream.writeUTF(att.sticker.animation_url!=null ? att.sticker.animation_url : "");
				}else if(att.type.equals("gift")){//added in version 5
					outputStream.writeLong(att.gift.id);
					outputStream.writeUTF(att.gift.thumb_256);
				}else if(att.type.equals("message")){//added in version 5
					// Forwarded messages are cut to the platform depth limit and then written with
					// Java serialization, not with this format.
					limitAttachmentsDepth(att.message, getSerializationLimit());
					// If serialize fails it returns null; write(null) then throws and the whole
					// list comes back null.
					outputStream.write(serialize(att.message));
				}else if(att.type.equals("wall")){//added in version 5
					// An embedded post is folded the same way as stored posts before it is
					// serialized.
					repostCompatibilityHack(att.wallMessage);
					outputStream.write(serialize(att.wallMessage));
				}
		    }
		    return byteArrayOutputStream.toByteArray();
	    }catch(Throwable ex){
    	    ex.printStackTrace();
    	    Helper.reportError(ex);
	    }
	    return null;
	}

    /**
     * Decodes a blob made by serializeAttachments. A null blob gives an empty list; any read error
     * is reported and gives null. Fields added in later versions are read only when the stored
     * version has them: audio transcript above 4, audio access key above 5, video platform from 4,
     * and sticker, gift, message and wall items from 5. owner_id is used only as the account for
     * poll lookups.
     */
    public static ArrayList<Attachment> deserializeAttachments(byte[] bytes, long owner_id){
    	ArrayList<Attachment> res=new ArrayList<>();
    	if(bytes==null)
    		return res;
    	try{
		    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);  
		    DataInputStream inputStream=new DataInputStream(byteArrayInputStream);
		    byte version=inputStream.readByte();
		    int count=inputStream.readByte();
		    for(int i=0;i<count;i++){
		    	Attachment att=new Attachment();
		    	att.type=inputStream.readUTF();
		    	// Items typed "posted_photo" are read with the same layout as photo items.
		    	if(att.type.equals("photo") || att.type.equals("posted_photo")){
		    		att.photo=new Photo();
		    		att.photo.pid=inputStream.readLong();
		    		att.photo.owner_id=Long.toString(inputStream.readLong());
		    		att.photo.access_key=inputStream.readUTF();
		    		att.photo.src=inputStream.readUTF();
		    		att.photo.src_big=inputStream.readUTF();
		    		att.photo.width=inputStream.readInt();
		    		att.photo.height=inputStream.readInt();
		    		res.add(att);
		    	}else if(att.type.equals("link")){
		    		att.link= new Link();
		    		att.link.description=inputStream.readUTF();
		    		att.link.image_src=inputStream.readUTF();
		    		att.link.title=inputStream.readUTF();
		    		att.link.url=inputStream.readUTF();
		    		boolean hasPreviewPhoto=inputStream.readBoolean();
		    		if(hasPreviewPhoto){
		    			att.link.photo=new Photo();
		    			att.link.photo.pid=inputStream.readLong();
			    		att.link.photo.owner_id=Long.toString(inputStream.readLong());
			    		att.link.photo.src=inputStream.readUTF();
			    		att.link.photo.src_big=inputStream.readUTF();
			    		att.link.photo.width=inputStream.readInt();
			    		att.link.photo.height=inputStream.readInt();
		    		}
		    		res.add(att);
		    	}else if (att.type.equals("doc")) {
		    		att.document = new Document();
		    		att.document.id = inputStream.readLong();
		    		att.document.owner_id = inputStream.readLong();
		    		att.document.access_key = inputStream.readUTF();
		    		att.document.size = inputStream.readLong();
		    		att.document.title = inputStream.readUTF();
		    		att.document.url = inputStream.readUTF();
		    		att.document.thumb = inputStream.readUTF();
		    		att.document.ext = inputStream.readUTF();
		    		att.document.thumb_o = inputStream.readUTF();
		    		res.add(att);
				}else if (att.type.equals("audio")) {
		    		att.audio = new Audio();
		    		att.audio.aid=inputStream.readLong();
		    		att.audio.owner_id=inputStream.readLong();
		    		att.audio.artist=inputStream.readUTF();
		    		att.audio.title=inputStream.readUTF();
		    		att.audio.url=inputStream.readUTF();
		    		att.audio.duration=inputStream.readLong();
		    		att.audio.lyrics_id=inputStream.readLong();
		    		// -1 is the marker the serializer writes for a null lyrics id.
		    		if(att.audio.lyrics_id==-1)
		    			att.audio.lyrics_id=null;
		    		if(version>4)
		    		    att.audio.transcript=inputStream.readUTF();
		    		if(version>5)
		    			att.audio.access_key=inputStream.readUTF();
		    		res.add(att);
				}else if (att.type.equals("video")) {
		    		att.video=new Video();
		    		att.video.vid=inputStream.readLong();
		    		att.video.owner_id=inputStream.readLong();
		    		att.video.access_key=inputStream.readUTF();
		    		att.video.title=inputStream.readUTF();
		    		att.video.duration=inputStream.readLong();
		    		att.video.player=inputStream.readUTF();
		    		att.video.image=inputStream.readUTF();
		    		att.video.image_big=inputStream.readUTF();
		    		if(version>=4)
		    			att.video.platform=inputStream.readUTF();
		    		res.add(att);
				}else if (att.type.equals("note")) {
					long id=inputStream.readLong();
					// Notes and polls are fetched through KApplication.db, and an item whose row
					// is missing is dropped from the result.
					att.note=KApplication.db.fetchNote(id);
					if(att.note!=null)
					    res.add(att);
				}else if (att.type.equals("poll")) {
					long id=inputStream.readLong();
					att.poll=KApplication.db.fetchPoll(id, owner_id);
					if(att.poll!=null)
					    res.add(att);
				}else if (att.type.equals("geo")) {
		    		att.geo=new Geo();
		    		att.geo.type=inputStream.readUTF();
		    		att.geo.lat=inputStream.readUTF();
		    		att.geo.lon=inputStream.readUTF();
		    		res.add(att);
				}else if(att.type.equals("page")){
		    		att.page=new Page();
		    		att.page.title=inputStream.readUTF();
		    		att.page.id=inputStream.readLong();
		    		att.page.group_id=inputStream.readLong();
		    		res.add(att);
				}else if (att.type.equals("album")) {
		    		att.album=new Album();
		    		att.album.aid=inputStream.readLong();
		    		att.album.owner_id=inputStream.readLong();
		    		att.album.title=inputStream.readUTF();
		    		res.add(att);
				}else if (att.type.equals("wall_reply")) {
		    		att.comment=new Comment();
		    		att.comment.cid=inputStream.readLong();
		    		att.comment.post=new WallMessage();
		    		att.comment.post.id=inputStream.readLong();
		    		att.comment.post.to_id=inputStream.readLong();
		    		att.comment.message=inputStream.readUTF();
		    		res.add(att);
				}else if(att.type.equals("sticker")){
                   if(version>=5){
                	   att.sticker=new Sticker();
                	   att.sticker.id=inputStream.readLong();
                	   att.sticker.photo_64=inputStream.readUTF();
                	   att.sticker.photo_128=inputStream.readUTF();
                	   att.sticker.photo_256=inputStream.readUTF();
                	   att.sticker.animation_url=inputStream.readUTF();
                	   res.add(att);
                   }
				}else if(att.type.equals("gift")){
	                   if(version>=5){
	                	   att.gift=new Gift();
	                	   att.gift.id=inputStream.readLong();
	                	   att.gift.thumb_256=inputStream.readUTF();
	                	   res.add(att);
	                   }
				}else if(att.type.equals("message")){
					if(version>=5){
						// Forwarded messages are rebuilt by ForwardedMessagesActivity.deserialize
						// from the same stream, and a rebuilt one is marked as read. The
						// attachment is added even when m is null.
						Message m=ForwardedMessagesActivity.deserialize(inputStream);
						if(m!=null){
							m.read_state=true;
							att.message=m;
						}
						res.add(att);
					}
				}else if(att.type.equals("wall")){
					if(version>=5){
						// Embedded posts are rebuilt by WallMessageActivity.deserialize, reading
						// from the same stream.
						att.wallMessage=WallMessageActivity.deserialize(inputStream);
        				res.add(att);
					}
				}
		    }
	        inputStream.close();	        
    	}catch(Throwable ex){
    	    ex.printStackTrace();
    	    Helper.reportError(ex);
    	    res=null;
    	}
    	return res;
	}

	/**
	 * Picks the forwarded-message depth limit from the device API level: 8 up to 19, 11 at 20, 17
	 * up to 25, and 22 above that.
	 */
	private int getSerializationLimit(){
		int apiLevel=Build.VERSION.SDK_INT;
		if(apiLevel<=19)
			return 8;//KitKat
		else if(apiLevel<=20)//API 20 is KitKat Wear
			return 11;
		else if(apiLevel<=25)//Nougat
			return 17;
		else
			return 22;
	}
	
	/**
	 * Walks the forwarded-message tree and sets att.message to null once level reaches 0, cutting
	 * deeper messages in place on the object about to be serialized. Example: called with 8 on a
	 * forwarded message, that message and eight nested levels below it are kept and the ninth is
	 * removed. Errors are reported, not thrown.
	 */
	private void limitAttachmentsDepth(Message msg, int level){
		try{
		   if(msg==null || msg.attachments==null)
			   return;
		   for(Attachment att : msg.attachments){//limiting depth of forwarded messages tree
			   if(!"message".equals(att.type)){
				   continue;
			   }
			   if(level>0)
			       limitAttachmentsDepth(att.message, level-1);
			   else{
				   att.message=null;
				   // Each cut is reported as a separate event.
				   Helper.reportEvent("LIMIT_ATT_DEPTH", null, 1);
			   }
		   }
		}catch(Throwable ex){
    	    ex.printStackTrace();
    	    Helper.reportError(ex);
	    }
	}
	
    /**
     * Java serialization of one object into a byte array; returns null after reporting any
     * failure.
     */
    byte[] serialize(Serializable obj) {
    	try {
    		ByteArrayOutputStream b = new ByteArrayOutputStream();
    		ObjectOutputStream o = new ObjectOutputStream(b);
    		o.writeObject(obj);
    		return b.toByteArray();
    	} catch (Throwable ex) {
    	    ex.printStackTrace();
    	    Helper.reportError(ex);
    	    return null;
    	}
    }	    

	/**
	 * Collects the audio attachments of every cached post on the wall, by post order and then by
	 * attachment order. 0 is passed as the account because poll lookups do not matter here.
	 */
	public ArrayList<Audio> fetchAudiosFromWall(long owner_id) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("select w.attachments from wall as w where w.to_id=? order by w._id", toArg(owner_id));
		ArrayList<Audio> res = new ArrayList<>();
		while (c.moveToNext()) {
	    	ArrayList<Attachment> atts = DataHelper.deserializeAttachments(c.getBlob(0), 0);
	    	for (Attachment att : atts) {
    			if (att.type.equals("audio")) {
     		   		res.add(att.audio);
				}
			}
		}
		c.close();
		return res;
	}

	/**
	 * Rebuilds one video album in a single transaction: the album links go, the videos are
	 * upserted, the account aid's like flags are stored as wall_like type 6, and the links are
	 * recreated in list order, which fetchVideos reproduces through va._id.
	 */
	public void DeleteAndCreateVideos(long album_ownerId, long album_id, ArrayList<Video> videos, long aid) {
		long t=System.currentTimeMillis();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			deleteVideosInAlbum(album_ownerId, album_id);
			createOrUpdateVideos(videos);
			createOrUpdateVideoUserLikes(videos, aid);
			createVideosInAlbum(album_ownerId, album_id, videos);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Log.i("Kate.DataHelper","DeleteAndCreateVideos duration "+(System.currentTimeMillis()-t)+" ms");
	}

	/**
	 * Inserts every field; throws when the row cannot be inserted, for example for a video already
	 * stored.
	 */
	long createVideo(Video v) {
		ContentValues cv = new ContentValues();
		cv.put("video_id", v.vid);
		cv.put("owner_id", v.owner_id);
		cv.put("title", v.title);
		cv.put("description", v.description);
		cv.put("duration", v.duration);
		cv.put("image", v.image);
		cv.put("image_big", v.image_big);
		cv.put("date", v.date);
		cv.put("player_url", v.player);
		cv.put("views", v.views);
		if(v.like_count!=null)
			cv.put("likes_count", v.like_count);
		cv.put("platform", v.platform);
		return mDbHelper.getWritableDatabase().insertOrThrow("video",null,cv);
	}

	/**
	 * Skips empty strings and zero numbers, so a sparse Video keeps the richer stored data;
	 * returns whether a row matched.
	 */
	public boolean updateVideo(Video v) {
		ContentValues cv=new ContentValues();
		String[] where_arg=new String[2];
		where_arg[0]=Long.toString(v.vid);
		where_arg[1]=Long.toString(v.owner_id);
		if(v.title!=null)
			cv.put("title", v.title);
		if(v.description!=null)
			cv.put("description", v.description);
		if(v.duration!=0)
			cv.put("duration", v.duration);
		if(v.image!=null && !v.image.equals(""))
			cv.put("image", v.image);
		if(v.image_big!=null && !v.image_big.equals(""))
			cv.put("image_big", v.image_big);
		if(v.date!=0)
			cv.put("date", v.date);
		if(v.player!=null && !v.player.equals(""))
			cv.put("player_url", v.player);
		if(v.views!=0)
			cv.put("views", v.views);
		if(v.like_count!=null)
			cv.put("likes_count", v.like_count);
		if(v.platform!=null)
			cv.put("platform", v.platform);
		int res=mDbHelper.getWritableDatabase().update("video", cv, "video_id=? AND owner_id=?", where_arg);
		return res>0;
	}

	public boolean updateVideoLikeCount(long video_id, long owner_id, int like_count) {
		ContentValues cv=new ContentValues();
		String[] where_arg=new String[2];
		where_arg[0]=Long.toString(video_id);
		where_arg[1]=Long.toString(owner_id);
		cv.put("likes_count", like_count);
		int res=mDbHelper.getWritableDatabase().update("video", cv, "video_id=? AND owner_id=?", where_arg);
		return res>0;
	}

	public boolean deleteVideo(long video_id, long owner_id) {
		String[] where_arg=new String[2];
		where_arg[0]=Long.toString(video_id);
		where_arg[1]=Long.toString(owner_id);
		int res=mDbHelper.getWritableDatabase().delete("video", "video_id=? AND owner_id=?", where_arg);
		return res>0;
	}

	/**
	 * Lists an album's videos in link order with the account's like flag from wall_like type 6;
	 * the cursor is closed in finally.
	 */
	public ArrayList<Video> fetchVideos(long album_owner_id, long aid, long album_id) {
		Cursor c = null;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			c = db.rawQuery("SELECT v._id as _id, v.video_id as video_id, v.owner_id as owner_id, v.title as title, v.description as description, v.duration as duration, v.platform as platform, v.link as link, v.image as image, v.image_big as image_big, v.player_url as player_url, v.views as views, v.likes_count as likes_count, wl.[like] as [like] FROM video_in_album as va JOIN video as v on v.video_id=va.video_id AND v.owner_id=va.video_owner_id LEFT JOIN wall_like as wl on wl.post_id=v.video_id AND wl.wall_owner_id=v.owner_id AND wl.account_id=? AND wl.type=6 WHERE va.album_owner_id=? AND va.album_id=? ORDER BY va._id", new String[] {
					Long.toString(aid),
					Long.toString(album_owner_id),
					Long.toString(album_id) });
			return cursorToVideoArray(c);
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Serves both album queries and the download list: views, likes_count, like and platform are
	 * read only when the query has them, while image_big must always be present. The caller closes
	 * the cursor.
	 */
	private ArrayList<Video> cursorToVideoArray(Cursor c) {
		ArrayList<Video> res = new ArrayList<>();
		int columnIndex_views=c.getColumnIndex("views");
		int columnIndex_image_big=c.getColumnIndex("image_big");
		int columnIndex_likes_count=c.getColumnIndex("likes_count");
		int columnIndex_like=c.getColumnIndex("like");
		int columnIndex_platform=c.getColumnIndex("platform");
		while (c.moveToNext()) {
			Video video = new Video();
			video.title=c.getString(c.getColumnIndex("title"));
			video.description=c.getString(c.getColumnIndex("description"));
			video.duration=c.getLong(c.getColumnIndex("duration"));
			video.owner_id=c.getLong(c.getColumnIndex("owner_id"));
			video.player=c.getString(c.getColumnIndex("player_url"));
			video.vid=c.getLong(c.getColumnIndex("video_id"));
			video.image=c.getString(c.getColumnIndex("image"));
			if(columnIndex_views!=-1)
				video.views=c.getInt(columnIndex_views);
			video.image_big=c.getString(columnIndex_image_big);
			if(columnIndex_likes_count!=-1)
				video.like_count=c.getInt(columnIndex_likes_count);
			// A NULL like reads as 0, so user_likes becomes false.
			if(columnIndex_like!=-1)
			    video.user_likes=c.getLong(columnIndex_like)==1;
			if(columnIndex_platform!=-1)
				video.platform=c.getString(columnIndex_platform);
			res.add(video);
		}
		return res;
	}

    /**
     * Reads player, duration, images and platform for one video by id and owner; returns null when
     * it is not cached.
     */
    public Video fetchVideo(long vid, long owner_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.query("video", new String[]{"title", "owner_id", "link", "player_url", "duration", "image", "image_big", "platform"}, "video_id=? AND owner_id=?",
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
        video.player = c.getString(3);
        video.duration = c.getLong(4);
        video.image = c.getString(5);
        video.image_big = c.getString(6);
        video.platform = c.getString(7);
        c.close();
        return video;
    }

    /**
     * Reads only title, description and date.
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
     * Records a like flag as wall_like type 6 for each video whose flag is known.
     */
    public void createOrUpdateVideoUserLikes(ArrayList<Video> videos, long account_id) {
        for (Video video : videos) {
            if (video.user_likes != null)
                createOrUpdateWallLike(video.owner_id, video.vid, account_id, video.user_likes, 6);
        }
    }

    /**
     * count(*) always yields one row, so moveToNext succeeds and b reflects the count.
     */
    public boolean videoExists(long vid, long owner_id) {
        boolean b = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select count(*) from video where video_id=? AND owner_id=?;",
                new String[]{Long.toString(vid), Long.toString(owner_id)});
        if (c.moveToNext())
            b = !(c.getInt(0) == 0);
        c.close();
        return b;
    }

    /**
     * Variant that records no repost value.
     */
    public void createOrUpdateWallLike(long wall_owner_id, long post_id, long account_id, boolean like, int type) {
        createOrUpdateWallLike(wall_owner_id, post_id, account_id, like, type, null);
    }

    /**
     * Updates an existing flag row, and inserts one only when none exists and like is true. A
     * missing row and a stored 0 therefore both read as not liked through the left joins.
     */
    public void createOrUpdateWallLike(long wall_owner_id, long post_id, long account_id, boolean like, int type, Boolean reposted) {
        int n = updateWallLike(wall_owner_id, post_id, account_id, like, type, reposted);
        if (n == 0 && like)
            createWallLike(wall_owner_id, post_id, account_id, like, type, reposted);

    }

    /**
     * Returns the number of rows changed; reposted is written only when given.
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

    /**
     * Inserts one flag row keyed by wall owner, item id, account and type.
     */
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

    /**
     * Polls are kept per account: the same poll id under two accounts gives two rows.
     */
    public void createOrUpdatePoll(VkPoll poll, long account_id) {
        if (!updatePoll(poll, account_id))
            createPoll(poll, account_id);
    }

    /**
     * question and anonymous are always written; owner, created, votes and answers only when
     * known.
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

    /**
     * The insert writes only id, owner, account, question and anonymous; votes, created and
     * answers reach the row only through a later updatePoll.
     */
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
     * Selects all columns; a NULL votes value reads as 0.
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
        vkPoll.anonymous = (1 == c.getLong(c.getColumnIndex("anonymous")));
        c.close();
        return vkPoll;
    }

    /**
     * Inserts the topics in one transaction; a topic that cannot be inserted throws and rolls back
     * the whole batch.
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
     * Upsert version of createCroupTopics, also in one transaction.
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
     * The topic id becomes _id. title must be non-null, because a lowered copy is stored for the
     * filter in fetchGroupTopics.
     */
    public long createGroupTopic(GroupTopic topic) {
        ContentValues values = new ContentValues();
        values.put("_id", topic.tid);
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
     * Fixed topics come first, then by last update, newest first. An empty filter is ignored;
     * otherwise it is lowered, not trimmed, and matched anywhere in title_lower.
     */
    public Cursor fetchGroupTopics(long group_id, String filter) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String sql = "group_id=?";
        String[] args = toArg(group_id);
        if (!TextUtils.isEmpty(filter)) {
            sql += " AND title_lower LIKE ? ";
            args = new String[]{Long.toString(group_id), "%" + filter.toLowerCase() + "%"};
        }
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
     * Returns null when the topic is not cached.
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
     * Delete then insert, with no transaction of its own; createOrUpdateDialogs calls it inside
     * its transaction.
     */
    public void recreateChatMembers(Long chat_id, ArrayList<Long> user_ids) {
        deleteChatMembers(chat_id);
        createChatMembers(chat_id, user_ids);
    }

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
     * Returns up to four avatar URLs in member order; members without a users row give null
     * entries because of the left join.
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
     * Uses insert, so a failed insert returns -1 instead of throwing.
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
     * Writes title, photo and unread count from the message, nulls included. Returns whether a
     * chat row exists for the thread, account and group.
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
     * The chat key is makeThreadId(chatId, 0), and the group is not part of the match.
     */
    public void updateChatTitle(long chatId, String title, long account_id) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.update("chat", values, "chat_id=? AND account_id=?",
                new String[]{Long.toString(ThreadIdHelper.makeThreadId(chatId, 0)), Long.toString(account_id)});
    }

    /**
     * Uses the same key as updateChatTitle; returns null when no row exists.
     */
    public CharSequence fetchChatName(long chat_id, long account_id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("chat", new String[]{"title"},
                "chat_id=? AND account_id=?", new String[]{Long.toString(ThreadIdHelper.makeThreadId(chat_id, 0)), Long.toString(account_id)}, null, null, null);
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

    /**
     * Members with a positive id are read from users and the others from groups by negated id. A
     * member without a cached row still yields an object with null names. Order follows insertion.
     */
    public ArrayList<ChatMember> fetchChatFullMembers(long chatId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        String sql = "SELECT u._id, u.first_name, u.last_name, u.photo, u.photo_medium_rec, u.online, u.domain, a.user_id, g.name, g.photo_medium "
                + "FROM chat_members as a " + "LEFT JOIN users as u ON u._id=a.user_id AND a.user_id>0 "
                + "LEFT JOIN groups as g ON g._id=a.user_id*(-1) AND a.user_id<0 "
                + "WHERE a.chat_id=? ORDER by a._id";
        Cursor cursor = database.rawQuery(sql, toArg(chatId));
        ArrayList<ChatMember> members = new ArrayList<>();
        while (cursor.moveToNext()) {
            long user_id = cursor.getLong(cursor.getColumnIndex("user_id"));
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

    /** Replaces the chat's members; users and groups are stored too, a group as its negated id. */
    public void createOrUpdateChatFullMembers(ArrayList<ChatMember> members, long chat_id) {
        // Each member's own data is upserted before its link is written, all in one transaction,
        // so fetchChatFullMembers can join names for every member.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            deleteChatMembers(chat_id);
            for (ChatMember m : members) {
                if (m.user != null) {
                    createOrUpdateUser(m.user, false);
                    createChatMember(chat_id, m.user.uid);
                } else {
                    createOrUpdateGroup(m.group, false);
                    createChatMember(chat_id, -m.group.gid);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * EXISTS returns 1 or 0 in a single row. A missing chat is created with no title or photo and
     * an unread_count of 1.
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

    public void updateChatPhoto(long chatId, String photo100, long account_id) {
        ContentValues values = new ContentValues();
        values.put("photo_100", photo100);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.update("chat", values, "chat_id=? AND account_id=?",
                new String[]{Long.toString(ThreadIdHelper.makeThreadId(chatId, 0)), Long.toString(account_id)});
    }


    /**
     * The addition happens in one UPDATE statement instead of a read followed by a write.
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
     * Upserts the users, then links each to the account, in one transaction; old links are not
     * removed here.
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
     * Uses the same six-way name filter as fetchFriends. The left join keeps favourites whose user
     * row is missing, with NULL user fields.
     */
    public Cursor fetchFaveUsers(long account_id, String filter) {
        String sql = "select u._id as _id, u.first_name as first_name, u.last_name as last_name, u.photo_medium_rec as photo_medium_rec, u.online as online,"
                + " u.online_mobile as online_mobile"
                + " from fave_users as fu left join users as u on u._id=fu.user_id where fu.account_id=?";
        ArrayList<String> args = new ArrayList<>();
        args.add(Long.toString(account_id));
        if (filter != null && !filter.equals("")) {
            String filterVal = filter.toLowerCase().trim();
            String filterValTrans = TranslitTransformer.transform(filterVal);
            sql += " AND (u.first_name_lower LIKE ?" + " OR u.last_name_lower LIKE ?" + " OR u.nickname_lower LIKE ?"
                    + " OR u.first_name_lower LIKE ?" + " OR u.last_name_lower LIKE ?" + " OR u.nickname_lower LIKE ?)";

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
     * All links go in together; one failing insert rolls back the batch.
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

    public Cursor fetchFaveLinks(long account_id) {
        String sql = "select fl._id as _id, fl.url as url, fl.title as title, fl.description as description, fl.image_src as image_src, fl.link_id as link_id from fave_links as fl where fl.account_id=?";
        String[] args = toArg(account_id);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.rawQuery(sql, args);
    }

    /**
     * Group favourites are stored under the negated id, so is_group flips the sign before
     * matching.
     */
    public boolean deleteFavePosts(long account_id, boolean is_group) {
        long user_id1 = is_group ? -account_id : account_id;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete("fave_posts", "account_id=?", toArg(user_id1));
        return cnt > 0;
    }

    public boolean deleteFavePost(long account_id, boolean is_group, long post_id, long owner_id) {
        long user_id1 = is_group ? -account_id : account_id;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int cnt = db.delete("fave_posts", "account_id=? AND post_id=? AND owner_id=?",
                new String[]{Long.toString(user_id1), Long.toString(post_id), Long.toString(owner_id)});
        return cnt > 0;
    }

    /**
     * Stores the posts themselves, then links each to the account (negated for a group), in one
     * transaction.
     */
    public void createFavePosts(ArrayList<WallMessage> posts, long user_id, boolean isGroup) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            createOrUpdateWallPosts(posts, user_id);
            for(WallMessage post: posts)
                createFavePosts(user_id, post.id, post.to_id, isGroup);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public long createFavePosts(long user_id, long post_id, long to_id, boolean isGroup) {
        // group faves are stored under the negated account id
        if(isGroup) user_id = -user_id;
        ContentValues initialValues = new ContentValues();
        initialValues.put("account_id", user_id);
        initialValues.put("post_id", post_id);
        initialValues.put("owner_id", to_id);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.insertOrThrow("fave_posts", null, initialValues);
    }

    /**
     * Fave rows are matched by the sign-adjusted id, but like flags are joined with the plain
     * user_id. The left joins keep favourites whose post is not cached, with NULL post fields.
     */
    public Cursor fetchFavePosts(long user_id, boolean isGroup) {
        long likeUserId = isGroup ? -user_id : user_id;
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.rawQuery(
                "select " +
                        "w._id as _id," +
                        " w.post_id as post_id," +
                        " w.date as date," +
                        " w.from_id as from_id," +
                        " w.text as text," +
                        " w.to_id as to_id," +
                        " w.likes_count as likes_count," +
                        " wl.[like] as [like]," +
                        " wl.reposted as reposted," +
                        " w.reposts_count as reposts_count," +
                        " w.comments_count as comments_count," +
                        " w.copy_owner_id as copy_owner_id," +
                        " w.copy_text as copy_text," +
                        " w.signer_id as signer_id," +
                        " w.views as views," +
                        " w.copyright_name as copyright_name," +
                        " g.photo_medium as photo_medium," +
                        " g.name as name," +
                        " w.attachments as attachments," +
                        " u.first_name as first_name," +
                        " u.last_name as last_name," +
                        " u.photo_medium_rec as photo_medium_rec" +
                        " from fave_posts as fp" +
                        " left join wall as w on fp.post_id=w.post_id AND w.to_id=fp.owner_id"+
                        " left join users as u on w.from_id=u._id"+
                        " left join groups as g on -w.from_id=g._id"+
                        " left join wall_like as wl on wl.wall_owner_id=w.to_id AND wl.post_id=w.post_id"+
                        " AND wl.account_id=? AND wl.type=0" +
                        " where fp.account_id=?" +
                        " order by fp._id"
                , new String[]{Long.toString(user_id), Long.toString(likeUserId)});
    }

	//Группы
    public boolean deleteFaveGroups(long user_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete("fave_groups", "account_id=?",toArg(user_id)) > 0;
    }

    /**
     * Upserts the groups and links them to the account in one transaction; old links stay.
     */
    public void createFaveGroups(ArrayList<Group> groups, long user_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            createOrUpdateGroups(groups);
            for (Group group : groups) {
                createFaveGroup(user_id, group.gid);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public long createFaveGroup(long user_id, long group_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("account_id", user_id);
        initialValues.put("group_id", group_id);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.insertOrThrow("fave_groups", null, initialValues);
    }

    /**
     * The left join keeps favourites whose group row is missing.
     */
    public Cursor fetchFaveGroups(long user_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.rawQuery("select g._id as _id, g.name as name, g.photo_medium as photo_medium, g.type as type, g.is_closed as is_closed from fave_groups"
                            +" as fg left join groups as g on g._id=fg.group_id where fg.account_id=?", toArg(user_id));
    }

    // === Документы ===
    public void createUserDocs(ArrayList<Document> docs, long owner_id, boolean clearOld){
        // Optionally clears the owner's documents, then inserts each one. A constraint error on
        // one document is reported and skipped; SQLite undoes only that failing INSERT, so the
        // rest of the transaction still commits.
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            if(clearOld)
                deleteDocs(owner_id);
            for (Document doc : docs)
                try{
                    createDoc(doc);
                }catch (SQLiteConstraintException e){
                	e.printStackTrace();
                    Helper.reportError(e);
                }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public boolean deleteDocs(long owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete("docs", "owner_id=?",toArg(owner_id)) > 0;
    }

	/**
	 * thumb_o is stored in the thumb_s column, and fetchDocFull reads it back from there; title
	 * must be non-null for the lowered copy.
	 */
	public long createDoc(Document doc) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("doc_id", doc.id);
    	initialValues.put("owner_id", doc.owner_id);
    	initialValues.put("title", doc.title);
    	initialValues.put("size", doc.size);
    	initialValues.put("ext", doc.ext);
    	initialValues.put("url", doc.url);
    	initialValues.put("thumb", doc.thumb);
    	initialValues.put("thumb_s", doc.thumb_o);
    	initialValues.put("title_lower", doc.title.toLowerCase());
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	return mDb.insertOrThrow("docs", null, initialValues);
    }

    /**
     * The optional title filter is lowered, trimmed and matched anywhere in title_lower, without
     * transliteration; documents are ordered by doc_id, highest first.
     */
    public Cursor fetchDocs(long owner_id, String part_of_title) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();

        String[] reqArgs;
        String query = "SELECT ds._id as _id, ds.doc_id as doc_id, ds.title as title, ds.size as size, ds.url as url, ds.thumb as thumb, ds.ext as ext" +
                            " FROM docs as ds WHERE ds.owner_id=?";

        if(part_of_title==null||part_of_title.equals("")){
            reqArgs=toArg(owner_id);
        } else {
            part_of_title=part_of_title.toLowerCase().trim();
            query += " AND ds.title_lower LIKE ?";
            part_of_title="%"+part_of_title+"%";
            reqArgs = new String[]{Long.toString(owner_id), part_of_title};
        }
        query += " order by ds.doc_id DESC";

        return mDb.rawQuery(query,reqArgs);
    }

    /**
     * Reads only the title; returns null when the document is not cached.
     */
    public Document fetchDoc(long doc_id, long owner_id){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c= mDb.query("docs", new String[]{"title"}, "doc_id=? AND owner_id=?", new String[]{Long.toString(doc_id),Long.toString(owner_id)}, null, null, null, "1");
        if(c==null)
            return null;
        c.moveToFirst();
        if(c.getCount()==0){
            c.close();
            return null;
        }
        Document doc = new Document();
        doc.id=doc_id;
        doc.title=c.getString(0);
        c.close();
        return doc;
    }

    public Document fetchDocFull(long doc_id, long owner_id){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c= mDb.query("docs", new String[]{"title","owner_id","size","url","thumb","ext","thumb_s"}, "doc_id=? AND owner_id=?", new String[]{Long.toString(doc_id),Long.toString(owner_id)}, null, null, null, "1");
        if(c==null)
            return null;
        c.moveToFirst();
        if(c.getCount()==0){
            c.close();
            return null;
        }
        Document doc = new Document();
        doc.id=doc_id;
        doc.title=c.getString(0);
        doc.owner_id=c.getLong(1);
        doc.size=c.getLong(2);
        doc.url=c.getString(3);
        doc.thumb=c.getString(4);
        doc.ext=c.getString(5);
        doc.thumb_o=c.getString(6);
        c.close();
        return doc;
    }

    public boolean deleteDoc(long doc_id, long owner_id){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete("docs", "doc_id=? AND owner_id=?",new String[]{Long.toString(doc_id),Long.toString(owner_id)}) > 0;
    }

    public void updateDocTitle(long doc_id, long owner_id, String new_title){
        ContentValues cv = new ContentValues();
        cv.put("title", new_title);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.update("docs", cv, "doc_id=? AND owner_id=?",new String[]{Long.toString(doc_id),Long.toString(owner_id)});
    }


	//альбомы фотографий
    public void createAlbumPhotos(ArrayList<Photo> photos,long album_id, long album_owner_id) {
        // Links the photos to an album in list order, in one transaction; the photos themselves
        // are stored elsewhere.
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            for (Photo photo : photos) {
                createAlbumPhoto(photo.pid, album_id, album_owner_id, Long.parseLong(photo.owner_id));
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public long createAlbumPhoto(long photo_id, long album_id, long album_owner_id, long photo_owner_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("album_id", album_id);
        initialValues.put("album_owner_id", album_owner_id);
        initialValues.put("photo_id", photo_id);
        initialValues.put("photo_owner_id", photo_owner_id);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.insertOrThrow("albumphoto", null, initialValues);
    }

    public boolean deleteAlbumPhotos(long album_id, long owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete("albumphoto",
                "album_id=? AND album_owner_id=?", new String[]{Long.toString(album_id),Long.toString(owner_id)}) > 0;
    }

    public boolean deleteAlbumPhoto(long album_id, long album_owner_id, long photo_id, long photo_owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete("albumphoto",
                "album_id=? AND album_owner_id=? AND photo_id=? AND photo_owner_id=?",
                new String[]{Long.toString(album_id),Long.toString(album_owner_id),Long.toString(photo_id),Long.toString(photo_owner_id)}) > 0;
    }
	
 	// === Кэширование ===
 	//Аудиозаписи
 	public boolean isAudioCached(long aid, long owner_id){
 		// True when a download row exists for the audio, whatever its status.
 		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		Cursor c = mDb.query("audio_cache",new String[]{"_id"},"audio_id=? AND owner_id=?",new String[]{Long.toString(aid),Long.toString(owner_id)},null,null,null,"1");
		boolean exists = c.getCount()==0?false:true; 
		c.close();
		return exists;
 	}

    /**
     * @return HashMap where: key = (String)owner_id_aid, value=(Integer)status
     */
    public HashMap getDownloadStates(){
        // Example: owner 5 and audio 12 with status 1 give the entry "5_12" mapped to 1.
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c = mDb.rawQuery("select audio_id, status, owner_id from audio_cache;",null);
        HashMap<String, Integer> hm = new HashMap<String, Integer>();
        while(c.moveToNext()){
            hm.put(c.getLong(2)+"_"+c.getLong(0),c.getInt(1));
        }
        c.close();
        return hm;
    }

    // === Удаление неиспользуемых данных ===

    public void vacuum(){
        // Must not be called inside a transaction, since SQLite refuses VACUUM there.
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.execSQL("VACUUM;");
    }

	// === Видео ===
    public void deleteVideosInAlbum(long owner_id, long album_id){
        // Removes the album links only; the video rows stay.
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.delete("video_in_album", "album_id=? AND album_owner_id=?", new String[]{Long.toString(album_id), Long.toString(owner_id)});
    }

    /**
     * The arguments are reordered for createVideoInAlbum, which takes album_id first.
     */
    public void createVideosInAlbum(long owner_id, long album_id, ArrayList<Video> videos) {
        for (Video video : videos)
            createVideoInAlbum(album_id, owner_id, video.vid, video.owner_id);
    }

    public long createVideoInAlbum(long album_id, long album_owner_id, long video_id, long video_owner_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("album_id", album_id);
        initialValues.put("album_owner_id", album_owner_id);
        initialValues.put("video_id", video_id);
        initialValues.put("video_owner_id", video_owner_id);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.insertOrThrow("video_in_album", null, initialValues);
    }

 	//Видео
 	public boolean isVideoCached(long video_id, long owner_id){
 		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		Cursor c = mDb.query("video_cache",new String[]{"_id"},"video_id=? AND owner_id=?",new String[]{Long.toString(video_id),Long.toString(owner_id)},null,null,null,"1");
		boolean exists = c.getCount()==0?false:true;
		c.close();
		return exists;
 	}

 	/**
 	 * Adds the video with status 0.
 	 */
 	public void addVideoToCache(long video_id, long owner_id){
 		addVideoToCache(video_id, owner_id,0);
 	}

 	public void addVideoToCache(long video_id, long owner_id, int status){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("video_id", video_id);
    	initialValues.put("owner_id", owner_id);
    	initialValues.put("status", status);
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	mDb.insertOrThrow("video_cache", null, initialValues);
    }

    // each element is {owner_id, video_id}
    public void addVideosToCache(ArrayList<Long[]> vids){
        // For each element, index 1 is passed as the video id and index 0 as the owner, with
        // status 2, all in one transaction.
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            for (Long[] video : vids)
                KApplication.db.addVideoToCache(video[1], video[0], 2);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void removeVideoFromCache(long video_id, long owner_id){
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	mDb.delete("video_cache","video_id=? AND owner_id=?",new String[]{Long.toString(video_id),Long.toString(owner_id)});
    }

    /**
     * Возвращает самое раннее добавленное в кэш видео с указанным состоянием или null
     */
    public Video getFirstVideoCacheJob(int status){
    	// ORDER BY _id with LIMIT 1 picks the earliest inserted row; only the id and owner are
    	// filled in.
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	Cursor c = mDb.query("video_cache",null,"status=?",toArg(status),null,null,"_id","1");
    	Video v = null;
    	if(c.getCount()!=0){
    		c.moveToFirst();
    		v = new Video();
    		v.vid = c.getLong(c.getColumnIndex("video_id"));
    		v.owner_id = c.getLong(c.getColumnIndex("owner_id"));
    	}
    	c.close();
    	return v;
    }
    
    public void setVideoInCacheStatus(long video_id, long owner_id, int status){
    	ContentValues cv = new ContentValues();
    	cv.put("status", status);
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	mDb.update("video_cache", cv, "video_id=? AND owner_id=?",new String[]{Long.toString(video_id),Long.toString(owner_id)});
    }
    
    /**
     * -1 means the video has no cache row.
     */
    public int getDownloadVideoStatus(long video_id, long owner_id){
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		Cursor c = mDb.query("video_cache",null, "video_id=? AND owner_id=?",new String[]{Long.toString(video_id),Long.toString(owner_id)},null,null,null,null);
		int status = -1;
		if(c.getCount()>0){
			c.moveToFirst();
			status = c.getInt(c.getColumnIndex("status"));
		}
		c.close();
		return status;
	}
    
    /**
     * Returns every cached video, newest first, with metadata from video where present; the left
     * join gives null fields for videos without a row.
     */
    public ArrayList getVideoDownloads(){
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	Cursor c = mDb.rawQuery("select vc.video_id as video_id, vc.owner_id as owner_id," +
    					" v.title as title, v.duration as duration, v.image as image," +
    					" v.image_big as image_big, v.player_url as player_url, v.description as description" +
    					" from video_cache as vc left join video as v on vc.video_id=v.video_id AND vc.owner_id=v.owner_id" +
    					" ORDER BY vc._id DESC",null);
    	ArrayList alv = cursorToVideoArray(c);
    	c.close();
    	return alv;
    }/** key = owner_id_video_id, value = status(int)*/
    /**
     * Example: owner -10 and video 7 with status 2 give the entry "-10_7" mapped to 2.
     */
    public HashMap getDownloadVideoStates(){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c = mDb.rawQuery("select video_id, owner_id, status from video_cache;",null);
        HashMap<String, Integer> hm = new HashMap<String, Integer>();
        while(c.moveToNext()){
            hm.put(String.valueOf(c.getLong(1))+"_"+String.valueOf(c.getLong(0)),c.getInt(2));
        }
        c.close();
        return hm;
    }

    /**
     * Clears the download entries only; the video rows stay until clearCache finds them
     * unreferenced.
     */
    public void clearVideoCache(){
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	mDb.execSQL("DELETE FROM video_cache");
    }


    // === Аудио ===
    public long createAudioAlbum(AudioAlbum album) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("album_id", album.album_id);
        initialValues.put("owner_id", album.owner_id);
        initialValues.put("title", album.title);
        initialValues.put("photo", album.photo);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.insertOrThrow("audio_albums", null, initialValues);
    }

    /**
     * No transaction: an album that cannot be inserted throws and stops the loop, and the albums
     * inserted before it stay.
     */
    public void createAudioAlbums(ArrayList<AudioAlbum> albums) {
        for(AudioAlbum album:albums){
            createAudioAlbum(album);
        }
    }

	/**
	 * Returns the owner's AudioAlbum objects in a raw list, in no set order.
	 */
	public ArrayList fetchAudioAlbums(long owner_id) {
		ArrayList albums = new ArrayList();
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c = mDb.rawQuery("SELECT a.album_id, a.title, a.photo FROM audio_albums as a" +
                " WHERE a.owner_id=?",
                toArg(owner_id));
        if(c==null)return albums;
        while(c.moveToNext()){
        	AudioAlbum album = new AudioAlbum();
        	album.album_id = c.getLong(0);
        	album.owner_id = owner_id;
        	album.title = c.getString(1);
        	album.photo = c.getString(2);
        	albums.add(album);
        }
        c.close();
        return albums;
	}
	
	/**
	 * Reads only the title; returns null when the album is not cached.
	 */
	public AudioAlbum fetchAudioAlbum(long owner_id, long album_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c = mDb.rawQuery("SELECT a.title FROM audio_albums as a" +
                " WHERE a.owner_id=? AND a.album_id=?",
                new String[]{Long.toString(owner_id),Long.toString(album_id)});
        if(c==null)return null;
        AudioAlbum album = null;
        if(c.getCount()>0){
        	c.moveToFirst();
        	album = new AudioAlbum();
        	album.album_id = album_id;
        	album.owner_id = owner_id;
        	album.title = c.getString(0);
        }
        c.close();
        return album;
	}

	public boolean deleteAudioAlbums(long owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete("audio_albums", "owner_id=?", toArg(owner_id)) > 0;
    }

    // === Аудиозаписи в плейлисте ===
    public boolean deleteAudiosInList(long album_id, long owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete("audio_in_list",
                "list_id=? AND list_owner_id=?", new String[]{Long.toString(album_id),Long.toString(owner_id)}) > 0;
    }

    public boolean deleteAudioInList(long audio_id, long album_id, long list_owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete("audio_in_list",
                "list_id=? AND list_owner_id=? AND audio_id=?",
                new String[]{Long.toString(album_id),Long.toString(list_owner_id),Long.toString(audio_id)}) > 0;
    }

    /**
     * Links the audios to a list in list order, in one transaction.
     */
    public void createAudiosInList(ArrayList<Audio> audios,long album_id, long list_owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            for (Audio audio : audios) {
                createAudioInList(audio.aid, album_id, list_owner_id);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public long createAudioInList(long audio_id, long album_id, long list_owner_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("list_id", album_id);
        initialValues.put("list_owner_id", list_owner_id);
        initialValues.put("audio_id", audio_id);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.insertOrThrow("audio_in_list", null, initialValues);
    }

	/**
	 * The cursor is closed here once it has been converted.
	 */
	public ArrayList fetchAudioInList(long album_id, long owner_id) {
	    Cursor c = fetchAudioInListCursor(album_id, owner_id);
        ArrayList audios = audioCursorToArray(c);
        c.close();
        return audios;
	}

    /**
     * The join takes only audio whose owner equals the list owner, in the order the links were
     * added.
     */
    public Cursor fetchAudioInListCursor(long album_id, long owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.rawQuery("SELECT a.audio_id, a.artist, a.title,a.duration, a.url, a.owner_id, a.lyrics_id, a.genre_id " +
                "FROM audio_in_list as ail JOIN audio as a on a.audio_id=ail.audio_id AND a.owner_id=ail.list_owner_id" +
                " WHERE ail.list_id=? AND ail.list_owner_id=? ORDER BY ail._id",
                new String[]{Long.toString(album_id),Long.toString(owner_id)});
	}

    /**
     * True when an event with this type and both ids has been recorded.
     */
    public boolean adEventExists(int type, int eventId1, int eventId2){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c= mDb.query("ad_events", new String[]{"type"}, "type=? AND ads_id1=? AND ads_id2=?",
                new String[]{Long.toString(type), Long.toString(eventId1), Long.toString(eventId2)}, null, null, null, "1");
        boolean exists = c.getCount()==0?false:true;
        c.close();
        return exists;
    }

    /**
     * The date is stored in whole hours since the epoch.
     */
    public void createAdEvent(int type, int eventId1, int eventId2){
        ContentValues initialValues = new ContentValues();
        initialValues.put("type", type);
        initialValues.put("ads_id1", eventId1);
        initialValues.put("ads_id2", eventId2);
        initialValues.put("date", millisToEventTime(System.currentTimeMillis()));
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.insertOrThrow("ad_events", null, initialValues);
    }

    // event time is counted in whole hours
    long millisToEventTime(long millis){
        // Example: 7,200,000 ms gives 2.
        return millis/1000/60/60;
    }

    /**
     * Deletes events whose hour is at or before the hour 24 hours ago; 86,400,000 ms is one day.
     */
    public void cleanAdEvents(){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.delete("ad_events", "date<= ?", toArg(millisToEventTime(System.currentTimeMillis()-86400000L)));
    }

    /**
     * Turns off synchronous writes for this connection, trading durability on power loss for
     * speed; errors are reported, not thrown.
     */
    public void setPragmaSync(){
        try
        {
            SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
            mDb.execSQL("PRAGMA synchronous=OFF");
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    // maps a content type to its like type, -1 if there is none
    private int contentTypeToLikeType(long typeId){
        // Example: content type 4 gives like type 5; type 3 has no mapping and gives -1, so no
        // like flag is stored for it.
        switch ((int)typeId) {
            case 0: return 3;
            case 1: return 2;
            case 2: return 4;
            case 4: return 5;
            case 5: return 7;
            default: return -1;
        }
    }
}
