/*
 * Adapts a list of AlbumsFragment.AlbumData into album rows; displayNewData swaps in a whole new
 * list and asks the view to redraw. The activity is held weakly and getView reaches it through
 * activity.get() to inflate the album_item layout. Simple albums show only their title and size is
 * hidden with a placeholder image; others also show size, a cover loaded through the image loader,
 * and the text block. Each row's tag is the album id, which click handlers can read.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class AlbumListAdapter extends BaseAdapter {

	ArrayList albums = new ArrayList();
	/**
	 * Held weakly so the adapter does not by itself keep the activity from being collected.
	 */
	WeakReference activity;

	public AlbumListAdapter(Activity activity) {
		super();
		this.activity = new WeakReference(activity);
	}

	public void displayNewData(ArrayList albums) {
		// The caller's list is kept, not copied, and must not be null, since getCount calls size
		// on it.
		this.albums = albums;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);		
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) { 
		 
		if (view == null){
			view = LayoutInflater.from((Context)activity.get()).inflate(R.layout.album_item, parent,false);
		}		

		try {
			AlbumsFragment.AlbumData album = (AlbumsFragment.AlbumData) albums.get(position);
			
			ImageView img_album_photo = view.findViewById(R.id.img_album_photo);
			LinearLayout ll_texts_content = view.findViewById(R.id.ll_texts_content);
			TextView tv_album_name = view.findViewById(R.id.tv_album_name);
			final TextView tv_album_size = view.findViewById(R.id.tv_album_size);
			if (album.is_simple) {
				tv_album_name.setText(album.title);
				tv_album_size.setVisibility(View.GONE);
				img_album_photo.setImageResource(R.drawable.no_photo);
			} else {
				tv_album_name.setText(album.title);
				tv_album_size.setVisibility(View.VISIBLE);
				tv_album_size.setText(album.size);			
				img_album_photo.setVisibility(View.VISIBLE);
				KApplication.getImageLoader().DisplayImage(album.photo, img_album_photo, true, 130, R.drawable.no_photo, false);
				ll_texts_content.setVisibility(View.VISIBLE);
			}
			
			view.setTag(album.id);
		} catch (Throwable e) {								
			e.printStackTrace();
			Helper.reportError(e);
		}			
		
		return view;
	}
}
