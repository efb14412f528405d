/*
 * Shows message search results as rows of the searched_messages_item layout. For each row, getView
 * inflates a new view or reuses an old one, keeps its view holder in a WeakHashMap keyed by the
 * row view, looks up the sender as a user or a group in KApplication.db, and fills in the avatar,
 * name, time, body and attachment summary. The row also stores values under several tag ids (read
 * state, chat id, raw body, name, the message itself) so other code can read them back from the
 * view. Tapping the avatar opens a group or a profile, chosen by the id stored on the photo.
 * Destroy drops the activity reference.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.User;
import com.elvaza.utils.SmileHelper;

import java.util.ArrayList;
import java.util.WeakHashMap;

import su.ynd.kate81.R;

public class SearchedMessagesAdapter extends BaseAdapter{
	Activity activity;
    private ArrayList messages;        
    public User me;
    
    /**
     * Holders are found by the row view rather than by setTag, because the plain tag slot is later
     * set to the sender uid. Weak keys let an entry disappear once its row view is no longer
     * referenced.
     */
    WeakHashMap map=new WeakHashMap();

    public SearchedMessagesAdapter(Activity activity, ArrayList messages, User me) {
        this.activity = activity;
        this.messages=messages;
        this.me=me;
    }
    
	@Override
	public int getCount() {
		// A null list counts as empty, so getItem returns null and getItemId returns 0.
		if (messages==null) return 0;
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		if (messages==null) return null;
        return messages.get(position);  
    }

	@Override
	public long getItemId(int position) {
		if (messages==null) return 0;
        // The item id is the message's mid, so every element must be a Message.
        return ((Message)messages.get(position)).mid;  
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {   
    	View vi=convertView;
    	DialogsAdapter.ViewHolderDialogs holder;
        if(convertView==null){
        	vi = LayoutInflater.from(activity).inflate(R.layout.searched_messages_item, parent, false);
        	holder=new DialogsAdapter.ViewHolderDialogs();
        	map.put(vi, holder);
        	holder.messageBody=(TextView)vi.findViewById(R.id.tv_message_body);
        	holder.photo=(ImageView)vi.findViewById(R.id.img_message_photo);
        	holder.photoMe=(ImageView)vi.findViewById(R.id.me_photo);
        	holder.layoutTextMe=(LinearLayout)vi.findViewById(R.id.me_text);
        	holder.name=(TextView)vi.findViewById(R.id.tv_message_name);
        	holder.ago=(TextView)vi.findViewById(R.id.tv_message_ago);
        	holder.bullet=vi.findViewById(R.id.bullet);
        	holder.attachmentsText=(TextView)vi.findViewById(R.id.tv_message_attachment);
        } else {
        	// A reused row's holder comes from the map, so convertView must be a row this adapter
        	// created.
        	holder=(DialogsAdapter.ViewHolderDialogs) map.get(convertView);
        }

        Message m=(Message)messages.get(position);
        try {
        	boolean is_out=m.is_out;
        	boolean read_state=m.read_state;

	        // Only unread incoming messages get the highlighted background, getBgByTheme(true).
	        if(!read_state && !is_out)
	        	vi.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
	        else
	        	vi.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
	    	// The read state is stored under the fl_button_compose key, apart from the plain tag.
	    	vi.setTag(R.id.fl_button_compose, read_state);

	        Long chat_id=m.chat_id;
	        Long g;
	        // A null chat_id becomes 0, so g>0 later means a group chat. For example, chat_id 7
	        // gives g=7, which selects the chat avatars and m.title below.
	        if(chat_id==null)
	        	g=0l;
	        else
	        	g=chat_id;
	    	vi.setTag(R.id.btn_add, g);
	    	

	    	String name;
	    	User u=null;
	    	Group group=null;
	    	// Virtual user ids resolve to a group and leave u null. Real ids resolve to a user,
	    	// and a blank placeholder replaces a missing one, so its name becomes a single space,
	    	// " ".
	    	if (User.isVirtualUser(m.uid)){
	    		group=KApplication.db.fetchGroup(User.virtualUserIdToGroupId(m.uid));
	    	} else {
	    		u=KApplication.db.fetchUser(m.uid);
	    		if (u==null){
		    		//в базе данных не нашли юзера
		    		u=new User();
		    		u.uid=m.uid;
		    		u.photo_medium_rec="";
		    		u.first_name="";
		    		u.last_name="";
		    		u.online=false;
	    		}
	    	}
	    	
	        // Setting all values in listview
        	if (g>0){
	        	// In a chat, the avatar is drawn from the participant ids returned by
	        	// fetchChatAvatars, at 80x80.
	        	ArrayList<String> uids=KApplication.db.fetchChatAvatars(g);
				KApplication.getImageLoader().DisplayMultiImage(uids, holder.photo, 80, 80, Helper.getSquareStubId());
	        } else {
	        	String photo_medium_rec;
	        	// A missing group gives a null photo URL, which leaves the image loader showing
	        	// the avatar stub.
	        	if (User.isVirtualUser(m.uid))
	        		photo_medium_rec=group==null?null:group.photo_medium;
	        	else
	        		photo_medium_rec=u.photo_medium_rec;
	        	KApplication.getImageLoader().DisplayImage(photo_medium_rec, holder.photo, true, 80, Helper.getAvaStubId(), true);
	        }
	        
	        // The user's own avatar appears only on outgoing messages, and only when me is known.
	        if (is_out && me!=null){
	        	holder.photoMe.setVisibility(View.VISIBLE);
	        	KApplication.getImageLoader().DisplayImage(me.photo_medium_rec, holder.photoMe, true, 80, Helper.getAvaStubId(), true);
	        	holder.layoutTextMe.setGravity(Gravity.CENTER_VERTICAL);
	        } else {
	        	holder.photoMe.setVisibility(View.GONE);
	        	holder.layoutTextMe.setGravity(Gravity.TOP);
	        }
	        
	        // An outgoing unread message highlights the text block instead of the whole row.
	        if (is_out && read_state==false){
	        		holder.layoutTextMe.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
	        } else
	        	holder.layoutTextMe.setBackgroundDrawable(null);
	        
	        if (User.isVirtualUser(m.uid))
	        	name=group==null?null:group.name;
	        else
	        	name=u.first_name+" "+u.last_name;

	        if (g>0){
	        	String title=m.title;
		        holder.name.setText(title);
	        } else
	        	holder.name.setText(name);
	        
		    String ago=Helper.getAgo(null, m.date);
	        holder.ago.setText(ago);
	        String body=m.body;
	        holder.messageBody.setText(SmileHelper.getSmiledText(KApplication.current, body));
	        
	        // The raw body is kept next to the smiley-rendered text shown in messageBody.
	        vi.setTag(R.id.audio, body);//body без смайлов
			vi.setTag(m.uid);	

			vi.setTag(R.id.tv_message_name, name);
        	holder.photo.setOnClickListener(user_photo_OnClickListener);
			// The photo tag holds m.uid, which user_photo_OnClickListener reads back to choose a
			// group or a profile.
			holder.photo.setTag(R.id.img_posts_news_user_photo, m.uid);
			vi.setTag(R.id.tv_message_body, m);
			if (g>0){
				holder.bullet.setVisibility(View.GONE);
			} else {
				// Group senders leave u null, so the online bullet stays hidden for them and for
				// chats.
				Boolean online=u!=null?u.online:false;				
				holder.bullet.setVisibility(online?View.VISIBLE:View.GONE);
			}
			ArrayList<Attachment> attachments=m.attachments;
			String attachmnetsText=DialogsAdapter.getAttachmnetsText(KApplication.current, attachments);
			// When there is attachment text and a body, each is limited to one line. Without a
			// body, the body view is hidden and the attachment text may use two lines. With no
			// attachments, the body gets two lines.
			if (attachmnetsText.length()>0) {
				holder.attachmentsText.setVisibility(View.VISIBLE);
				if (body!=null && body.length()>0){
					holder.messageBody.setVisibility(View.VISIBLE);
					holder.attachmentsText.setMaxLines(1);
					holder.attachmentsText.setSingleLine(true);
					holder.messageBody.setMaxLines(1);
					holder.messageBody.setSingleLine(true);
				} else {
					holder.messageBody.setVisibility(View.GONE);
					holder.attachmentsText.setSingleLine(false);
					holder.attachmentsText.setMaxLines(2);
				}
				holder.attachmentsText.setText(attachmnetsText);
			} else {
				holder.attachmentsText.setVisibility(View.GONE);
				holder.messageBody.setVisibility(View.VISIBLE);
				holder.messageBody.setSingleLine(false);
				holder.messageBody.setMaxLines(2);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
        return vi;
    }
	
    private View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Long tag=(Long) v.getTag(R.id.img_posts_news_user_photo);
    		// A negative id above ThreadIdHelper.MAX_NEGATIVE_USER_ID is turned into a group id.
    		// Every other id, positive or not, goes to ShowProfile as a string.
    		if (tag<0 && tag>ThreadIdHelper.MAX_NEGATIVE_USER_ID){
    			Helper.showGroup(User.virtualUserIdToGroupId(tag), activity);
    		} else
    			NewsCursorAdapter.ShowProfile(Long.toString(tag), activity);
        }
    };


	/**
	 * After this, getView and avatar clicks would dereference a null activity, so call it only
	 * once the list no longer renders.
	 */
	public void Destroy(){
		activity=null;
	}

}
