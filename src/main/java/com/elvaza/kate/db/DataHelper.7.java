package com.elvaza.kate.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.elvaza.kate.ForwardedMessagesActivity;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.WallMessageActivity;
import com.elvaza.kate.api.Album;
import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Document;
import com.elvaza.kate.api.Geo;
import com.elvaza.kate.api.Gift;
import com.elvaza.kate.api.Link;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Page;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.Sticker;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.api.WallMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataHelper {
	private OpenHelper mDbHelper;

	private byte[] serializeAttachments(List<Attachment> attachments){
	    try{
	    	if(attachments==null || attachments.size()==0)
	    	    return null;
		    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
		    DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
		    // The reader checks this byte before reading fields added in later formats. Bump it
		    // whenever a field is added, and guard the new read with the matching version test.
		    int version=6;//version of serialization code
		    outputStream.writeByte(version);
		    // The count is one byte and the reader reads it back signed, so only 0 to 127
		    // attachments come back as written.
		    outputStream.writeByte(attachments.size());
		    for(Attachment att: attachments){
			    // Field order in every branch must match deserializeAttachments exactly. An
			    // unmatched type writes only its type string, and the reader then skips it without
			    // reading more.
			    outputStream.writeUTF(att.type);
		    	if(att.type.equals("photo")){
					outputStream.writeLong(att.photo.pid);
					// Photo owner_id is a String here and is stored as a long. The reader turns it
					// back with Long.toString, so it must parse as a long.
					outputStream.writeLong(Long.parseLong(att.photo.owner_id));
					// writeUTF throws on null, so optional strings are stored as "". Any throw
					// drops the whole blob to null.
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
					// -1 marks a missing lyrics id. The reader turns -1 back into null.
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
					// This trims the nested tree of the attached message in place before Java
					// serialization. The depth depends on the API level.
					limitAttachmentsDepth(att.message, getSerializationLimit());
					// No length prefix is written, so the reader parses this object straight from
					// the stream and every later attachment depends on that. If serialize fails it
					// returns null, write throws, and the whole method returns null.
					outputStream.write(serialize(att.message));
				}else if(att.type.equals("wall")){//added in version 5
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

    public static ArrayList<Attachment> deserializeAttachments(byte[] bytes, long owner_id){
    	ArrayList<Attachment> res=new ArrayList<>();
    	if(bytes==null)
    		return res;
    	try{
		    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);  
		    DataInputStream inputStream=new DataInputStream(byteArrayInputStream);
		    // Older blobs may lack later fields. Each version test below must follow the version
		    // in which the writer added that field.
		    byte version=inputStream.readByte();
		    int count=inputStream.readByte();
		    for(int i=0;i<count;i++){
		    	Attachment att=new Attachment();
		    	att.type=inputStream.readUTF();
		    	// posted_photo is read with the same layout as photo.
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
		    		if(att.audio.lyrics_id==-1)
		    			att.audio.lyrics_id=null;
		    		// transcript exists from version 5 and access_key from version 6.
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
		    		// platform is only present from version 4.
		    		if(version>=4)
		    			att.video.platform=inputStream.readUTF();
		    		res.add(att);
				}else if (att.type.equals("note")) {
					long id=inputStream.readLong();
					// Only the note id is stored, so the note comes from the local db. It is
					// dropped when no stored row exists.
					att.note=KApplication.db.fetchNote(id);
					if(att.note!=null)
					    res.add(att);
				}else if (att.type.equals("poll")) {
					long id=inputStream.readLong();
					// Polls are looked up by id plus the owner_id passed in. A missing poll is
					// dropped.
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
                   // Blobs older than 5 never contain this type, so nothing is read for it.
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
						Message m=ForwardedMessagesActivity.deserialize(inputStream);
						if(m!=null){
							// Forwarded messages restored from storage are always marked read.
							m.read_state=true;
							att.message=m;
						}
						// The attachment is kept even when the message could not be read, with
						// att.message left null.
						res.add(att);
					}
				}else if(att.type.equals("wall")){
					if(version>=5){
						att.wallMessage=WallMessageActivity.deserialize(inputStream);
        				res.add(att);
					}
				}
		    }
	        inputStream.close();	        
    	}catch(Throwable ex){
    	    ex.printStackTrace();
    	    Helper.reportError(ex);
    	    // Callers get an empty list for null input but null for any read error.
    	    res=null;
    	}
    	return res;
	}

	private int getSerializationLimit(){
		int apiLevel=Build.VERSION.SDK_INT;
		// The limits are 8, 11, 17 and 22 nested levels, rising with the API level.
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
	 * Each nested "message" level uses up one from level. At 0, deeper forwarded messages are
	 * replaced by null and an event is reported. With level 8, eight nested levels are kept and a
	 * ninth is cut. Errors are swallowed, so trimming may stop partway.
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
				   Helper.reportEvent("LIMIT_ATT_DEPTH", null, 1);
			   }
		   }
		}catch(Throwable ex){
    	    ex.printStackTrace();
    	    Helper.reportError(ex);
	    }
	}
	
    /**
     * Returns null on failure instead of throwing.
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

	public ArrayList<Audio> fetchAudiosFromWall(long owner_id) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Rows are read in _id order, so the audios keep their stored order.
		Cursor c = db.rawQuery("select w.attachments from wall as w where w.to_id=? order by w._id", toArg(owner_id));
		ArrayList<Audio> res = new ArrayList<>();
		while (c.moveToNext()) {
	    	// owner_id 0 is passed because only audio attachments are used here.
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
	 * All four steps run in one transaction, so the album is replaced fully or not at all. Old
	 * album links are deleted before the new ones are created. aid is the account whose likes are
	 * stored.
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
		// likes_count is left out when unknown, so the column keeps its default.
		if(v.like_count!=null)
			cv.put("likes_count", v.like_count);
		cv.put("platform", v.platform);
		// insertOrThrow throws on a constraint failure instead of returning -1.
		return mDbHelper.getWritableDatabase().insertOrThrow("video",null,cv);
	}

	/**
	 * This is a partial update: null, "" and 0 mean "unknown" and keep the stored value. A real
	 * zero duration or an empty image can't be written through here. Returns false when no row
	 * with this video_id and owner_id exists.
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

	public ArrayList<Video> fetchVideos(long album_owner_id, long aid, long album_id) {
		Cursor c = null;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// The LEFT JOIN keeps videos that have no wall_like row for this account. Their like
			// is NULL and reads as 0. ORDER BY va._id returns videos in the order they were linked
			// into the album.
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
	 * Optional columns are checked for -1 so cursors without them still work. The other columns
	 * must be present.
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
			if(columnIndex_like!=-1)
			    video.user_likes=c.getLong(columnIndex_like)==1;
			if(columnIndex_platform!=-1)
				video.platform=c.getString(columnIndex_platform);
			res.add(video);
		}
		return res;
	}
}
