/*
 * Shows the users and groups tied to one item, either the people who liked or shared it or the
 * viewers of a story, and pages in more likers as the list is scrolled. refreshInThread starts a
 * background request, and its callback builds a fresh LikesAdapter on the UI thread; the scroll
 * listener calls loadMore, whose callback appends to that same adapter. The state field gates
 * paging: only state 0 lets a scroll start a page, and every callback resets it to 0, 2 or 3.
 * offset counts the ids received so far and is the start of the next page. Negative ids stand for
 * groups.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.kate.session.Callback;

import java.util.ArrayList;
import java.util.List;

import su.ynd.kate81.R;

public class LikesActivity extends BaseActivity{
 
	private ListView lv_user_list;
	private LikesAdapter adapter;
	private Long item_id;
	private long story_id;
	private Long owner_id;
	private String item_type;
	private String filter="";
	private int state=-1;//0=normal, 1=requesting, 2=error, 3=no more items
	/**
	 * Start index for the next paged request, advanced by each callback by the number of ids it
	 * received.
	 */
	private int offset=0;	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.likes_list);
        setupRefreshButton();
        
        lv_user_list = (ListView) findViewById(R.id.lv_user_list);
        lv_user_list.setOnItemClickListener(onItemClickListener);
        lv_user_list.setOnScrollListener(scrollListener);
        // Absent extras default to 0; item_id and owner_id are boxed from these longs.
        item_id = getIntent().getLongExtra("com.elvaza.kate.item_id",0);
        story_id = getIntent().getLongExtra("story_id",0);
        owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
        item_type = getIntent().getStringExtra("com.elvaza.kate.item_type");
        boolean is_copies = getIntent().getBooleanExtra("com.elvaza.kate.is_copies", false);
		// The "copies" filter is sent with both the first request and every paged request.
		if (is_copies){
			filter="copies";
		}
        // A nonzero story_id switches the whole screen to viewers mode, which changes the title,
        // the request and the callback, and never pages.
        if (story_id!=0)
        {
			setHeaderTitle(R.string.label_views);        	
        }
        else{
			setHeaderTitle(is_copies?R.string.who_share_this:R.string.who_likes);        	
        }
        refreshInThread();
    }
	private void refreshInThread(){
		showProgressBar(true);
		// State is set to 1 before the thread starts, so scroll events during the request cannot
		// start loadMore.
		state=1;
		// The request runs off the UI thread; the callbacks post their list changes back with
		// runOnUiThread.
		new Thread(){
			public void run(){
				if (story_id!=0)
					KApplication.session.storiesGetViewers(story_id, owner_id,callbackViewers,LikesActivity.this);
				else
					KApplication.session.getLikeUsersWithExecute(item_type, owner_id,item_id,filter,callback,LikesActivity.this); 
			}
		}.start();
	}
	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}	
	private void loadMore(){
		new Thread(){
			public void run(){
				// Pages are 100 ids, which matches the size threshold the callbacks use to decide
				// whether more remain.
				KApplication.session.getLikeUsers(item_type, owner_id,item_id,filter,offset, 100,callback_more,LikesActivity.this); 
			}}.start();
	}
	private Callback callback =new Callback(this){
		@Override
		public void ready(Object result) {
			// The result is two lists: index 1 is the full page and index 0 holds the ids to move
			// to the front.
			ArrayList<ArrayList<Long>> arr=(ArrayList<ArrayList<Long>>) result;
			ArrayList<Long> item_list=arr.get(1);
			ArrayList<Long> only_friends=arr.get(0);			
			// offset is taken before the merge, so it counts the ids as returned. Example: [5,7,9]
			// with [9] gives offset 3 and a list of [9,5,7].
			offset=item_list.size();
			item_list.removeAll(only_friends);
			item_list.addAll(0, only_friends);			
			KApplication.getMissingUsers(item_list);
			
			// Groups come as negative ids and are looked up by their absolute value, so -42 adds
			// 42.
			ArrayList<Long> neg_group_ids = new ArrayList<Long>();
			for (Long id : item_list) {
				if (id != null && id < 0) {
					neg_group_ids.add(id * -1);
				}
			}
			
			if(neg_group_ids.size() > 0)
				KApplication.getMissingGroups(neg_group_ids);
			
			showProgressBar(false);
			// The adapter and ListView may only be touched on the UI thread.
			runOnUiThread(new Runnable() {				
				public void run() {
					adapter=new LikesAdapter(item_list,LikesActivity.this);
					lv_user_list.setAdapter(adapter);				
				}
			});
			// A list shorter than 100, counted after the merge, ends paging with state 3.
			if (item_list.size()<100)
				//no more items
				state=3;
			else
				state=0;
		}
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			// State 2 stops scroll paging, since onScroll acts only on state 0; only the refresh
			// button or menu item restarts loading.
			state=2;			
		}		
	};
	private Callback callbackViewers =new Callback(this){
		@Override
		public void ready(Object result) {
			ArrayList<Long> item_list=(ArrayList<Long>) result; 						
			KApplication.getMissingUsers(item_list);
			
			showProgressBar(false);
			runOnUiThread(new Runnable() {				
				public void run() {
					adapter=new LikesAdapter(item_list,LikesActivity.this);
					lv_user_list.setAdapter(adapter);				
				}
			});
			// The viewers list comes in one request, so state 3 keeps the scroll listener from
			// paging.
			state=3;
		}
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			state=2;			
		}		
	};

	private Callback callback_more =new Callback(this){
		@Override
		public void ready(Object result) {
			ArrayList<Long> item_list=(ArrayList<Long>) result;
			KApplication.getMissingUsers(item_list);
			
			ArrayList<Long> neg_group_ids = new ArrayList<Long>();
			for (Long id : item_list) {
				if (id != null && id < 0) {
					neg_group_ids.add(id * -1);
				}
			}
			
			if(neg_group_ids.size() > 0)
				KApplication.getMissingGroups(neg_group_ids);
			
			showProgressBar(false);
			runOnUiThread(new Runnable() {				
				public void run() {
					// Appends to the adapter built by the first callback and notifies the list.
					adapter.addItems(item_list);					
				}
			});
			// Example: a first page of 100 and a second of 100 leave offset at 200.
			offset+=item_list.size();
			if (item_list.size()<100)
				//no more items
				state=3;
			else
				state=0;			
		}
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			state=2;			
		}
	};
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// An empty list never triggers paging.
			if (totalItemCount==0) return;
			// True when the last visible row is within two of the end. Example: 90 + 8 >= 100 - 2.
			boolean loadMore =
	        firstVisibleItem + visibleItemCount >= totalItemCount-2;
	        
	        if(loadMore && state==0) {
	        	// Setting state 1 right away on the UI thread keeps the repeated onScroll calls
	        	// from starting a second load.
	        	state=1;
	        	showProgressBar(true);
	        	loadMore();	        	
	        }
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener =new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tag is the id string set by LikesAdapter, or null when the row's user or group
			// was not found, so such a click does nothing.
			String user_id_str = (String)view.getTag();
			if (Helper.isNotEmpty(user_id_str)){
				long user_id = Long.parseLong(user_id_str);
				// Negative ids open the group with the sign dropped; positive ids open a profile.
				if(user_id < 0) {
					Helper.showGroup(user_id * -1, LikesActivity.this);
				} else {
					Helper.ShowProfile(user_id,LikesActivity.this);
				}
			}
		}
	};
	@Override
	protected void onDestroy() {
		lv_user_list.setAdapter(null);
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected boolean fillMenuItems(Menu menu) {
		// Item id 23 is matched in onOptionsItemSelected to trigger a refresh.
		menu.add(0, 23, 500, R.string.refresh);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == 23) {
			refreshInThread();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
 
}
