/*
 * Feeds the birthday list from rows stored as Object arrays: index 0 holds the row type (0 header,
 * 1 friend), index 1 the User for friend rows, and index 2 the text shown as title or birthday.
 * Every row view holds both a header part and a friend part, and getView shows one and hides the
 * other. The view tag carries the uid string for friends and null for headers, which the
 * activity's click listeners rely on.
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

import com.elvaza.kate.api.User;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class BirthdaysListAdapter extends BaseAdapter {

	private ArrayList<Object[]> items;
	private Activity activity;
	
	public BirthdaysListAdapter(ArrayList<Object[]> _items, Activity _activity){
		items = _items;
		activity = _activity;
	}
	
	/**
	 * Replaces the list reference and redraws; notifyDataSetChanged belongs on the UI thread.
	 */
	public void displayNewData(ArrayList<Object[]> _items) {
		items = _items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Position equal to size returns null; getCount keeps the list from asking for it.
		if (position==items.size())
			return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position==items.size())
			return -1;
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.birthday_item, parent, false);
		}

		// The Integer unboxes when compared with the int literals below.
		Integer item_type = (Integer)items.get(position)[0];
		String text = (String)items.get(position)[2];
		View ll_user_place = v.findViewById(R.id.ll_user_place);
		ll_user_place.setVisibility(item_type==1 ? View.VISIBLE : View.GONE);
		View ll_title_place = v.findViewById(R.id.ll_title_place);
		ll_title_place.setVisibility(item_type==0 ? View.VISIBLE : View.GONE);

		if (item_type==0){
			//Заголовок
			((TextView)v.findViewById(R.id.tv_title)).setText(text);
			// Views are reused, so a header made from an old friend view must drop its uid tag.
			v.setTag(null);
			return v;
		}
		
		if (item_type==1){
			//Друг
			User user = (User) items.get(position)[1];
			TextView tv_user_name = (TextView)v.findViewById(R.id.tv_user_name);
			TextView tv_user_birthday = (TextView)v.findViewById(R.id.tv_user_birthday);
			((TextView)tv_user_birthday).setText(text);
			
			ImageView img_user_photo = (ImageView) v.findViewById(R.id.img_user_photo);
			tv_user_name.setText(user.first_name + " " + user.last_name);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, (ImageView)img_user_photo, true, 90, Helper.getAvaStubId(), true);
			// The uid tag lets click handlers open the profile without looking up the row data.
			v.setTag(String.valueOf(user.uid));
			return v;
		}
		
		// Any other type returns the view with both parts hidden.
		return v;
	}
}
