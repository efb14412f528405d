/*
 * Supplies the rows of a collection widget that lists the current account's dialogs.
 * onDataSetChanged re-reads the session, the account's user and a dialogs cursor from
 * KApplication.db. getViewAt moves that cursor to a position and fills one RemoteViews row. A row
 * gets its background by read/outgoing state, a dialog or chat avatar from the image loader's
 * caches, and the own avatar on outgoing rows. It also gets the name or chat title with an online
 * bullet, a relative date, the body, an attachments summary, and a click fill-in intent. Parsed
 * attachments are memoized per message id across refreshes.
 */
package com.elvaza.kate;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.elvaza.kate.api.User;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.FixedChats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import su.ynd.kate81.R;

@TargetApi(11)
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;
    private Cursor cursor;
    /**
     * Null when there is no session. In that case no cursor is loaded and the widget shows zero
     * rows.
     */
    private Long account_id;
    private User me;
    /**
     * Maps a message _id to its deserialized attachment list. It lives as long as the factory, and
     * onDataSetChanged does not clear it.
     */
    private HashMap attachments_cache=new HashMap();

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        Session ses=KApplication.session;
        account_id=ses!=null ? Long.parseLong(ses.getMid()) : null;
        if(account_id!=null)
        me=KApplication.db.fetchUser(account_id);
    }

    public void onCreate() {
        System.out.println("WIDGET onCreate "); 
    }

    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
    }

    public int getCount() {
        // Reports zero rows until onDataSetChanged has loaded a cursor.
        return cursor==null ? 0 : cursor.getCount();
    }

    public RemoteViews getViewAt(int position) {
        System.out.println("WIDGET getViewAt "+position); 
        RemoteViews row = new RemoteViews(mContext.getPackageName(),
                R.layout.wg_dialog_item);
        try{
            // Without a cursor, an unfilled row from the layout is returned.
            if(cursor==null)
                return row;
            
            cursor.moveToPosition(position);
            // is_out 1 marks a message sent by this account, and read_state 1 marks a read
            // message.
            Boolean isout = cursor.getLong(cursor.getColumnIndex("is_out"))==1;
            Boolean isread = cursor.getLong(cursor.getColumnIndex("read_state"))==1;

            //ITEM BG
            if(!isread && !isout){
                // Only incoming unread messages get the highlighted background.
                row.setImageViewResource(R.id.wg_img_item_bg, R.drawable.d_wg_ms_item_bg_holo_unread);
            }
            else
                row.setImageViewResource(R.id.wg_img_item_bg, R.drawable.d_wg_ms_item_bg_holo);


            //PHOTOS
            Bitmap photo=null;
            int chat_idi= cursor.getColumnIndex("chat_id");
            Long chat_id=ThreadIdHelper.getChatId(cursor.getLong(chat_idi));
            
            // The column holds the thread id: chat_id 0 is a one-to-one dialog. Otherwise the row is a chat.
            if(chat_id<=0){
                //single dialog
                String photo_url=cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
                if(photo_url!=null){
                    // The memory cache is tried first. Otherwise getBitmap is asked for a 300x300
                    // image.
                    if(KApplication.getImageLoader().isCachedInMemory(photo_url)) 
                        photo=KApplication.getImageLoader().getFromMemoryCache(photo_url);
        
                    else{
                        photo=KApplication.getImageLoader().getBitmap(photo_url, 300, 300, false,null,false);
                    }
                }
            }
            else{
                //chat
                String key=ImageLoader.makeKey(KApplication.db.fetchChatAvatars(chat_id));
                // The chat avatar key is derived from the chat's member avatars. The image is
                // taken only from the memory cache or an existing cache file, so an uncached chat
                // avatar falls back to the no_photo drawable.
                if(KApplication.getImageLoader().isCachedInMemory(key)) 
                    photo=KApplication.getImageLoader().getFromMemoryCache(key);
                else{
                    File file = KApplication.getImageLoader().getCacheFile(key);
                    if(file.exists()) 
                    photo=KApplication.getImageLoader().decodeFile(file, 300, 300, false, false); 
                }   
            }

            if(photo!=null)
                row.setImageViewBitmap(R.id.img_message_photo,photo);
            else
                row.setImageViewResource(R.id.img_message_photo, R.drawable.no_photo);

            // The own avatar is shown only on outgoing rows, and only when the user record was
            // found.
            if(isout && me!=null){
                row.setViewVisibility(R.id.me_photo, View.VISIBLE);
                String photo_url=me.photo_medium_rec;
                // The placeholder is set first so the row still has an image if the lookup below
                // throws.
                row.setImageViewResource(R.id.me_photo, R.drawable.no_photo);
                Bitmap mephoto;
                if(KApplication.getImageLoader().isCachedInMemory(photo_url)) 
                    mephoto=KApplication.getImageLoader().getFromMemoryCache(photo_url);
                else{
                    mephoto=KApplication.getImageLoader().getBitmap(photo_url, 300, 300, false,null,false);
                }
                if(mephoto!=null)
                row.setImageViewBitmap(R.id.me_photo,mephoto);
                else
                row.setImageViewResource(R.id.me_photo, R.drawable.no_photo);
            }
            else
                row.setViewVisibility(R.id.me_photo, View.GONE);

            //opacity bg img
            if(isout && !isread){
                // This overlay is shown only for outgoing messages whose read_state is not 1.
                row.setViewVisibility(R.id.wg_img_me_item_bg, View.VISIBLE);
            }
            else
                row.setViewVisibility(R.id.wg_img_me_item_bg, View.GONE);

            //NAME
            String name=DialogsAdapter.getDisplayName(cursor, null);
            // Only one-to-one dialogs show the online bullet; chat rows always hide it and use
            // chat_title as the name.
            if(chat_id<=0){
                row.setTextViewText(R.id.tv_message_name,name);
                Boolean online=cursor.getLong(cursor.getColumnIndex("online"))==1;
                row.setViewVisibility(R.id.bullet, online?View.VISIBLE:View.GONE);
            }
            else{
                //chat
                row.setTextViewText(R.id.tv_message_name,cursor.getString(cursor.getColumnIndex("chat_title")));
                row.setViewVisibility(R.id.bullet,android.view.View.GONE);
            }

            //Date
            long date=cursor.getLong(cursor.getColumnIndex("date"));

            row.setTextViewText(R.id.tv_message_ago,Helper.getAgo(mContext, date));
            //MESSAGE
            String body=cursor.getString(cursor.getColumnIndex("body"));
            row.setTextViewText(R.id.tv_message_body, body);

            long message_id=cursor.getLong(cursor.getColumnIndex("_id"));
            // Boxed as a Long key, matching the key that put() stores below.
            ArrayList attaches = (ArrayList) attachments_cache.get(message_id);
            if(attaches==null){
                //attaches
                boolean have_attach=cursor.getLong(cursor.getColumnIndex("have_attachments"))==1;
                attaches=new ArrayList();
                if(have_attach){
                    //prepare data

                    Session ses=KApplication.session;
                    // Without a session an empty list is cached. That message then shows no
                    // attachments for the factory's lifetime.
                    if(ses!=null)
                        attaches=DataHelper.deserializeAttachments(
                            cursor.getBlob(cursor.getColumnIndex("attachments")), Long.parseLong(ses.getMid()));
                }
                attachments_cache.put(message_id, attaches);
            }
            String s_att=DialogsAdapter.getAttachmnetsText(mContext,attaches);
            // The body is hidden only when there is attachment text and the body is null or empty.
            // In every other case the body stays visible.
            if(s_att.length()>0){
                row.setViewVisibility(R.id.tv_message_attachment, View.VISIBLE);
                if(body==null || body.length()==0)
                    row.setViewVisibility(R.id.tv_message_body, View.GONE);
                else
                    row.setViewVisibility(R.id.tv_message_body, View.VISIBLE);
                row.setTextViewText(R.id.tv_message_attachment,s_att);
            }
            else{
                row.setViewVisibility(R.id.tv_message_attachment, View.GONE);
                row.setViewVisibility(R.id.tv_message_body, View.VISIBLE);
            }


            Bundle extras = new Bundle();
            // Chat rows carry chat_id and dialog rows carry the peer uid. The fill-in intent is
            // merged into the widget's pending-intent template when the row background is tapped.
            if(chat_id>0)
                extras.putLong("com.elvaza.kate.chat_id", chat_id);
            else{
                long uid=cursor.getLong(cursor.getColumnIndex("uid"));
                extras.putLong("com.elvaza.kate.message_uid", uid);
            }
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            row.setOnClickFillInIntent(R.id.wg_img_item_bg, fillInIntent);
        }
        catch(Throwable ex){
            // A failing row is reported and returned as filled so far, instead of breaking the
            // whole widget.
            ex.printStackTrace();
            Helper.reportError(ex, null);
            System.out.println("WIDGET Throwable "+ex.getMessage()); 
        }
        return row;
    }

    public RemoteViews getLoadingView() {
        // Returning null makes the widget use the default loading view.
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public long getItemId(int position) {
        // Ids are just positions. hasStableIds returns false because a row's position changes as
        // dialogs reorder.
        return position;
    }

    public boolean hasStableIds() {
        return false;
    }

    public void onDataSetChanged() {
        System.out.println("WIDGET onDataSetChanged "); 
        // The old cursor is closed and cleared first, so if loading fails getCount reports 0
        // rather than reading a closed cursor.
        if (cursor != null) {
            cursor.close();
            cursor=null;
        }
            Session ses=KApplication.session;
            // The session is re-read on every refresh, so an account switch or logout is picked
            // up. With no session, me is null and the cursor stays null.
            account_id=ses!=null ? Long.parseLong(ses.getMid()) : null;
            me=account_id!=null ? KApplication.db.fetchUser(account_id) : null;
        if(account_id!=null)
            cursor=KApplication.db.fetchDialogs(account_id,0, HiddenChats.get(),FixedChats.get(), false);

    }
}
