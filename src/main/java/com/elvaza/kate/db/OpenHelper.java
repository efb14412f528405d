/*
 * Keeps the local SQLite database "kate.db" at schema version 175 through the platform
 * SQLiteOpenHelper callbacks. A fresh database gets every table and index from onCreate, which
 * calls the create methods so that each table exists before its indexes are built. An existing
 * database goes through onUpgrade. Below 126 it is dropped and rebuilt by recreateAll. From 126
 * up, update() applies one step per version, each step turning version N into N+1. An
 * SQLiteException in any step falls back to recreateAll, so a failed upgrade ends with the schema
 * onCreate builds, at the cost of all cached rows.
 */
package com.elvaza.kate.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elvaza.kate.Helper;

/**
 * Управляет версиями базы данных, создаёт и обновляет базу данных.
 */
class OpenHelper extends SQLiteOpenHelper {

    /**
     * Passing null as the cursor factory keeps the platform's default cursors. Raising 175 is what
     * makes existing databases run onUpgrade. Each raise needs the new table or column in two
     * places: in the create methods, for fresh installs, and in a step of update() keyed to the
     * previous number.
     */
    OpenHelper(Context context) {
        super(context, "kate.db", null, 175);
    }

    /**
     * Forwards the flag to SQLiteOpenHelper.setWriteAheadLoggingEnabled and adds no logic of its
     * own.
     */
    void setWriteAheadLoggingEnabledWithReflection(boolean enabled) {
        setWriteAheadLoggingEnabled(enabled);
    }

    /**
     * The helper calls this on an empty database, and recreateAll calls it after dropping every
     * table. Each table created here must also be in recreateAll's drop list, or its plain create
     * table fails because the table already exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createUsersTable(db);
        createNewsTable(db);
        // The friends table is created inline, and its owner_id index follows at once through
        // createFriendsIndex, which step 169 of update() also calls for older databases.
        db.execSQL("create table friends(_id integer primary key, owner_id integer, friend_id integer);");
        createFriendsIndex(db);
        createPhotosTable(db);
        createPhotoIndex1( db);
        // The news_photo index uses IF NOT EXISTS, so step 174 can add it to older databases with
        // the same call.
        db.execSQL("create table news_photo(_id integer primary key, news_id integer, photo_id integer,photo_owner_id integer);");
        createIndexNewsPhoto( db);
        db.execSQL("create table news_phototags(_id integer primary key, news_id integer, photo_id integer,photo_owner_id integer);");
        db.execSQL("create table news_friend(_id integer primary key, news_id integer, user_id integer);");
        db.execSQL("create table news_note(_id integer primary key, news_id integer, note_id integer);");
        createMessagesTable(db);
        createCommentsTable( db);
        // The privacy_str and privacy_comments columns reach older databases through steps 139 and
        // 160.
        db.execSQL("create table albums(_id integer primary key, album_id integer, thumb_id integer, owner_id integer, title text, description text, created integer, updated integer, size integer, privacy_str text, privacy_comments text, thumb_src text);");
        db.execSQL("create table notes(_id integer primary key, comments integer, comments_read integer, title text, text text, date integer, from_id integer );");
        db.execSQL("create table cities(_id integer primary key, name text );");
        db.execSQL("create table countries(_id integer primary key, name text );");
        createAudioTable(db);
        createWallTable(db);
        createGraffitiTable(db);
        createGroupTable(db);
        createUserGroupTable(db);
        createVideoTable(db);
        createWallLikeTable(db);
        createChatMembersTable(db);
        createChatTable(db);
        createAttachmentsTable(db);
        createPollTable(db);
        createGroupTopicsTable( db);

        // These indexes need attachments, audio, video and messages to exist already, because
        // create index on a missing table throws an SQLiteException.
        createAttachmentsIndex1(db);
        createAudioIndex1( db);
        createVideoIndex1( db);
        createMessagesIndex1( db);
        createIndexMessages2(db);

        createFaveUsersTable( db);
        createFaveLinksTable( db);
        createFavePostsTable( db);
        createDocsTable( db);
        createAlbumPhotoTable( db);
        createAudioCacheTable(db);
        createVideoInAlbumTable(db);
        createVideoCacheTable( db);
        createAudioAlbumsTable( db);
        createAudioInListTable( db);
        createAdEventsTable(db);
        createFaveGroupsTable(db);
    }

    /**
     * Used by onCreate and by step 141 of update(), which first renames the existing table so the
     * name photos is free. The lat and lon columns are part of this definition, which is why step
     * 157 checks for them before adding them.
     */
    private void createPhotosTable( SQLiteDatabase db){
        db.execSQL("create table photos(_id integer primary key, photo_id integer, owner_id integer, album_id integer, src text, " +
                "phototext text, created integer, src_big text, src_xbig text, src_xxbig text, src_xxxbig text, " +
                "src_small text, like_count integer, width integer, height integer, lat text, lon text, comments_count integer);");
    }

    private void createNewsTable( SQLiteDatabase db){
        db.execSQL("create table news(_id integer primary key, account_id integer, type text, source_id integer, from_id integer, date integer, post_id integer, " +
                "copy_owner_id integer, copy_post_id integer, copy_text text, text text, signer_id integer, like_count integer, user_like integer, comment_count integer, comment_can_post integer, is_comments integer not null default 0, " +
                "comments text, reposts_count integer, views integer, ads_title text, ads_id1 integer, ads_id2 integer, ad_data text, ad_data_impression text, " +
                "age_restriction text, statistics blob, track_code text, attachments blob, user_reposted integer, copyright_link text, copyright_name text );");
    }

    private void createMessagesTable( SQLiteDatabase db){
        // The action column is written as [action] because ACTION is an SQLite keyword, and the
        // brackets quote it as a plain name. The group_id column is not null default 0, matching
        // what step 140 adds to older tables.
        db.execSQL("create table messages(_id integer primary key, message_id integer, account_id integer, group_id integer not null default 0, date integer, uid integer, title text, body text, read_state integer, chat_id integer, is_out integer, have_attachments integer, important integer, update_time integer, [action] integer, action_mid integer, attachments blob, action_text text );");
    }

    private void createUsersTable( SQLiteDatabase db){
        // The is_full, first_name and last_name columns are not null, so every insert into users
        // must supply them or it fails with a constraint error.
        db.execSQL("create table users(_id integer primary key, is_full integer not null, first_name text not null, last_name text not null, nickname text, photo text, photo_medium text," +
                " photo_medium_rec text, photo_big text, photo_200 text, photo_400_orig text, domain text, sex integer, birthdate text, city integer, country integer," +
                " timezone integer, has_mobile integer, rate integer, mobile_phone text, home_phone text, university integer, university_name text, faculty integer, faculty_name text," +
                " first_name_lower text, last_name_lower text, nickname_lower text, online integer, online_mobile integer, graduation integer, status text, relation integer," +
                " last_seen integer, albums integer, photos integer, videos integer, audios integer, notes integer, friends integer, user_photos integer, user_videos integer," +
                " groups integer, followers integer, online_friends integer, mutual_friends integer, gifts integer, posts integer, crop_photo_rect_x1 real," +
                " crop_photo_rect_x2 real, crop_photo_rect_y1 real, crop_photo_rect_y2 real, verified integer );");
    }

    /**
     * Builds wall together with its to_id index. Older databases that already had the table but
     * not the index get the index alone from step 163.
     */
    private void createWallTable(SQLiteDatabase db) {
        db.execSQL("create table wall(_id integer primary key, post_id integer, to_id integer, from_id integer, date integer, text text, comments_count integer, " +
                "likes_count integer, signer_id integer, copy_owner_id integer, copy_post_id integer, copy_text text, reposts_count integer, " +
                "post_type integer, views integer, is_pinned integer, copyright_link text, attachments blob, copyright_name text, created_by integer );");
        createWallIndex1( db);
    }

    private void createWallIndex1( SQLiteDatabase db){
        // Has no IF NOT EXISTS, so it runs only once per table: from createWallTable on new
        // tables, or from step 163 on older ones.
        db.execSQL("create index index_wall_1 on wall(to_id)");
    }

    private void createGraffitiTable(SQLiteDatabase db) {
        db.execSQL("create table graffiti(_id integer primary key, owner_id integer, src text, src_big text );");
    }

    private void createGroupTable( SQLiteDatabase db){
        // Only can_see_all_posts has a default (1). The other flag columns stay null when an
        // insert leaves them out.
        db.execSQL("create table groups(_id integer primary key, name text, name_lower text, photo text, photo_medium text, photo_big text, is_closed integer," +
                " description text, wiki text, can_see_all_posts integer default 1, fixed_post integer," +
                " members_count integer, type integer, start_date integer, status text, photos integer, albums integer, topics integer, videos integer, audios integer, docs integer, posts integer, podcasts integer," +
                " can_message integer, market_enabled integer, market_contact_id integer, market_wiki_id integer, market_wiki_title text,"+
                " cover_400 text, cover_800 text, verified integer );");
    }

    private void createUserGroupTable(SQLiteDatabase db) {
        db.execSQL("create table user_group(_id integer primary key, user_id integer, group_id integer, admin_level integer );");
    }
    private void createVideoTable(SQLiteDatabase db) {
        db.execSQL("create table video(_id integer primary key, video_id integer, owner_id integer, title text, description text, duration integer, link text," +
                " image text, image_big text, date integer, player_url text, video_url text, views integer, likes_count integer, platform text);");
    }
    private void createWallLikeTable(SQLiteDatabase db){
        // The like column is bracketed because LIKE is an SQLite operator keyword. Every column
        // except reposted is not null, and reposted arrives in older databases through step 150.
        db.execSQL("create table wall_like(_id integer primary key, wall_owner_id integer not null, post_id integer not null, account_id integer not null," +
                " [like] integer not null, reposted integer, type integer not null );");
        createWallLikeIndex(db);
    }

    /**
     * Static and package-visible, because step 171 calls it for older databases. With type first,
     * the index serves lookups on type, on type and wall_owner_id, or on all three, but not
     * lookups on post_id alone.
     */
    static void createWallLikeIndex(SQLiteDatabase db) {
        db.execSQL("create index index_wall_like on wall_like (type, wall_owner_id, post_id)");
    }

    private void createCommentsTable( SQLiteDatabase db){
        db.execSQL("create table comments(_id integer primary key, comment_id integer, date integer, from_id integer, message text, " +
                "content_type integer, content_owner_id integer, content_id integer, reply_to_cid integer, reply_to_uid integer, like_count integer );");
        // The content_id index is built together with the table. Step 168 adds the index alone for
        // databases whose comments table predates it.
        createCommentsIndex(db);
    }

    /**
     * Used by createCommentsTable and by step 168, and has no IF NOT EXISTS, so each database must
     * reach it exactly once.
     */
    public void createCommentsIndex( SQLiteDatabase db) {
        db.execSQL("create index INDEX_COMMENTS on comments(content_id)");
    }

    private void createAudioTable( SQLiteDatabase db){
        db.execSQL("create table audio(_id integer primary key, audio_id integer, owner_id integer, artist text, title text, duration integer, url text, genre_id integer, lyrics_id integer );");
    }

    private void createAttachmentsTable( SQLiteDatabase db){
        // The attachments table holds many kinds of attachment in one wide row, with the type
        // column next to per-kind columns. Its lookup index on content_type and content_id is
        // created separately in onCreate.
        db.execSQL("create table attachments(_id integer primary key, content_type integer, content_id integer, type text, photo_id integer, " +
                "posted_photo_id integer, audio_id integer, video_id integer, video_owner_id integer, video_access_key text, poll_id integer, poll_owner_id integer, note_id integer, " +
                "link_url text, link_title text, link_desc text, link_img text, graffiti_id integer, graffiti_owner_id integer, graffiti_src text, graffiti_src_big text, " +
                "geo_type text, geo_lat text, geo_lon text, doc_id integer, page_title text, page_id integer, page_group_id integer, message blob );");
    }
    private void createPollTable(SQLiteDatabase db) {
        db.execSQL("create table poll(_id integer primary key, account_id integer, poll_id integer, owner_id integer, answers text, " +
                "created integer, question text, votes integer, anonymous integer );");
    }

    private void createChatMembersTable(SQLiteDatabase db) {
        db.execSQL("create table chat_members(_id integer primary key, chat_id integer, user_id integer );");
        // The chat_id index is created with the table and has no separate upgrade step.
        db.execSQL("create index index_chat_members on chat_members(chat_id);");
    }
    private void createChatTable(SQLiteDatabase db){
        // The group_id column is not null default 0, added to older tables at step 140 together
        // with the same column on messages. The unread_count column came in at step 126.
        db.execSQL("create table chat(_id integer primary key, chat_id integer, account_id integer, group_id integer not null default 0, title text, photo_100 text, unread_count integer );");
    }
    private void createGroupTopicsTable( SQLiteDatabase db){
        // The title_lower column reaches older tables through step 152.
        db.execSQL("create table group_topics(_id integer primary key, group_id integer, title text, created integer, created_by text, updated integer, updated_by text, is_closed integer, is_fixed integer, title_lower text, comments integer );");
        db.execSQL("create index index_group_topic_group_id on group_topics(group_id);");
    }

    private void createAttachmentsIndex1( SQLiteDatabase db){
        // Composite index on content_type then content_id, so it serves lookups of all attachments
        // of one piece of content.
        db.execSQL("create index index_attachments_1 on attachments(content_type, content_id);");
    }
    private void createAudioIndex1( SQLiteDatabase db){
        // The audio_id index has no upgrade step and exists only in databases built by onCreate.
        db.execSQL("create index index_audio_1 on audio(audio_id);");
    }
    private void createVideoIndex1( SQLiteDatabase db){
        // The composite index on video_id and owner_id matches lookups of one video by both ids.
        db.execSQL("create index index_video_1 on video(video_id, owner_id);");
    }
    private void createMessagesIndex1( SQLiteDatabase db){
        // Also called by step 140 after the old index of the same name is dropped, since this
        // statement has no IF NOT EXISTS.
        db.execSQL("create index index_messages_1 on messages(account_id, group_id, message_id);");
    }
    private void createFaveUsersTable( SQLiteDatabase db){
        db.execSQL("create table fave_users(_id integer primary key, account_id integer, user_id integer );");
    }
    private void createFaveLinksTable( SQLiteDatabase db){
        db.execSQL("create table fave_links(_id integer primary key, account_id integer, url text, title text, description text, image_src text, link_id text );");
    }
    private void createFavePostsTable( SQLiteDatabase db){
        db.execSQL("create table fave_posts(_id integer primary key, account_id integer, post_id integer, owner_id integer );");
    }
    private void createFaveGroupsTable( SQLiteDatabase db){
        db.execSQL("create table fave_groups(_id integer primary key, account_id integer, group_id integer );");
    }
    private void createDocsTable( SQLiteDatabase db){
        // The docs table gets its owner_id index right away. The doc_id column reaches older
        // tables through step 143.
        db.execSQL("create table docs(_id integer primary key, doc_id integer, owner_id integer, title text, size integer, url text, ext text, thumb text, thumb_s text, title_lower text )");
        db.execSQL("create index index_doc_owner on docs(owner_id)");
    }

    private void createAlbumPhotoTable( SQLiteDatabase db){
        // The index leads with album_owner_id, so it serves lookups by owner alone or by owner and
        // album.
        db.execSQL("create table albumphoto(_id integer primary key, album_id integer, album_owner_id integer, photo_id integer, photo_owner_id integer );");
        db.execSQL("create index index_albumphoto_1 on albumphoto(album_owner_id, album_id);");
    }

    private void createAudioCacheTable( SQLiteDatabase db){
        // Created by onCreate only. Its audio_id index has no IF NOT EXISTS.
        db.execSQL("create table audio_cache(_id integer primary key, audio_id integer, owner_id integer, status integer, position integer );");
        db.execSQL("create index index_audio_cache on audio_cache(audio_id);");
    }

    private void createVideoCacheTable( SQLiteDatabase db){
        // Step 127 calls this for older databases, which then get the current columns and the
        // index in one go.
        db.execSQL("create table video_cache(_id integer primary key, video_id integer, owner_id integer, status integer );");
        db.execSQL("create index index_video_cache on video_cache(video_id,owner_id);");
    }

    private void createVideoInAlbumTable( SQLiteDatabase db){
        db.execSQL("create table video_in_album(_id integer primary key, album_id integer, album_owner_id integer, video_id integer, video_owner_id integer );");
        // The index covers album_id and album_owner_id, in that order.
        db.execSQL("create index index_video_in_album on video_in_album(album_id,album_owner_id);");
    }

    private void createAudioAlbumsTable( SQLiteDatabase db){
        db.execSQL("create table audio_albums(_id integer primary key, album_id integer, owner_id integer, photo text, title text );");
    }

    private void createAudioInListTable( SQLiteDatabase db){
        // The list_owner_id index comes from createAudioInListIndex, which is shared with step
        // 170.
        db.execSQL("create table audio_in_list(_id integer primary key,list_id integer,list_owner_id integer,audio_id integer)");
        createAudioInListIndex(db);
    }

    private void createAdEventsTable( SQLiteDatabase db){
        // Unlike the other tables, ad_events declares no _id column, and SQLite still gives each
        // row its implicit rowid. Step 155 creates the table and both indexes for older databases.
        db.execSQL("create table ad_events(type integer,ads_id1 integer,ads_id2 integer,date integer)");
        db.execSQL("create index AdEventsIndex1 on ad_events(type,ads_id1,ads_id2);");
        db.execSQL("create index AdEventsIndex2 on ad_events(date);");
    }

    private void createPhotoIndex1( SQLiteDatabase db){
        // Has no IF NOT EXISTS. Step 142 calls it for databases whose photos table step 141
        // rebuilt without an index.
        db.execSQL("create index index_photo_1 on photos(photo_id);");
    }

    /**
     * Package-visible and called by onCreate and by step 169.
     */
    void createFriendsIndex( SQLiteDatabase db){
        db.execSQL("create index index_friends on friends(owner_id)");
    }

    /**
     * Used by createAudioInListTable() and by step 170 of update(). IF NOT EXISTS makes a repeat
     * call harmless.
     */
    void createAudioInListIndex( SQLiteDatabase db){
        db.execSQL("create index IF NOT EXISTS index_audio_in_list on audio_in_list(list_owner_id)");
    }

    /**
     * Because of IF NOT EXISTS, both onCreate and step 174 can call this without failing on an
     * index that is already there.
     */
    public void createIndexNewsPhoto( SQLiteDatabase db) {
        db.execSQL("create index IF NOT EXISTS index_news_photo on news_photo(news_id)");
    }

    /**
     * The index on chat_id, account_id, group_id and message_id is created with IF NOT EXISTS, so
     * step 174 can add it to databases that may already hold it.
     */
    public void createIndexMessages2( SQLiteDatabase db) {
        db.execSQL("create index IF NOT EXISTS index_messages_2 on messages(chat_id,account_id,group_id,message_id)");
    }

    /**
     * The helper calls this inside its upgrade transaction when the stored version is below 175,
     * and it records 175 once this returns normally. Downgrades never reach here, because
     * SQLiteOpenHelper's default onDowngrade throws.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("Kate.DataHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
        // update() has no step below 126, so such databases can only be rebuilt, and their cached
        // rows are lost.
        if(oldVersion<126){
            recreateAll(db);
        }
        else
            while(oldVersion<newVersion){
                try{
                    update(db, oldVersion);
                }catch(SQLiteException e){
                    // After recreateAll the schema is already current, so the loop must stop.
                    // Going on would rerun ALTER TABLE ADD for columns onCreate has just made and
                    // throw again outside the try.
                    recreateAll(db);
                    Helper.reportError(e);
                    e.printStackTrace();
                    break;
                }
                // The oldVersion parameter is a local copy, so incrementing it only drives the
                // loop.
                oldVersion++;
            }
    }

    /**
     * Applies the single step whose number equals oldVersion. The conditions are distinct
     * equalities, so at most one branch runs per call. Failures surface as SQLiteException, which
     * onUpgrade catches.
     */
    private void update(SQLiteDatabase db, int oldVersion) {
        if(oldVersion==126){
            db.execSQL("ALTER TABLE chat ADD unread_count integer"); // chat
        }

        if(oldVersion==127){
            // Builds video_cache from its current definition, index included.
            createVideoCacheTable(db);
        }

        if(oldVersion==128){
            db.execSQL("ALTER TABLE users ADD posts integer");

        }

        if(oldVersion==129){
            db.execSQL("ALTER TABLE groups ADD posts integer");
        }

        if(oldVersion==130){
            db.execSQL("ALTER TABLE users ADD photo_400_orig text");

        }

        if(oldVersion==131){
            createAudioAlbumsTable(db);

        }

        if(oldVersion==132){
            db.execSQL("ALTER TABLE users ADD verified integer");

        }

        if(oldVersion==133){
            db.execSQL("ALTER TABLE groups ADD verified integer");

        }

        if(oldVersion==134){
            // Creates audio_in_list together with its index_audio_in_list index. Step 170 uses
            // IF NOT EXISTS, so it does not fail on it.
            createAudioInListTable(db);

        }

        if(oldVersion==135){
            db.execSQL("ALTER TABLE users ADD mutual_friends integer");
        }
        if(oldVersion==136){
            db.execSQL("ALTER TABLE groups ADD can_message integer");
        }
        if(oldVersion==137){
            db.execSQL("ALTER TABLE groups ADD market_enabled integer");
            db.execSQL("ALTER TABLE groups ADD market_contact_id integer");
            db.execSQL("ALTER TABLE groups ADD market_wiki_id integer");
            db.execSQL("ALTER TABLE groups ADD market_wiki_title text");
        }
        if(oldVersion==138){
            db.execSQL("ALTER TABLE users ADD photos integer");
        }
        if(oldVersion==139){
            db.execSQL("ALTER TABLE albums ADD privacy_str text");
        }
        if(oldVersion==140){
            // SQLite adds a NOT NULL column only when it has a non-null default, and existing
            // messages and chats take the value 0.
            db.execSQL("ALTER TABLE messages ADD group_id integer not null default 0");
            db.execSQL("ALTER TABLE chat ADD group_id integer not null default 0");
            // The old index is dropped first because createMessagesIndex1 has no IF NOT EXISTS.
            // The rebuilt index puts group_id between account_id and message_id.
            db.execSQL("DROP INDEX IF EXISTS index_messages_1");
            createMessagesIndex1(db);
        }
        if(oldVersion==141){
            //photos table
            db.execSQL("ALTER TABLE photos RENAME TO photos_old"); // photos
            // The rename keeps the old rows under photos_old, and the photos table built next
            // starts empty with the current columns.
            createPhotosTable(db);
        }
        if(oldVersion==142){
            // Adds index_photo_1 to the photos table that step 141 rebuilt.
            createPhotoIndex1(db);
        }
        if(oldVersion==143){
            db.execSQL("ALTER TABLE docs ADD doc_id integer");
        }
        if(oldVersion==144){
            db.execSQL("ALTER TABLE users ADD crop_photo_rect_x1 real");
            db.execSQL("ALTER TABLE users ADD crop_photo_rect_x2 real");
            db.execSQL("ALTER TABLE users ADD crop_photo_rect_y1 real");
            db.execSQL("ALTER TABLE users ADD crop_photo_rect_y2 real");
        }
        if(oldVersion==145) {
            db.execSQL("ALTER TABLE news_photo ADD photo_owner_id integer");
            db.execSQL("ALTER TABLE news_phototags ADD photo_owner_id integer");
        }
        if(oldVersion==146){
            db.execSQL("ALTER TABLE albumphoto ADD photo_owner_id integer");
        }
        if(oldVersion==147){
            db.execSQL("ALTER TABLE groups ADD cover_400 text");
            db.execSQL("ALTER TABLE groups ADD cover_800 text");
        }
        if(oldVersion==148) {
            db.execSQL("ALTER TABLE wall ADD views integer");
            db.execSQL("ALTER TABLE news ADD views integer");
        }
        if(oldVersion==149) {
            db.execSQL("ALTER TABLE comments ADD reply_to_cid integer");
            db.execSQL("ALTER TABLE comments ADD reply_to_uid integer");
        }
        if(oldVersion==150){
            db.execSQL("ALTER TABLE wall_like ADD reposted integer");
        }
        if(oldVersion==151){
            db.execSQL("ALTER TABLE audio ADD genre_id integer");
        }
        if(oldVersion==152){
            db.execSQL("ALTER TABLE group_topics ADD title_lower text");
        }
        if(oldVersion==153){
            db.execSQL("ALTER TABLE messages ADD update_time integer");
        }
        if(oldVersion==154){
            db.execSQL("ALTER TABLE news ADD ads_title text");
            db.execSQL("ALTER TABLE news ADD ads_id1 integer");
            db.execSQL("ALTER TABLE news ADD ads_id2 integer");
            db.execSQL("ALTER TABLE news ADD ad_data text");
            db.execSQL("ALTER TABLE news ADD ad_data_impression text");
            db.execSQL("ALTER TABLE news ADD age_restriction text");
            db.execSQL("ALTER TABLE news ADD statistics blob");
            db.execSQL("ALTER TABLE news ADD track_code text");
        }
        if(oldVersion==155){
            createAdEventsTable(db);
        }
        if(oldVersion==156){
            db.execSQL("ALTER TABLE news ADD attachments blob");
        }

        if(oldVersion==157){
            // A database that passed step 141 got photos from createPhotosTable, which already has
            // lat and lon. An unguarded ADD would throw a duplicate column error and trigger
            // recreateAll, and hasColumn skips it instead.
            if(!hasColumn(db, "photos", "lat"))
                db.execSQL("ALTER TABLE photos ADD lat text");
            if(!hasColumn(db, "photos", "lon"))
                db.execSQL("ALTER TABLE photos ADD lon text");
        }
        if(oldVersion==158){
            createFaveGroupsTable(db);
        }
        if(oldVersion==159){
            db.execSQL("ALTER TABLE groups ADD podcasts integer");
        }
        if(oldVersion==160){
            db.execSQL("ALTER TABLE albums ADD privacy_comments text");
        }
        if(oldVersion==161){
            db.execSQL("ALTER TABLE news ADD copyright_link text");
            db.execSQL("ALTER TABLE news ADD copyright_name text");
            db.execSQL("ALTER TABLE wall ADD copyright_link text");
            db.execSQL("ALTER TABLE wall ADD copyright_name text");
        }
        if(oldVersion==162){
            db.execSQL("ALTER TABLE video ADD platform text");
        }
        if(oldVersion==163){
            createWallIndex1(db);
        }
        if(oldVersion==164){
            db.execSQL("ALTER TABLE wall ADD attachments blob");
        }
        if(oldVersion==165){
            // An audio_albums table created at step 131 through createAudioAlbumsTable already has
            // photo, so the check avoids a duplicate column error.
            if(!hasColumn(db, "audio_albums", "photo"))
                db.execSQL("ALTER TABLE audio_albums ADD photo text");
        }
        if(oldVersion==166){
            db.execSQL("ALTER TABLE messages ADD attachments blob");
        }
        if(oldVersion==167){
            db.execSQL("ALTER TABLE wall ADD created_by integer");
        }
        if(oldVersion==168){
            createCommentsIndex(db);
        }
        if(oldVersion==169){
            createFriendsIndex(db);
        }
        if(oldVersion==170){
            createAudioInListIndex(db);
        }
        if(oldVersion==171){
            createWallLikeIndex(db);
        }
        if(oldVersion==174){
            // Both calls use IF NOT EXISTS and so tolerate an index that is already present.
            createIndexNewsPhoto(db);
            createIndexMessages2(db);
        }
    }

    /**
     * The query uses limit 0, so it reads no rows, but the cursor still carries the column names,
     * and getColumnIndex returns -1 for a name that is not among them. The table name is
     * concatenated into the SQL, and every caller passes a fixed name. A missing table makes
     * rawQuery throw SQLiteException, which reaches onUpgrade's catch. The finally block closes
     * the cursor on both paths.
     */
    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("select * from " + table + " limit 0", null);
        try {
            return cursor.getColumnIndex(column) != -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * IF EXISTS lets this run on databases that never had some of these tables, such as ones older
     * than the steps that added ad_events or fave_groups. Dropping a table also drops its indexes,
     * so onCreate's plain create index statements do not clash. The drop list names the same
     * tables onCreate creates, and it must keep doing so.
     */
    private void recreateAll(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS news");
        db.execSQL("DROP TABLE IF EXISTS friends");
        db.execSQL("DROP TABLE IF EXISTS photos");
        db.execSQL("DROP TABLE IF EXISTS news_photo");
        db.execSQL("DROP TABLE IF EXISTS news_phototags");
        db.execSQL("DROP TABLE IF EXISTS news_friend");
        db.execSQL("DROP TABLE IF EXISTS news_note");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS comments");
        db.execSQL("DROP TABLE IF EXISTS albums");
        db.execSQL("DROP TABLE IF EXISTS notes");
        db.execSQL("DROP TABLE IF EXISTS cities");
        db.execSQL("DROP TABLE IF EXISTS countries");
        db.execSQL("DROP TABLE IF EXISTS audio");
        db.execSQL("DROP TABLE IF EXISTS wall");
        db.execSQL("DROP TABLE IF EXISTS graffiti");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS user_group");
        db.execSQL("DROP TABLE IF EXISTS video");
        db.execSQL("DROP TABLE IF EXISTS wall_like");
        db.execSQL("DROP TABLE IF EXISTS attachments");
        db.execSQL("DROP TABLE IF EXISTS poll");
        db.execSQL("DROP TABLE IF EXISTS chat");
        db.execSQL("DROP TABLE IF EXISTS group_topics");
        db.execSQL("DROP TABLE IF EXISTS chat_members");
        db.execSQL("DROP TABLE IF EXISTS fave_users");
        db.execSQL("DROP TABLE IF EXISTS fave_links");
        db.execSQL("DROP TABLE IF EXISTS fave_posts");
        db.execSQL("DROP TABLE IF EXISTS docs");
        db.execSQL("DROP TABLE IF EXISTS albumphoto");
        db.execSQL("DROP TABLE IF EXISTS audio_cache");
        db.execSQL("DROP TABLE IF EXISTS video_in_album");
        db.execSQL("DROP TABLE IF EXISTS video_cache");
        db.execSQL("DROP TABLE IF EXISTS audio_albums");
        db.execSQL("DROP TABLE IF EXISTS audio_in_list");
        db.execSQL("DROP TABLE IF EXISTS ad_events");
        db.execSQL("DROP TABLE IF EXISTS fave_groups");
        onCreate(db);
    }

}
