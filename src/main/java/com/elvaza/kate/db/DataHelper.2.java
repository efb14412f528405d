package com.elvaza.kate.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Page;
import com.elvaza.kate.api.User;
import java.util.ArrayList;

public class DataHelper {

	private DataHelper.OpenHelper mDbHelper;

    /**
     * Writes only the fields that are non-null, so a partial User never erases stored values. When
     * the user is offline with a known last_seen_platform, online_mobile is overwritten after the
     * plain online_mobile copy: platforms 1 to 6 give true, 7 and above give false. Returns false
     * when no row has this _id, which createOrUpdateUser uses to decide to insert.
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
        if(u.last_seen>0)
            values.put("last_seen", u.last_seen);

        //an offline user's last platform tells whether it was mobile
        if( (u.online!=null&&!u.online)&&u.last_seen_platform!=0)
            values.put("online_mobile", u.last_seen_platform>=7?false:true);

        // These counts are written without null checks, so a partial User would overwrite stored
        // counts with its defaults. Only a full profile should pass full=true.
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

        // update returns the number of rows it changed, so 0 means the user is not stored yet.
        int updated = mDbHelper.getWritableDatabase().update("users", values, "_id= ?", toArg(u.uid));
        return updated > 0;
    }

    /**
     * count[0] holds posts and count[1] holds notes, so the array needs at least two elements. A
     * null entry leaves that column unchanged.
     */
    public void updateUserWallCount(long uid, Integer[] count){
        ContentValues values = new ContentValues();
        if(count[0]!=null)
            values.put("posts", count[0]);
        if(count[1]!=null)
            values.put("notes", count[1]);
        // SQLiteDatabase.update rejects empty ContentValues, so the call is skipped when both
        // counts are null.
        if(values.size()==0)
            return;
        mDbHelper.getWritableDatabase().update("users", values, "_id= ?", toArg(uid));
    }

    public boolean updateUserOnlineStatus(long uid, boolean status){
        ContentValues values = new ContentValues();
        values.put("online", status?1:0);
        int updated = mDbHelper.getWritableDatabase().update("users", values, "_id= ?", toArg(uid));
        return updated > 0;
    }


    /**
     * Offline is reset before online is set, so only the given ids end up online. All of it runs
     * in one transaction, so a failure leaves the old state.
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
                // Ids are longs and print as plain digits, so they can go into the IN list without
                // quoting. For example, ids [5, 12] give "_id in (5,12)".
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
                // Any id not yet linked to owner_id as a friend gets a friends row, so the online
                // reset on the next call also covers it.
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
     * Returns the ids from the input that already have a stored row with photo_medium_rec set.
     * Returns null, not an empty list, for empty input or a null cursor. For example, input
     * [1,2,3] gives [2] when only user 2 has that photo.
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
	 * One transaction for the whole batch makes it all-or-nothing and avoids a commit per row.
	 * full=false leaves stored counts untouched.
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
     * Update is tried first. Insert runs only when no row matched, so an existing row never
     * reaches createUser.
     */
    public void createOrUpdateUser(User u, boolean full) {
        if (!updateUser(u, full)) {
            createUser(u);
        }
    }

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
     * Reads only name and photo_medium. Returns null when the group is not stored.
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
     * Cursor indexes below follow the projection order. A column added or moved must keep both
     * lists in step.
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
        // Nullable columns are skipped so the Group fields stay null, which tells "not stored"
        // apart from zero.
        if(!c.isNull(5))
            g.fixed_post = c.getLong(5);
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
        // The wiki title is read only when a wiki id exists, matching how createGroup and
        // updateGroup store the pair.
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
     * Unlike updateGroup, counts are stored whatever full is. insertOrThrow throws on failure, for
     * example when a row with this _id already exists, so callers go through createOrUpdateGroup.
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
     * Counts are written only under full, so a short group listing keeps the stored counts. posts
     * is not set here; updateGroupWallCount sets it. Returns false when no row has this _id.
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
     * A null count means nothing is known, so the stored posts value is kept.
     */
    public void updateGroupWallCount(long gid, Integer count){
        if(count==null)
            return;
        ContentValues values = new ContentValues();
        values.put("posts", count);
        mDbHelper.getWritableDatabase().update("groups", values, "_id= ?", toArg(gid));
    }

    /**
     * Unlike the other updates, a null status is written as NULL and clears the stored status.
     */
    public void updateGroupStatus(long gid, String status){
        ContentValues values = new ContentValues();
        values.put("status", status);
        mDbHelper.getWritableDatabase().update("groups", values, "_id= ?", toArg(gid));
    }

    private String[] toArg(long l) {
		return new String[] {Long.toString(l)};
	}

    /**
     * With clear set, the old links are removed inside the same transaction. If any insert fails,
     * the previous group list stays intact.
     */
    public void createUserGroups(ArrayList<Group> groups, long user_id, boolean clear){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            if(clear)
                deleteUserGroups(user_id);
            for(Group g:groups){
                createOrUpdateGroup(g, false);
                // The group row is written before the link row, so every link has a group to join
                // to.
                createUserGroup(user_id, g.gid, g.is_admin, g.admin_level);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null list is ignored. Groups are written with full=false, so stored counts are kept.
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

    public boolean deleteUserGroups(long user_id){
        return mDbHelper.getWritableDatabase().delete("user_group", "user_id=?", toArg(user_id)) > 0;
    }

    public boolean deleteUserGroup(long user_id, long group_id){
        return mDbHelper.getWritableDatabase().delete("user_group", "user_id=? AND group_id=?", new String[]{Long.toString(user_id), Long.toString(group_id)}) > 0;
    }

    /**
     * With is_admin true or null and admin_level null, admin_level is left out and takes the
     * column default. insertOrThrow throws on failure rather than returning -1.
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
}
