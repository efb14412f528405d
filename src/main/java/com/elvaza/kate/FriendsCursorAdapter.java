/*
 * Binds each row of a friends cursor to the user_item layout, filling the name, photo and online
 * bullet from the _id, first_name, last_name, photo_medium_rec and online columns. The checked map
 * belongs to whoever creates the adapter, and bindView reads it each time it runs. A change to
 * checked therefore shows only after the owner calls notifyDataSetChanged, which runs bindView
 * again.
 */
package com.elvaza.kate;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import su.ynd.kate81.R;

/**
 * Friends from DataHelper.fetchFriends for picking chat members. Rows whose id string is a key of
 * checked are highlighted; the row tag is that id string.
 */
public class FriendsCursorAdapter extends CursorAdapter {
	/**
	 * The same map object the caller passed in; this class only reads its keys.
	 */
	private final HashMap checked;

	public FriendsCursorAdapter(Context context, Cursor cursor, HashMap checked) {
		// false turns off automatic requery, so the cursor is only ever replaced through
		// changeCursor.
		super(context, cursor, false);
		this.checked = checked;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.user_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The id becomes a string so it matches the string keys stored in checked. A Long key
		// would never equal a String key.
		String user_id = Long.toString(cursor.getLong(cursor.getColumnIndex("_id")));
		view.setTag(user_id);
		((TextView) view.findViewById(R.id.tv_user_name)).setText(cursor.getString(cursor.getColumnIndex("first_name")) + " " + cursor.getString(cursor.getColumnIndex("last_name")));
		KApplication.getImageLoader().DisplayImage(cursor.getString(cursor.getColumnIndex("photo_medium_rec")), (ImageView) view.findViewById(R.id.img_user_photo), true, 90, Helper.getAvaStubId(), true);
		// Only a value of exactly 1 shows the bullet; 0 or any other value hides it.
		view.findViewById(R.id.bullet).setVisibility(cursor.getLong(cursor.getColumnIndex("online")) == 1 ? View.VISIBLE : View.GONE);
		// Selection is shown only by the row background, which is chosen from whether the id is in
		// checked.
		view.setBackgroundResource(MessageAdapterCore.getBgByTheme(checked.containsKey(user_id)));
	}
}
