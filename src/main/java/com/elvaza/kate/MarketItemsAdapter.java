/*
 * Binds a list of market items to rows of a list view. displayNewData swaps in the whole list and
 * triggers a redraw, and getView fills each row with the item's title, its price text and a
 * picture. The hosting activity is held only through a weak reference, and it is used only to get
 * a layout inflater.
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

import com.elvaza.kate.api.MarketItem;
import com.elvaza.kate.api.Photo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class MarketItemsAdapter extends BaseAdapter{
    
    /**
     * Entries are cast to MarketItem in getView. The list starts empty, so getCount is 0 until
     * displayNewData runs.
     */
    ArrayList albums=new ArrayList(); 
	WeakReference activity;
	
	
	public MarketItemsAdapter(Activity activity){
	    super();
	    this.activity=new WeakReference(activity);
	}
	
	public void displayNewData(ArrayList albums){
	    this.albums=albums;
	    notifyDataSetChanged();
	}
    	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if (convertView == null){        	
	        convertView = LayoutInflater.from((Context)activity.get()).inflate(R.layout.market_list_item, parent, false);
	    }
	    try{
	        MarketItem item = (MarketItem)albums.get(position);
	        ImageView photo_view = (ImageView)convertView.findViewById(R.id.img_album_photo);
	        LinearLayout texts_content = (LinearLayout)convertView.findViewById(R.id.ll_texts_content);
	        
	        TextView tv_album_name=(TextView)convertView.findViewById(R.id.tv_album_name);
	        tv_album_name.setText(item.title);
            TextView tv_price=(TextView)convertView.findViewById(R.id.price);
            tv_price.setText(item.price_text);
	        
	        // The first attached photo's large source wins over the thumbnail; with no photos,
	        // thumb_photo is used as is.
	        String overview= item.thumb_photo;
	        String photo=overview;
	        ArrayList photos=item.photos;
	        if(photos!=null && photos.size()>0){
	            Photo ph = (Photo)item.photos.get(0);
	            photo=ph.src_big;
	        }
	        KApplication.getImageLoader().DisplayImage(photo, photo_view,true, 200,  AttachmentsHelper.getResIdForNoPhoto4(), false);
	        
	        texts_content.setVisibility(View.VISIBLE);
	        	        
	        // The tag carries the item id so code holding the row can read it back.
	        convertView.setTag(item.id);
	    }catch(Throwable ex){
	        // Any binding error is logged and reported, and the partly filled row is still
	        // returned.
	        ex.printStackTrace();
	        Helper.reportError(ex); 
	        
	    }
	    return convertView;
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
		// The position doubles as the id; the real item id lives in the row tag.
		return position;
	}
	

}
