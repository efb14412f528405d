/*
 * Binds rows of a document cursor into doc_item views that show the title, a formatted size and an
 * optional thumbnail. bindView reads the columns by name and hands them to the static fillView,
 * which together with createView can also fill rows without a cursor. Each row view also keeps the
 * id, url, title, extension and thumb as view tags.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import su.ynd.kate81.R;

public class DocsAdapter extends CursorAdapter {
	
	
	public DocsAdapter(Activity ctx, Cursor c) {
		// The false flag turns off auto-requery, so the cursor is not re-run when its content
		// changes.
		super(ctx, c, false);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		String title = c.getString(c.getColumnIndex("title"));
		Long doc_size = c.getLong(c.getColumnIndex("size"));
		Long doc_id = c.getLong(c.getColumnIndex("doc_id"));
		String url = c.getString (c.getColumnIndex("url"));
		String ext = c.getString (c.getColumnIndex("ext"));
		String thumb = c.getString (c.getColumnIndex("thumb"));
		fillView(v, title, doc_size, doc_id, url, ext, thumb);
	}
	public static void fillView(View v, String title, Long doc_size, long doc_id, String url, String ext, String thumb){
		TextView tv=(TextView)v.findViewById (R.id.title);
		tv.setText(title);
		String size = Helper.getDocumentDisplaySize(doc_size);
		((TextView)v.findViewById (R.id.size)).setText(size);
		// These resource ids serve only as tag keys, and code that holds just the row view reads
		// the values back with the same ids.
		v.setTag (R.id.accounts, doc_id);
		v.setTag (R.id.action_all, url);
		v.setTag (R.id.action_comments, title);
		v.setTag (R.id.action_audio, ext);
		v.setTag (R.id.action_faves, thumb);
		ImageView iv=(ImageView) v.findViewById (R.id.preview);
		// A null or empty thumb hides the preview; the other branch sets VISIBLE again because a
		// recycled view may have been hidden for an earlier row.
		if(TextUtils.isEmpty (thumb))
			iv.setVisibility (View.GONE);
		else{
			iv.setVisibility (View.VISIBLE);
			KApplication.getImageLoader ().DisplayImage(thumb,iv, true, 90, 90, R.drawable.no_photo, false, false, false);
		}
	}
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {

		return createView (context, parent);
	}
	public static View createView(Context context, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		return li.inflate(R.layout.doc_item, parent, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			return super.getView(position, convertView, parent);
		}
		catch(Throwable e){
			Helper.reportError (e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	
}
