/*
 * Lists the groups and users of an InterestingPages result in one list, with groups first. Both
 * kinds are kept as Long ids in a single list, with group ids negated so the sign tells them
 * apart. Each row looks up its user or group in the local database when it is drawn, and rows
 * whose id is not found show an empty name and the stub avatar.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.InterestingPages;
import com.elvaza.kate.api.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class InterestingPagesAdapter extends BaseAdapter{
	private ArrayList items=new ArrayList();
    /**
     * Held weakly so the adapter does not keep a closed activity alive; getView uses it only to
     * get a layout inflater.
     */
    private WeakReference activity;

	public InterestingPagesAdapter(InterestingPages ip, Activity activity) {
		for (Long gid:(ArrayList<Long>)ip.groups){
			// A group id of 15 is stored as -15, while user ids stay positive.
			items.add(-gid);
		}
		items.addAll(ip.users);
        this.activity = new WeakReference(activity);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);		
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}
	
	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView!=null){
			view=convertView;
		}else {
			LayoutInflater inflater = (LayoutInflater)((Activity)activity.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.user_item, parent, false);
			// Resizing happens only when a view is first inflated, so recycled views already carry
			// the margins and the 50dp size.
			if (ImageLoader.roundAvatarsEnabled()){
				ImageView ava = (ImageView) view.findViewById(R.id.img_user_photo);
				LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams)ava.getLayoutParams();
				llParams.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
				llParams.height = Helper.getDIP(50);
				llParams.width = Helper.getDIP(50);
				ava.requestLayout();
			}
		}
		Long item = (Long)items.get(position);
		// The tag is the signed id as text, for example "-15" for a group row.
		view.setTag(String.valueOf(item));

		TextView name = (TextView) view.findViewById(R.id.tv_user_name);
		ImageView avatarImageView=(ImageView) view.findViewById(R.id.img_user_photo);
		boolean error=true;
		// An id of 0 matches neither branch and falls through to the empty row.
		if (item>0){
			User user = KApplication.db.fetchUser(item);
			if (user!=null){
                name.setText(user.first_name + " " + user.last_name);
                KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, avatarImageView, true, 90, Helper.getAvaStubId(), true);
				error=false;
			}
		}
		if (item<0){
			Group group=KApplication.db.fetchGroup(-item);
			if (group!=null){
				name.setText(group.name);
				KApplication.getImageLoader().DisplayImage(group.photo_medium, avatarImageView, true, 90, Helper.getAvaStubId(), true);
				error=false;
			}			
		}
		// This also clears the text and image that a recycled view kept from its previous row.
		if (error){
            name.setText("");
            avatarImageView.setImageResource(Helper.getAvaStubId());
        }		
		return view;
	}
}
