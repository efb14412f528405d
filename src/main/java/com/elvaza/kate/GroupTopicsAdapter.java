/*
 * Binds rows of a topic cursor to group_topic_item views, showing the title with optional pin and
 * lock icons, the comment count, and the last poster's name with the update date. It also stores
 * the topic id, creator and flag values as view tags, which GroupTopicsActivity's long-press
 * listener reads back. The cursor needs columns title, is_closed, is_fixed, _id, created_by,
 * updated, comments and updated_by.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvaza.kate.api.User;
import com.elvaza.utils.TimeFix;

import java.util.Date;

import su.ynd.kate81.R;

public class GroupTopicsAdapter extends CursorAdapter {
    Activity activity;
	public GroupTopicsAdapter(Activity context, Cursor c) {
		// Auto-requery is off, so rows change only when GroupTopicsActivity requeries or swaps the
		// cursor.
		super(context, c,false);
        this.activity=context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv_title=(TextView)view.findViewById(R.id.title);
		String title=cursor.getString(cursor.getColumnIndex("title"));
		int closed = cursor.getInt(cursor.getColumnIndex("is_closed"));
		boolean topic_closed = closed==1;
		int fixed = cursor.getInt(cursor.getColumnIndex("is_fixed"));
		boolean topic_fixed = fixed==1;
		// Spaces are appended as slots for the icons, and each slot is covered by an ImageSpan.
		// For title "Foo" with both flags, title2 is "Foo   " with end 6, so the pin covers index
		// 4 and the lock covers index 5. With one flag, title2 is "Foo  " and the single icon
		// covers index 4. Index 3 stays a visible space in both cases.
		if (topic_closed || topic_fixed){
		    String title2= title+"  ";
            if (topic_closed && topic_fixed) title2+=" ";
		    int end= title2.length();
            SpannableStringBuilder builder = new SpannableStringBuilder(title2);
		    if (topic_fixed){
                // the pin goes before the lock when both icons are shown
                int pin_end = topic_closed ? end-1 : end;
                Bitmap b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_pin_grey);
                ImageSpan is = new ImageSpan(activity, b,ImageSpan.ALIGN_BASELINE);
                builder.setSpan(is,pin_end-1, pin_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (topic_closed){
                Bitmap b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_lock_grey);
                ImageSpan is = new ImageSpan(activity, b,ImageSpan.ALIGN_BASELINE);
                builder.setSpan(is,end-1, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
		    tv_title.setText(builder, TextView.BufferType.SPANNABLE);
		} else {
		    tv_title.setText(title);
		}
		long id=cursor.getLong(cursor.getColumnIndex("_id"));
		view.setTag(id);
		long create_topic_id=cursor.getLong(cursor.getColumnIndex("created_by"));
		view.setTag(R.id.create_topic, create_topic_id);
        // Flags are stored as Integer because the long-press listener casts these tags to Integer
        // and compares them with 1.
        view.setTag(R.id.close, Integer.valueOf(closed));
        view.setTag(R.id.topic, Integer.valueOf(fixed));

		Long date=cursor.getLong(cursor.getColumnIndex("updated"));
		// updated is treated as seconds: it passes through TimeFix.fix and is multiplied by 1000
		// to get milliseconds for Date.
		Date d = new Date(TimeFix.fix(date)*1000);
		String s_date = Helper.sdf.format(d);
	
		TextView tv_comments_count=(TextView)view.findViewById(R.id.tv_comments_count);
		View comments_view=view.findViewById(R.id.comments_view);
		Long comments_count=cursor.getLong(cursor.getColumnIndex("comments"));
		if (comments_count>0){
			comments_view.setVisibility(View.VISIBLE);
			tv_comments_count.setText(String.valueOf(comments_count));
		} else 
			comments_view.setVisibility(View.GONE);
	
		Long user_id=cursor.getLong(cursor.getColumnIndex("updated_by"));
        // The user is read from the local database on each bind. If the user is not stored yet,
        // only the date is shown.
        User user = KApplication.db.fetchUser(user_id);
		TextView tv_last_user=(TextView)view.findViewById(R.id.tv_last_user);
		if (user!=null){
			tv_last_user.setText(context.getText(R.string.label_last_by)+ " " + user.first_name+" "+user.last_name+", "+s_date);
		}else {
			tv_last_user.setText(s_date);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.group_topic_item, parent, false);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any failure while building a row is reported and then rethrown wrapped in a
		// RuntimeException.
		try {
			return super.getView(position, convertView, parent);
		} catch (Throwable ex) {
			Helper.reportError(ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
}
