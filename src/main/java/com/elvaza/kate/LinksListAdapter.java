/*
 * Adapter over an in-memory list of Link objects, which displayData replaces as a whole before
 * notifying the list. Each row shows the title, description and image of its Link and carries the
 * Link itself as its view tag.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Link;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class LinksListAdapter extends BaseAdapter{

	private Activity activity;
	private ArrayList items;

	public LinksListAdapter(Activity context) {		 
		activity=context;			
		items = new ArrayList();
	}	
	public void displayData(ArrayList links) {
		// Null clears the current list in place; otherwise a copy replaces it, so later changes to
		// the caller's list do not show.
		if (links==null) items.clear();
		else
			items=new ArrayList(links);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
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

		View view = null;
		try{
			view=convertView;
			if (view == null) {
				// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
				LayoutInflater vi = (LayoutInflater) activity.getSystemService("layout_inflater");
			    view = vi.inflate(R.layout.links_item, parent, false);		    
			}
			
			// Items are cast to Link, so the list passed to displayData must hold only Link
			// objects.
			Link link=(Link) items.get(position);													
			
			TextView tv_link_title = (TextView) view.findViewById(R.id.tv_link_title);
			tv_link_title.setText(link.title);
			TextView tv_link_descriptions = (TextView) view.findViewById(R.id.tv_link_descriptions);
			tv_link_descriptions.setText(link.description);
			ImageView iv_link_pic = (ImageView) view.findViewById(R.id.iv_link_pic);
			KApplication.getImageLoader().DisplayImage(link.image_src,iv_link_pic,true,90,R.drawable.no_photo,false);
			view.setTag(link);
			
		}catch (Exception ex) {
			ex.printStackTrace();
			Helper.reportError(ex,null);
		}
		
		return view;
	}
	
	
	
}
