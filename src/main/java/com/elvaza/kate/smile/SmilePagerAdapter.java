/*
 * Supplies the pages of a ViewPager that shows smile grids and sticker grids, one SmilePage entry
 * per page in the order held by pages. instantiateItem inflates a grid layout for the page,
 * attaches a SmileAdapter for smile or recent pages or a StickerAdapter for sticker pages, and
 * adds the view to the pager; destroyItem removes it again. The activity and the listener are kept
 * as WeakReferences and handed on to each grid adapter, and getPageTitle turns each page into a
 * tab label.
 */
package com.elvaza.kate.smile;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.SmilesActivity.SmileAdapter;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class SmilePagerAdapter extends PagerAdapter{

	/**
	 * Describes one pager page; which fields carry data depends on type.
	 */
	public static class SmilePage
	{
		enum Type {STICKERS, SMILES, RECENT_SMILES};
		Type type;
		int smile_page; // has sence if type==SMILES
		private String title; // has sence if type==Type.STICKERS 
		int[] sticker_ids; // has sence if type==Type.STICKERS 
		
		/**
		 * Used for STICKERS pages: keeps the sticker ids for the grid and the title shown on the
		 * tab.
		 */
		public SmilePage(Type type, int i, int[] sticker_ids, String title) {
			this.type = type;
			this.sticker_ids = sticker_ids;
			this.title = title;
		}
		/**
		 * Used for SMILES pages: i is an index into SmileHelper.pages and also picks the tab
		 * title.
		 */
		public SmilePage(Type type, int i) {
			this.type = type;
			this.smile_page = i;
		}
		public SmilePage(Type type) {
			this.type = type;
		}
	}
	
	/**
	 * Raw list of SmilePage, cast on each access; the reference passed to the constructor is kept,
	 * so page count and order follow that list.
	 */
	ArrayList pages;
	
    WeakReference listener;
    WeakReference mActivity;

	public SmilePagerAdapter(WeakReference mActivity, WeakReference listener, boolean add_extra_page, ArrayList pages)
	{
		this.mActivity = mActivity;
		this.listener=listener;
		this.pages = pages;
		LeakDetector.getInstance().monitorObject(this);
	}
	
	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
	     return view == object;
	}
	
	@Override
	public Object instantiateItem(View collection, int position) 
	{
		SmilePage smile_page = (SmilePage) pages.get(position);
		int layoutResId;
		if (smile_page.type==SmilePage.Type.STICKERS){
			layoutResId = R.layout.stickers_grid;
		}
		else {
			layoutResId = R.layout.emoticons_grid;
		}
		// Needs the activity behind mActivity to still be referenced, since the layout is inflated
		// through it.
		View view = ((FragmentActivity) mActivity.get()).getLayoutInflater().inflate(layoutResId, null);
        // Both grid layouts must contain a GridView with the id emoticons_grid.
        GridView gridView = (GridView)view.findViewById(R.id.emoticons_grid);
        BaseAdapter adapter;
        if (smile_page.type==SmilePage.Type.RECENT_SMILES || smile_page.type==SmilePage.Type.SMILES){
            // first and count pick a slice of the emoji list; for recent pages both stay 0 and the
            // smiles list is passed instead.
            int first=0, count=0;
            ArrayList smiles = null;
            SmilePage.Type type = smile_page.type;
	        if (type==SmilePage.Type.RECENT_SMILES){
		        smiles = SmileHelper.getRecentPairs(KApplication.current);
	        }
	        else {
		        int smile_page_index = smile_page.smile_page;
		        // first is the sum of all earlier page sizes; if SmileHelper.pages held {40, 30,
		        // 20}, index 2 gives first 70 and count 20.
		        for (int i=0; i<smile_page_index; ++i){
			        first+=SmileHelper.pages[i];
                }
		        count = SmileHelper.pages[smile_page_index];
	        }
            adapter = new SmileAdapter(first, count, listener, smiles, mActivity);
        }
        else{
	        adapter = new StickerAdapter(listener, mActivity, smile_page.sticker_ids);
        }
    	gridView.setAdapter(adapter);
        ((ViewPager) collection).addView(view);
        // The grid is tagged with its page position.
        gridView.setTag(position);

        return view;
	}

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager) container).removeView((View) object);
    }
    
	@Override
	public CharSequence getPageTitle(int position) 
	{
		SmilePage smile_page = (SmilePage) pages.get(position);
		SmilePage.Type type = smile_page.type;
		if (type==SmilePage.Type.RECENT_SMILES) {
			return KApplication.current.getText(R.string.recent);
		}
		if (type==SmilePage.Type.SMILES) {
			int smile_page_index = smile_page.smile_page;
			// Indexes 0 to 4 map to fixed string resources; any other SMILES index falls through
			// to the empty title at the end.
			if (smile_page_index==0) {
				return KApplication.current.getText(R.string.smiles);
			}
			if (smile_page_index==1) {
				return KApplication.current.getText(R.string.nature);
			}
			if (smile_page_index==2) {
				return KApplication.current.getText(R.string.objects);
			}
			if (smile_page_index==3) {
				return KApplication.current.getText(R.string.transport);
			}
			if (smile_page_index==4) {
				return KApplication.current.getText(R.string.symbols);
			}
		} 
		if (type==SmilePage.Type.STICKERS) {
			return smile_page.title;
		}
		return "";
	}

	/**
	 * Every callback has an empty body, so a subclass overrides only the ones it needs.
	 */
	static public abstract class SmileSelectedListener
	{
		public void backspace()
		{}
		public void selected(String smile)
		{}
		public void smileButtonClick()
		{}
		public void editTouch()
		{}
		public void stickerSelected(Integer sticker_id)
		{}
		public void stickersConfigure()
		{}
	}

}
