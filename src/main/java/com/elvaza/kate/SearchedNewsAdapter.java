/*
 * Shows newsfeed search results as rows of the posts_news_item layout. The constructor and addData
 * append items and index the response's profiles and groups into this adapter's own caches,
 * storing groups under their negated gid so that negative from_id and copy_owner_id values can be
 * looked up directly. For each row, getView reuses a NewsItemTag stored as the row tag, which
 * holds the view holder and the identifiers a click needs. It fills in author, repost source,
 * text, counters and attachments through NewsCursorAdapter and AttachmentsHelper. open_news
 * collects posts the user has expanded and is handed to text cropping.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.NewsItem;
import com.elvaza.kate.api.Newsfeed;
import com.elvaza.kate.api.User;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.UserCache;

import java.util.ArrayList;
import java.util.HashSet;

import su.ynd.kate81.R;

public class SearchedNewsAdapter extends BaseAdapter{
	Activity activity;
	ArrayList items=new ArrayList();
	UserCache user_cache=new UserCache();
	GroupCache group_cache=new GroupCache();
	/**
	 * Read once, when the adapter is created, and passed to AttachmentsHelper.
	 */
	private boolean big_photos=NewsCursorAdapter.shouldDisplayBigPhotos();
	private boolean collapse_news=true;

	private AttachmentsHelper attachmentsHelper;
	HashSet open_news = new HashSet();

	public SearchedNewsAdapter(Activity activity, Newsfeed response) {
		this.activity=activity;
		// Data is added before attachmentsHelper and collapse_news are set, which works because no
		// rows are drawn inside the constructor.
		addDataInternal(response);
		attachmentsHelper=new AttachmentsHelper((BaseActivity)activity, big_photos, 0, false, 0, 20, 3);
		collapse_news=NewsCursorAdapter.isCollapseNewsEnabled();
	}

	public void addData(Newsfeed response) {
		addDataInternal(response);
		// Only addData notifies, since the list has no observers yet while the constructor runs.
		notifyDataSetChanged();
	}

	private void addDataInternal(Newsfeed response) {
		// A null response is ignored. Items are always appended, so repeated pages build up in
		// order.
		if (response==null) return;
		if (response.items!=null)
			items.addAll(response.items);
		if (response.profiles!=null){
			for (User u:(ArrayList<User>)response.profiles){
				user_cache.user_cache.put(u.uid, u);
			}
		}
		if (response.groups!=null){
			for (Group g:(ArrayList<Group>)response.groups){
				// Groups are stored under -gid: group 42 goes in as -42, matching the negative
				// from_id of a community post.
				group_cache.group_cache.put(-g.gid, g);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
    	// An empty list yields null here and 0 for the id.
    	if (items.size()==0)
    		return null;
    	return items.get(position);  
    }

	@Override
	public long getItemId(int position) {
    	if (items.size()==0) return 0;
        NewsItem m=(NewsItem) items.get(position);
        return m.post_id;  
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	View vi=convertView;
    	ViewHolder holder;
    	NewsItemTag tag;
        try{
	        if(convertView==null){
	            LayoutInflater vi1 = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            vi=vi1.inflate(R.layout.posts_news_item, parent, false);
	            holder=new ViewHolder();
	            tag=new NewsItemTag();
	            holder.tv_posts_news_user_name = (TextView)vi.findViewById(R.id.tv_posts_news_user_name);
	            holder.tv_posts_news_ago = (TextView)vi.findViewById(R.id.tv_posts_news_ago);
	            holder.tv_posts_news_text = (TextView)vi.findViewById(R.id.tv_posts_news_text);
	            holder.img_posts_news_user_photo = (ImageView)vi.findViewById(R.id.img_posts_news_user_photo);
	            holder.tv_posts_news_like_count = (TextView)vi.findViewById(R.id.tv_posts_news_like_count);
	            holder.tv_posts_news_comments_count = (TextView)vi.findViewById(R.id.tv_posts_news_comments_count);
	            holder.comments_view = vi.findViewById(R.id.comments_view);
	            holder.views_container = vi.findViewById(R.id.views_container);
	            holder.views_text = (TextView)vi.findViewById(R.id.views_text);
	            holder.photo_container = (ViewGroup)vi.findViewById(R.id.photo_attachments);
	            holder.links_container = (LinearLayout)vi.findViewById(R.id.link_attachments);
	            holder.likes_view = vi.findViewById(R.id.likes_view);
	            holder.likes_heart = (ImageView)vi.findViewById(R.id.likes_heart);
	            holder.original_name = (TextView)vi.findViewById(R.id.original_name);
	            holder.original_name_layout=vi.findViewById(R.id.original_name_layout);
	            holder.copy_text = (TextView)vi.findViewById(R.id.copy_text);
	            holder.reposts_view = vi.findViewById(R.id.reposts_view);
	            holder.repost_icon = (ImageView)vi.findViewById(R.id.repost_icon);
	            holder.tv_reposts_count = (TextView)vi.findViewById(R.id.tv_reposts_count);
	            tag.view_holder=holder;
	            // The NewsItemTag is the row's plain tag, and its view_holder is reused along with
	            // it.
	            vi.setTag(tag);
	        } else {
	            tag=(NewsItemTag) vi.getTag();
	            holder=tag.view_holder;
	        }
	    	NewsItem m=(NewsItem)getItem(position);
	    	// A null item returns the row unchanged.
	    	if (m==null) return vi;
	    	User user = null;
	    	String user_name=null;
	    	String user_photo=null;
	        // Only a positive from_id is looked up as a user. An unknown user leaves the name and
	        // photo null, and displayProfile handles every other id as a group.
	        if(m.from_id>0){
	            user = user_cache.get(m.from_id);
	            
	            if(user!=null){
	            	user_name=user.first_name+" "+user.last_name;
	            	user_photo=user.photo_medium_rec;
	            }
	        }
	        displayProfile(holder,user_name, m.from_id, user_photo_OnClickListener,user_photo);
	        displayRetweet(holder, m.copy_owner_id, tag, m.copy_text);
	        // Hidden by default; cropLongText may show it again when collapsing is on and the text
	        // is long.
	        View show_more = vi.findViewById(R.id.show_more);
	        show_more.setVisibility(View.GONE);

	        if(m.text!=null && m.text.length()>0){
	        	SpannableStringBuilder ssb=new SpannableStringBuilder(m.text);
	        	NewsCursorAdapter.spannableLink(ssb, activity, false);
		        // Replies are never cropped.
		        if (collapse_news && !m.type.equals("reply")){
			        NewsCursorAdapter.cropLongText(ssb, show_more, open_news, m.date, this, tag);
		        }
		        // Replies get a bold label in front, made from the text_comment string plus ": ".
		        // The bold span covers exactly that prefix, from 0 to reply.length().
		        if (m.type.equals("reply")){
		        	String reply=activity.getString(R.string.text_comment)+": ";
		        	ssb.insert(0, reply);
		        	ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, reply.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }

		        holder.tv_posts_news_text.setVisibility(View.VISIBLE);
		        holder.tv_posts_news_text.setText(ssb);
	        } else
		        holder.tv_posts_news_text.setVisibility(View.GONE);
	        
	        String ago=Helper.getAgo(activity, m.date);
	        holder.tv_posts_news_ago.setText(ago);
	        
	        NewsCursorAdapter.displayCommentsCount(holder, m.comment_count, true);
	        tag.i_like=m.user_like;
	        NewsCursorAdapter.displayLikeCount(m.like_count, m.user_like, holder.likes_view, holder.tv_posts_news_like_count, holder.likes_heart, true);
	        NewsCursorAdapter.displayRepostsCount(holder, m.reposts_count, true, m.user_reposted);

	        // SearchedNewsClickHelper reads these tag fields when the row is tapped.
	        tag.user_id=String.valueOf(m.from_id);
	        tag.post_id=String.valueOf(m.post_id);
	        tag.wall_owner_id=String.valueOf(m.source_id);
	        tag.type=m.type;
	        tag.text=m.text;
	        // Posts and copies are identified by post_id. Other types, such as replies, use
	        // comment_id, which the browser link is built from.
	        if ("post".equals(tag.type) || "copy".equals(tag.type)) 
	        	tag._id=m.post_id;
	        else
	        	tag._id=m.comment_id;
	        ArrayList<Attachment> attachments=m.attachments;
	        ViewGroup audio_attachments=(ViewGroup) vi.findViewById(R.id.audio_attachments);
	        ViewGroup gift_attachments=(ViewGroup) vi.findViewById(R.id.gift_attachments);
	        attachmentsHelper.displayAttachments(null, tag, holder,String.valueOf(m.post_id), String.valueOf(m.from_id), attachments, activity, holder.photo_container, holder.links_container, audio_attachments, gift_attachments, null);

	        TextView source=(TextView) vi.findViewById(R.id.source);
	        NewsCursorAdapter.displaySource(m.copyright_name, source, activity);
	        displayOnlineState(vi, m.from_id);
	        View signer=vi.findViewById(R.id.signer);
	        // The signer view is always hidden in search results.
	        signer.setVisibility(View.GONE);
	        
	        NewsCursorAdapter.displayViews(m.views, holder);
	        
        } catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}
        return vi;
    }
    
	/**
	 * The indicator is shown only when the author is a cached online user. For groups and unknown
	 * users it is hidden.
	 */
	private void displayOnlineState(View vi, long user_id) {
		User u=user_cache.get(user_id);
		
    	View iv_online_status=vi.findViewById(R.id.iv_online_status);
		// online is checked for null, so an unknown state counts as offline.
		iv_online_status.setVisibility((u!=null && u.online !=null && u.online)?View.VISIBLE:View.GONE);
	}

	public void displayProfile(ViewHolder holder, String user_name, long from_id,
			View.OnClickListener listener, String user_photo) {
    	// A from_id of 0 or below goes to the group cache. If the group is missing, the name is
    	// blanked and the stub avatar is shown, so a reused row keeps nothing from before.
    	if(from_id>0){
    		holder.tv_posts_news_user_name.setText(user_name);
            KApplication.getImageLoader().DisplayImage(user_photo, holder.img_posts_news_user_photo, true, 90, Helper.getAvaStubId(), true);
    	} else {        		
    		Group group=group_cache.get(from_id);
    		if (group!=null){
    			holder.tv_posts_news_user_name.setText(group.name);
        		KApplication.getImageLoader().DisplayImage(group.photo_medium, holder.img_posts_news_user_photo, true, 90, Helper.getAvaStubId(), true);
    		} else {
        		holder.tv_posts_news_user_name.setText("");
        		holder.img_posts_news_user_photo.setImageResource(Helper.getAvaStubId());
    		}
    	}
    	holder.img_posts_news_user_photo.setOnClickListener(listener);
    	// from_id is stored on the photo so user_photo_OnClickListener can read it back.
    	holder.img_posts_news_user_photo.setTag(R.id.img_posts_news_user_photo, from_id);
	}
    
	public void displayRetweet(ViewHolder holder, Long copy_owner_id, NewsItemTag tag, String copy_text) {
		// Both copy-owner references are cleared first, so a reused tag cannot keep the last
		// item's owner.
		tag.copy_owner_group=null;
		tag.copy_owner_user=null;
		// A null or 0 owner hides the repost line. A negative owner is looked up as a group and a
		// positive one as a user. If the owner is unknown, the line stays visible with an empty
		// name.
		if (copy_owner_id==null || copy_owner_id==0){
			holder.original_name_layout.setVisibility(View.GONE);
        } else {
        	String name="";
        	if (copy_owner_id<0){
	    		Group group=group_cache.get(copy_owner_id);
        		name=group==null?"":group.name;
        		tag.copy_owner_group=group;
	        } else {	        			        	
	    		User user=user_cache.get(copy_owner_id);
	    		if (user!=null)
	    			name=user.first_name+" "+user.last_name;
	    		tag.copy_owner_user=user;
	        }
        	holder.original_name.setText(name);
        	holder.original_name_layout.setVisibility(View.VISIBLE);
    	}
    	// The repost comment is shown only when it is non-empty.
    	if (copy_text==null || copy_text.length()==0){
    		holder.copy_text.setVisibility(View.GONE);
    	} else {
			holder.copy_text.setVisibility(View.VISIBLE);
			holder.copy_text.setText(copy_text);
    	}
	}
	
    private View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Long uid = (Long) v.getTag(R.id.img_posts_news_user_photo);
        	// A tag without an id does nothing. Otherwise the cached user (id>0) or group (id<=0)
        	// is written to the database first, and then profileClick runs.
        	if (uid==null) return;
        	
        	if (uid>0){
        		User u=user_cache.get(uid);
        		if (u!=null)
        			KApplication.db.createOrUpdateUser(u, false);
        	} else {
        		Group g=group_cache.get(uid);
        		if (g!=null)
        			KApplication.db.createOrUpdateGroup(g, false);
        	}
        	NewsCursorAdapter.profileClick(v, activity);
        }
    };

	/**
	 * The helper is destroyed and nulled, so this must be the adapter's last call.
	 */
	public void destroy() {
		activity=null;
		attachmentsHelper.destroy();
		attachmentsHelper=null;
	}

}
