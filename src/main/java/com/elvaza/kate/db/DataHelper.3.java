package com.elvaza.kate.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.NewsItem;
import com.elvaza.kate.api.Newsfeed;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.utils.TranslitTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DataHelper {
	private OpenHelper mDbHelper;
	
	//Groups
	public Cursor fetchUserGroups(long user_id, Integer filter_type, String filter, boolean show_admined_flag, boolean manage_flag, boolean sort_by_start_date, Long members_count) {
		String sql = "select g._id as _id, g.name as name, g.photo_medium as photo_medium, g.type as type, g.is_closed as is_closed, g.start_date as start_date from groups as g " + 
		"join user_group as ug on g._id=ug.group_id where ug.user_id=?";
		String[] args = toArg(user_id);
		// An empty or null filter adds no condition. Otherwise the filter is lowercased and
		// trimmed, then matched both as typed and transliterated, e.g. " Abc " becomes "%abc%".
		if(filter != null && !filter.equals("")){
			filter = filter.toLowerCase().trim();
			String filter_translit = TranslitTransformer.transform(filter);			
			sql += " AND (g.name_lower LIKE ? OR g.name_lower LIKE ?) ";
			String filter1 = '%' + filter + '%';
			String filter2 = '%' + filter_translit + '%';			
			// The array is rebuilt because argument order must follow placeholder order, with
			// user_id first.
			args = new String[]{Long.toString(user_id), filter1, filter2 };
		}
		if(filter_type!=null){
			sql += " AND g.type="+filter_type+" ";
		}
		if(show_admined_flag){
			sql += " AND (ug.admin_level=2 OR ug.admin_level=3) ";
		}else if (manage_flag){
			sql += " AND (ug.admin_level=1 OR ug.admin_level=2 OR ug.admin_level=3) ";
		}
		if(members_count!=null){
			sql += " AND g.members_count>="+members_count+" ";
		}
		
		
		if(sort_by_start_date)
			sql += " ORDER BY g.start_date ";
		
		SQLiteDatabase database=mDbHelper.getWritableDatabase();
		Cursor cursor=database.rawQuery(sql, args);
		return cursor;				

	}
	
	public ArrayList<Long> fetchGroups(ArrayList<Long> ids){
		// An empty list returns null rather than building "_id IN ()". Callers must handle null as
		// well as an empty result.
		if(ids.size()==0)
			return null;
		String where="";
		// Ids are Long values, so the IN list contains only numbers, e.g. [5, 7] gives "5,7".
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
	
	public boolean isJoinGroup(long gid, long uid) {
		Cursor cursor = mDbHelper.getWritableDatabase().query("user_group", 
				new String[] {"group_id", "user_id"}, 
				"group_id=? AND user_id=?", new String[]{Long.toString(gid), Long.toString(uid)}, 
		null, null, null, null);
		if(cursor==null)
			return false;
		// Only the row count is used. The cursor is closed on both paths.
		if(cursor.getCount()==0){
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}
	
	/**
	 * Levels 1 to 3 count here, 2 and 3 in isAdminOrEditorInGroup, and only 3 in isAdminInGroup.
	 * The cursor is closed in finally even if getCount throws.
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
	

	public ArrayList<Group> fetchManagedGroups(long user_id, Long members_count) {
		ArrayList<Group> result = new ArrayList<Group>();
		Cursor cursor = null;
		try{		
			// With show_admined_flag true the manage_flag branch is never reached, so only admin
			// levels 2 and 3 are returned. The caller owns no cursor here; it is closed in
			// finally.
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
		return mDbHelper.getWritableDatabase().delete("friends","owner_id=?",toArg(owner_id))>0;
	}		
	public void createFriends(ArrayList<User> friends, long owner_id) {
		long de = System.nanoTime();
		SQLiteDatabase database=mDbHelper.getWritableDatabase();
		database.beginTransaction();
		try
		{
			// deleteAllFriends and createOrUpdateUser open the same database and join this
			// transaction. A failure part way leaves the old friend list untouched.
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
		// nanoTime difference divided by 10^6 gives milliseconds, e.g. 25,000,000 ns logs 25 ms.
		long du=System.nanoTime()-de;
		Log.i("Kate.DataHelper", "createFriends duration "+du/1000000 + " ms");
	}
	private void createFriendsInternal(long owner_id, ArrayList<User> friends) {
		// One compiled statement is reused for every row, with both values rebound each time. It
		// is closed after the loop.
		SQLiteStatement stmt=mDbHelper.getWritableDatabase().compileStatement("INSERT INTO friends(owner_id, friend_id) VALUES(?,?)");
		for(User user : friends){
			stmt.bindLong(1, owner_id);
			stmt.bindLong(2, user.uid);
			stmt.execute();
		}
		stmt.close();
	}
	public long createFriend(long owner_id, long uid){
		ContentValues values = new ContentValues();
        values.put("owner_id", owner_id);
        values.put("friend_id", uid);
        long id=mDbHelper.getWritableDatabase().insertOrThrow("friends", null, values);
        return id;
	}	
	/**
	 * Bind order must match placeholder order: owner, three plain patterns, three transliterated
	 * patterns, then sex and city when present. Sex 0 and city 0 mean no filter. The caller must
	 * close the returned cursor.
	 */
	public Cursor fetchFriends(long owner_id, String filter, boolean filter_by_online, int sex, long city) {
		ArrayList<String> args_a = new ArrayList<String>();
		args_a.add(Long.toString(owner_id));
		String sql = "select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online, u.online_mobile from friends as f join users as u on u._id=f.friend_id where f.owner_id=? ";
		if(filter != null && !filter.equals("")){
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
		if(filter_by_online)
			sql += "ORDER BY online DESC, f._id";
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, args);
		return cursor;		
	}
	public Cursor fetchFriendCities(long owner_id) {
		String[] args=toArg(owner_id);
		// Rows with a null or 0 city are excluded. The left join keeps cities that have no name
		// row, and those come back with a null name.
		String sql = "select u.city, count(*) as x, c.name from friends as f join users as u on u._id=f.friend_id left join cities as c on u.city=c._id where f.owner_id=? AND u.city not null AND u.city!=0 GROUP BY u.city ORDER BY x DESC";
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, args);
		return cursor;		
	}
	public Cursor fetchFriends(long owner_id, String filter, boolean filter_by_online) {
		return fetchFriends(owner_id, filter, filter_by_online, 0, 0);	
	}
	
	public Cursor fetchTopFriends(long owner_id, String filter) {
		String[] args=toArg(owner_id);
		String sql = "select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online from users as u join friends as f on u._id=f.friend_id where f.owner_id=?";
		if(filter != null && !filter.equals("")){
			filter = filter.toLowerCase().trim();
			sql += " AND (u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ?) ";
			String filter1 = '%' + filter + '%';
			args = new String[]{Long.toString(owner_id), filter1, filter1, filter1 };
			// Ordering and the 20-row cap apply only when a non-empty filter is given.
			sql += "ORDER BY online DESC, f._id";
			sql+=" LIMIT 0,20";
		}
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, args);
		return cursor;
	}
	public Cursor fetchOnlineFriends(long owner_id) {
		String sql = "select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online, u.online_mobile from users as u join friends as f on u._id=f.friend_id where f.owner_id=? AND u.online=1";
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, toArg(owner_id));
		return cursor;
	}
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
	
	public Cursor fetchFriendBirthdays(long owner_id) {
		String[] args=toArg(owner_id);
		// Both empty and NULL birthdates are excluded, since NULL<>'' is not true in SQL.
		String sql = "select u._id, u.birthdate, u.first_name, u.last_name, u.photo_medium_rec, u.online from users as u join friends as f on u._id=f.friend_id where u.birthdate<>'' and f.owner_id=?";
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, args);		
		return cursor;						
	}
	
	public void deleteAndCreateNews(Newsfeed newsfeed, long owner_id, int is_comments) {
		long nanotimeStart = System.currentTimeMillis();
		SQLiteDatabase database=mDbHelper.getWritableDatabase();
		database.beginTransaction();
		try
		{
			// Delete and insert share one transaction. If the insert fails, the previously stored
			// news for this account stays intact.
			deleteAllNews(owner_id, is_comments);
			createNewsInternal(newsfeed, owner_id, is_comments);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		// currentTimeMillis is used despite the variable name, so du is already in milliseconds.
		long du=System.currentTimeMillis()-nanotimeStart;
		Log.i("Kate.DataHelper", "deleteAndCreateNews duration=" + du+" ms");
	}	

	public void deleteAllNews(long account_id, int is_comments) {
		String where="account_id=? AND is_comments=?";
		String[] args=new String[]{Long.toString(account_id), Integer.toString(is_comments)};		
		mDbHelper.getWritableDatabase().delete("news", where, args);
		// These cleanups run after the news rows are removed, so that the link rows they left
		// behind are no longer in use.
		deleteUnusedNewsFriend();
		deleteUnusedNewsPhotos();
		deleteUnusedNewsPhotoTags();
	}
	
	public void deleteNewsFromOwnerId(long account_id, long owner_id) {
		String where="account_id=? AND (source_id=? OR copy_owner_id=?)";
		String[] args=new String[]{Long.toString(account_id), Long.toString(owner_id), Long.toString(owner_id)};		
		mDbHelper.getWritableDatabase().delete("news", where, args);	
	}
	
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
	 * Profiles and groups are written before the items so the joins in fetchPostNews find them.
	 * Each item's photos are stored before their link rows. A non-numeric owner_id or friend id
	 * throws NumberFormatException, and the enclosing transaction then rolls back.
	 */
	private void createNewsInternal(Newsfeed newsfeed, long account_id, int is_comments) {
		if(newsfeed.profiles!=null)
			for(User user : newsfeed.profiles)
				createOrUpdateUser(user, false);
		if(newsfeed.groups!=null)
			for(Group group : newsfeed.groups)
				createOrUpdateGroup(group, false);
		for(NewsItem news: newsfeed.items){
			repostCompatibilityHack(news);
			createAttachedObjects(news.attachments, account_id);
			long news_id = createNewsItem(news, account_id, is_comments);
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
			if(news.friends!=null){
				for(String friend : news.friends)
					createNewsFriend(news_id, Long.parseLong(friend));
			}
		}		
	}	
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
        // Optional fields are put only when non-null, so absent ones are left out of the insert
        // rather than written explicitly.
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
        if(news.statistics!=null)
        	values.put("statistics", serializeStats(news.statistics));    
        if(news.track_code!=null)
        	values.put("track_code", news.track_code);
        if(news.ads_id1!=null)
        	values.put("ads_id1", news.ads_id1);
        if(news.ads_id2!=null)
        	values.put("ads_id2", news.ads_id2);        
        // Attachments are always serialized, even when the list is null.
        values.put("attachments", serializeAttachments(news.attachments));
        if (news.copyright_link != null)
            values.put("copyright_link", news.copyright_link);
        if (news.copyright_name != null)
            values.put("copyright_name", news.copyright_name);
        // insertOrThrow raises SQLException on failure instead of returning -1, which aborts the
        // caller's transaction.
        long id=mDbHelper.getWritableDatabase().insertOrThrow("news", null, values);
        return id;
	}	
	/**
	 * Layout is one version byte (always 1), one count byte, then two modified-UTF strings per
	 * entry. deserializeStats reads the same order, so the two must change together. Any failure
	 * is reported and gives null, and the statistics column is then skipped.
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
	
	static public List<String[]> deserializeStats(byte[] data) {
		if(data==null)
			return null;
		try {
			ByteArrayInputStream baos = new ByteArrayInputStream(data);
			DataInputStream dos = new DataInputStream(baos);
			// The version byte is read only to move past it; its value is not checked.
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
		Cursor cursor=mDbHelper.getWritableDatabase().rawQuery(sql, new String[]{Long.toString(profile_id), Integer.toString(is_comments)});
		return cursor;
	}
	
}
