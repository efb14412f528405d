/*
 * Shows a video's title, linkified description, date and owner from the local database, and opens
 * the owner's profile or group page when the owner label is tapped. A positive owner id is a user;
 * a negative one is a group whose id is its absolute value. If the owner is not cached, the label
 * shows a generic placeholder while the profile or group is fetched on a background thread. The
 * result is then stored in the database and the label is redrawn on the UI thread.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.Linkify;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class VideoDetailsActivity extends BaseActivity {
	private long video_id;
	private long owner_id;
	private TextView tv_owner_text;
	private TextView tv_title_text;
	private TextView tv_description_text;
	private TextView tv_description_label;
	private TextView tv_date_text;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_details);
		setHeaderTitle(R.string.title_photo_info);
		
		tv_owner_text=(TextView)findViewById(R.id.tv_owner_text);
		tv_title_text=(TextView)findViewById(R.id.tv_title_text);
		tv_description_text=(TextView)findViewById(R.id.tv_description_text);
		tv_description_label=(TextView)findViewById(R.id.tv_description_label);
		tv_date_text=(TextView)findViewById(R.id.tv_date_text);
		tv_owner_text.setOnClickListener(ownerOnClickListener);
		
		video_id=getIntent().getLongExtra("com.elvaza.kate.video_id",0);
		owner_id=getIntent().getLongExtra("com.elvaza.kate.owner_id",0);		
		// Either id missing from the intent defaults to 0, and the screen closes without loading
		// anything.
		if(video_id==0 || owner_id==0){
			finish();
			return;
		}
		
		displayData();
	}
	
	private void displayData(){
		try{
			Video v = KApplication.db.fetchVideoDescription(video_id, owner_id);
			// When no video is cached, the fields stay as laid out, but the owner is still shown
			// because only the ids are needed.
			if(v!=null){
				tv_title_text.setText(v.title);

				if(!TextUtils.isEmpty(v.description)){
					SpannableStringBuilder sp = new SpannableStringBuilder(v.description);
					// Web links are marked first, then the text gets further link spans. The
					// movement method makes those spans clickable.
					Linkify.addWebLinks(sp);
					NewsCursorAdapter.spannableLink(sp, this, true);
					tv_description_text.setText(sp);
					tv_description_text.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					// An empty or null description hides both the label and the text rather than
					// showing an empty section.
					tv_description_label.setVisibility(View.GONE);
					tv_description_text.setVisibility(View.GONE);
				}

				tv_date_text.setText(Helper.getDate(v.date));
			}
			displayOwner(true);
		}catch (Exception ex) {
			Helper.reportError(ex);
        	displayToast(ex.getMessage());
        	ex.printStackTrace();
		}
	}
	
	@SuppressLint("SetTextI18n")
	private void displayOwner(boolean get_if_null){
		if(owner_id>0){
			User user = KApplication.db.fetchUser(owner_id);
			if(user!=null){
				tv_owner_text.setText(user.first_name + " " + user.last_name);
			}else{		
				tv_owner_text.setText(R.string.label_user);
				if(get_if_null)
					getUserInThread();
			}
		}else{
			// Groups are stored under positive ids, so owner -15 looks up group 15.
			Group group = KApplication.db.fetchGroup(-owner_id);
			if(group!=null){
				tv_owner_text.setText(group.name);
			}else{
				tv_owner_text.setText(R.string.group);
				if(get_if_null)
					getGroupInThread();
			}			
		}
	}
	private void displayOwnerInUiThread(){
		 if(isFinishing()) return;
		 runOnUiThread(new Runnable(){
			 @Override
			 public void run() {
				 displayOwner(false);
			 }	 
		 });
	}
	private void getUserInThread(){
		showProgressBar(true);	
		new Thread(){
		    @SuppressWarnings("unchecked")
			@Override
			public void run() {
		    	ArrayList user_ids=new ArrayList();
		    	user_ids.add(owner_id);
		    	KApplication.session.getProfiles(user_ids, null, null, "nom", profile_callback, VideoDetailsActivity.this);
		    }
		}.start();	
	}
	
	private Callback profile_callback=new Callback(VideoDetailsActivity.this){
    	@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			ArrayList<User> users = (ArrayList<User>)data;
			// An empty or null result leaves the placeholder in place, and the progress bar is
			// already hidden above.
			if(users==null || users.size() <= 0)
				return;
			// Saving before the redraw lets displayOwner find the user on its second pass.
			KApplication.db.createOrUpdateUser(users.get(0), false);
			displayOwnerInUiThread();
        }
        @Override
	    public void error(Throwable e){
        	super.error(e);
        	showProgressBar(false);
        }
    };
	
	
	private void getGroupInThread(){
		showProgressBar(true);	
		new Thread(){
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
		    	ArrayList group_ids=new ArrayList();
		    	group_ids.add(-owner_id);
		    	KApplication.session.getGroups(group_ids, null, group_callback, VideoDetailsActivity.this);
		    }
		}.start();	
	}
	private Callback group_callback=new Callback(VideoDetailsActivity.this){
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			ArrayList<Group> groups = (ArrayList<Group>)data;
			if(groups!=null && groups.size() > 0){
				KApplication.db.createOrUpdateGroup(groups.get(0), false);
				displayOwnerInUiThread();
			}
        }
        @Override
	    public void error(Throwable e){
        	super.error(e);
        	showProgressBar(false);
        }
    };
	
    private View.OnClickListener ownerOnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		openVideoOwner();
    	}
    };
	
	private void openVideoOwner(){
    	Intent intent = new Intent();
    	if(owner_id>0){
	    	intent.setClass(this, ProfileInfoActivity.class);
	    	// User ids are passed as a string, group ids as a positive long.
	    	intent.putExtra("com.elvaza.kate.user_id", String.valueOf(owner_id));
    	}else{
	    	intent.setClass(this, GroupActivity.class);
	    	intent.putExtra("com.elvaza.kate.group_id", -owner_id);
    	}
    	startActivity(intent);
	}
}
