package com.elvaza.kate.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.AudioAlbum;
import com.elvaza.kate.api.Document;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.api.WallMessage;
import java.util.ArrayList;
import java.util.HashMap;

public class DataHelper {
	private OpenHelper mDbHelper;


    public void createFavePosts(ArrayList<WallMessage> posts, long user_id, boolean isGroup) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // All inserts share one transaction. insertOrThrow throwing for any post skips
        // setTransactionSuccessful, so endTransaction discards the whole batch, including the wall
        // post rows.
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

    public Cursor fetchFavePosts(long user_id, boolean isGroup) {
        long likeUserId = isGroup ? -user_id : user_id;
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // The two placeholders take different ids: wl.account_id gets the plain user_id, while
        // fp.account_id gets the possibly negated one. For user 42 with isGroup, fave rows are
        // read under -42 but likes under 42.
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
        // Returns true only when at least one row was removed.
        return mDb.delete("fave_groups", "account_id=?",toArg(user_id)) > 0;
    }

    public void createFaveGroups(ArrayList<Group> groups, long user_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            // Group rows are written first, in the same transaction as the fave links, so a failed
            // link insert rolls back both.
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

    public Cursor fetchFaveGroups(long user_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.rawQuery("select g._id as _id, g.name as name, g.photo_medium as photo_medium, g.type as type, g.is_closed as is_closed from fave_groups"
                            +" as fg left join groups as g on g._id=fg.group_id where fg.account_id=?", toArg(user_id));
    }

    // === Документы ===
    public void createUserDocs(ArrayList<Document> docs, long owner_id, boolean clearOld){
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
    	// title_lower is the column fetchDocs searches, lowercased the same way as the query text
    	// so that matching ignores case. A null title throws here before anything is inserted.
    	initialValues.put("title_lower", doc.title.toLowerCase());
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	return mDb.insertOrThrow("docs", null, initialValues);
    }

    public Cursor fetchDocs(long owner_id, String part_of_title) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();

        String[] reqArgs;
        String query = "SELECT ds._id as _id, ds.doc_id as doc_id, ds.title as title, ds.size as size, ds.url as url, ds.thumb as thumb, ds.ext as ext" +
                            " FROM docs as ds WHERE ds.owner_id=?";

        // An empty or null search applies no title filter and lists all of the owner's documents.
        if(part_of_title==null||part_of_title.equals("")){
            reqArgs=toArg(owner_id);
        } else {
            // Trimming happens after the emptiness check, so input of only spaces becomes the
            // pattern "%%" and matches every non-null title. A percent sign or underscore typed by
            // the user acts as a LIKE wildcard. Example: " Report " becomes "%report%".
            part_of_title=part_of_title.toLowerCase().trim();
            query += " AND ds.title_lower LIKE ?";
            part_of_title="%"+part_of_title+"%";
            reqArgs = new String[]{Long.toString(owner_id), part_of_title};
        }
        query += " order by ds.doc_id DESC";

        return mDb.rawQuery(query,reqArgs);
    }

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
        // Only id and title are set, and every other field keeps the Document default. Use
        // fetchDocFull when more is needed.
        Document doc = new Document();
        doc.id=doc_id;
        doc.title=c.getString(0);
        c.close();
        return doc;
    }

    public Document fetchDocFull(long doc_id, long owner_id){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // The getters below read by position, so this column list and the indices must change
        // together.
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
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            for (Photo photo : photos) {
                // owner_id arrives as a String. A value that is not a number throws
                // NumberFormatException, which aborts the loop and rolls back every photo in this
                // batch.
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
 		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		Cursor c = mDb.query("audio_cache",new String[]{"_id"},"audio_id=? AND owner_id=?",new String[]{Long.toString(aid),Long.toString(owner_id)},null,null,null,"1");
		// Limit 1 keeps this to an existence test; the row itself is never read.
		boolean exists = c.getCount()==0?false:true; 
		c.close();
		return exists;
 	}

    /**
     * @return HashMap where: key = (String)owner_id_aid, value=(Integer)status
     */
    public HashMap getDownloadStates(){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c = mDb.rawQuery("select audio_id, status, owner_id from audio_cache;",null);
        HashMap<String, Integer> hm = new HashMap<String, Integer>();
        while(c.moveToNext()){
            // The key is owner_id, an underscore, then audio_id. Owner -5 with audio 77 gives
            // "-5_77". The column indices follow the select list: audio_id 0, status 1, owner_id
            // 2.
            hm.put(c.getLong(2)+"_"+c.getLong(0),c.getInt(1));
        }
        c.close();
        return hm;
    }

    // === Удаление неиспользуемых данных ===

    public void vacuum(){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // SQLite refuses VACUUM inside an open transaction, so this must not be called from within
        // one of the batch methods.
        mDb.execSQL("VACUUM;");
    }

	// === Видео ===
    public void deleteVideosInAlbum(long owner_id, long album_id){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // Argument order here is owner then album, while createVideoInAlbum takes album then
        // owner.
        mDb.delete("video_in_album", "album_id=? AND album_owner_id=?", new String[]{Long.toString(album_id), Long.toString(owner_id)});
    }

    public void createVideosInAlbum(long owner_id, long album_id, ArrayList<Video> videos) {
        // There is no transaction here, so each insert commits on its own. A failure partway
        // through leaves the earlier rows stored.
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

 	public void addVideoToCache(long video_id, long owner_id){
 		// Status 0 is the default for a single added video.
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
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	// The sort on _id ascending with limit 1 picks the oldest row. Only vid and owner_id are
    	// filled in on the returned Video.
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
    
    public int getDownloadVideoStatus(long video_id, long owner_id){
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		Cursor c = mDb.query("video_cache",null, "video_id=? AND owner_id=?",new String[]{Long.toString(video_id),Long.toString(owner_id)},null,null,null,null);
		// -1 means no cache row exists. If several rows match, the status of whichever comes first
		// is returned, since the query has no order.
		int status = -1;
		if(c.getCount()>0){
			c.moveToFirst();
			status = c.getInt(c.getColumnIndex("status"));
		}
		c.close();
		return status;
	}
    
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
    public HashMap getDownloadVideoStates(){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c = mDb.rawQuery("select video_id, owner_id, status from video_cache;",null);
        HashMap<String, Integer> hm = new HashMap<String, Integer>();
        while(c.moveToNext()){
            // The key is owner_id, an underscore, then video_id, matching the audio key format.
            // Here the select order is video_id 0, owner_id 1, status 2.
            hm.put(String.valueOf(c.getLong(1))+"_"+String.valueOf(c.getLong(0)),c.getInt(2));
        }
        c.close();
        return hm;
    }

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

    public void createAudioAlbums(ArrayList<AudioAlbum> albums) {
        // There is no transaction, so a throwing insert leaves the albums already written in
        // place.
        for(AudioAlbum album:albums){
            createAudioAlbum(album);
        }
    }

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
        	// owner_id is not selected, so it is filled from the argument that the query filtered
        	// on.
        	album.owner_id = owner_id;
        	album.title = c.getString(1);
        	album.photo = c.getString(2);
        	albums.add(album);
        }
        c.close();
        return albums;
	}
	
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

	public ArrayList fetchAudioInList(long album_id, long owner_id) {
	    Cursor c = fetchAudioInListCursor(album_id, owner_id);
        ArrayList audios = audioCursorToArray(c);
        c.close();
        return audios;
	}

    public Cursor fetchAudioInListCursor(long album_id, long owner_id) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.rawQuery("SELECT a.audio_id, a.artist, a.title,a.duration, a.url, a.owner_id, a.lyrics_id, a.genre_id " +
                "FROM audio_in_list as ail JOIN audio as a on a.audio_id=ail.audio_id AND a.owner_id=ail.list_owner_id" +
                " WHERE ail.list_id=? AND ail.list_owner_id=? ORDER BY ail._id",
                new String[]{Long.toString(album_id),Long.toString(owner_id)});
	}

    public boolean adEventExists(int type, int eventId1, int eventId2){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        Cursor c= mDb.query("ad_events", new String[]{"type"}, "type=? AND ads_id1=? AND ads_id2=?",
                new String[]{Long.toString(type), Long.toString(eventId1), Long.toString(eventId2)}, null, null, null, "1");
        boolean exists = c.getCount()==0?false:true;
        c.close();
        return exists;
    }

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
        // Integer division floors, so 7,199,999 ms gives 1 and 7,200,000 ms gives 2. Dates
        // compared with this value must use the same unit.
        return millis/1000/60/60;
    }

    public void cleanAdEvents(){
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // 86400000 ms is 24 hours, so events whose hour bucket is at least a day old are removed.
        // If the current bucket is 1000, rows with date <= 976 go.
        mDb.delete("ad_events", "date<= ?", toArg(millisToEventTime(System.currentTimeMillis()-86400000L)));
    }

    public void setPragmaSync(){
        try
        {
            SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
            // With synchronous OFF, SQLite stops waiting for writes to reach storage. Commits get
            // faster, but the latest ones can be lost if the device loses power. Any failure is
            // only reported, so this method never throws.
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
        // The long is cast to int before matching. Content type 3, and any value without a case,
        // gives -1.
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
