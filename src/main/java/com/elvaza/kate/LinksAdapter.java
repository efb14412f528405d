/*
 * Cursor-backed rows for links: newView inflates links_item, and bindView fills the title,
 * description and picture from named cursor columns. Each row keeps the url column in its default
 * tag and link_id under the R.id.tv_link_descriptions key. A null or empty image_src falls back to
 * a shared bitmap from Helper.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import su.ynd.kate81.R;

public class LinksAdapter extends CursorAdapter{
	
	public LinksAdapter(Activity activity, Cursor c) {
		// false turns off auto-requery, so the cursor is not requeried when its content changes.
		super(activity, c,false);		
	}

	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv_link_title = (TextView) view.findViewById(R.id.tv_link_title);
		tv_link_title.setText(cursor.getString(cursor.getColumnIndex("title")));
		TextView tv_link_descriptions = (TextView) view.findViewById(R.id.tv_link_descriptions);
		tv_link_descriptions.setText(cursor.getString(cursor.getColumnIndex("description")));
		// Column indexes are looked up by name on every bind.
		view.setTag(cursor.getString(cursor.getColumnIndex("url")));
		String image_src=cursor.getString(cursor.getColumnIndex("image_src"));
		view.setTag(R.id.tv_link_descriptions, cursor.getString(cursor.getColumnIndex("link_id")));
		ImageView iv_link_pic = (ImageView) view.findViewById(R.id.iv_link_pic);
		if (image_src!=null && image_src.length()>0){
			KApplication.getImageLoader().DisplayImage(image_src,iv_link_pic,true,90,Helper.getAvaStubId(),true);
		}
		else{
			iv_link_pic.setImageBitmap(Helper.getLinksAvatar());
		}		
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.links_item, parent, false);
		return v;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			// Errors in binding are reported and then rethrown wrapped, so they still reach the
			// caller.
			return super.getView(position, convertView, parent);
		}
	       catch (Throwable ex) {
	    	 Helper.reportError(ex);
	    	 throw new RuntimeException(ex);
	     }
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
 
}
