/*
 * Turns a list of ids into rows by looking them up in the local database: positive ids are users
 * and negative ids are groups, fetched by their absolute value. Each bound row carries its id as a
 * string in its default tag, which LikesActivity reads on click, and the display name under the
 * R.id.name key. Rows whose id is zero, null or not found show an empty name and the stub avatar,
 * with both tags cleared.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class LikesAdapter extends BaseAdapter{

	private ArrayList<Long> items;
	private Activity activity;
	public LikesAdapter(ArrayList<Long> items, Activity activity){
		// Copies the given list, so later changes to the caller's list do not reach the adapter;
		// null gives an empty adapter.
		this.items = new ArrayList<Long>();
		if (items!=null)
		for (Long item:items){
			this.items.add(item);
		}
		this.activity=activity;		
	}
	public void addItems(ArrayList<Long> items){
		// Must run on the UI thread, since it notifies the attached list.
		this.items.addAll(items);
		notifyDataSetChanged();
	}	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		// Index equal to size returns null; any other out-of-range index still throws from
		// ArrayList.get.
		if (i==items.size())
			return null;
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		if (i==items.size())
			return -1;
		return i;
	}
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		// Avatar resizing applies only when a view is inflated; recycled views keep the layout
		// params they were given then.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = vi.inflate(R.layout.user_item, parent, false);
		    if (ImageLoader.roundAvatarsEnabled()){
		    	ImageView user_photo = (ImageView) view.findViewById(R.id.img_user_photo);
		    	android.widget.LinearLayout.LayoutParams layp=(android.widget.LinearLayout.LayoutParams) user_photo.getLayoutParams();		    	
	    		layp.setMargins(Helper.getDIP(16),Helper.getDIP(5),Helper.getDIP(15),Helper.getDIP(5));
	    		layp.height=Helper.getDIP(50);
	    		layp.width=Helper.getDIP(50);
	    		user_photo.requestLayout();
		    }
		}
		TextView tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
		ImageView img_user_photo = (ImageView) view.findViewById(R.id.img_user_photo);
		
		String name = null;
		String user_photo_url = null;
		String user_id = null;
		
		Long user_id_l = items.get(position); 
		
		// Zero or null ids match neither branch and fall through to the empty row.
		if (user_id_l != null && user_id_l > 0) {
			User user = KApplication.db.fetchUser(user_id_l);
			if (user!=null){
				name = user.first_name+" "+user.last_name;
				user_photo_url = user.photo_medium_rec;
				user_id = String.valueOf(user.uid);
			} 				
		}
		else if(user_id_l != null && user_id_l < 0) {
			Group group = KApplication.db.fetchGroup(user_id_l * -1);
			if(group != null) {
				name = group.name;
				user_photo_url = group.photo_medium;
				// The gid is negated back so the tag keeps the list's sign rule: id -42 looks up
				// group 42 and tags "-42".
				user_id = String.valueOf(group.gid * -1);
			}
		}
		
		if (Helper.isNotEmpty(name)){
			tv_user_name.setText(name);
			KApplication.getImageLoader().DisplayImage(user_photo_url, img_user_photo, true, 90, Helper.getAvaStubId(),true);			
			view.setTag(user_id);
			view.setTag(R.id.name, name);
		}
		else{
			tv_user_name.setText("");
			view.setTag(R.id.name, null);
			img_user_photo.setImageResource(Helper.getAvaStubId());
			view.setTag(null);
		}
		
		return view;
	}	
	
}
