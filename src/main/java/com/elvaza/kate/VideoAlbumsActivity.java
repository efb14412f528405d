/*
 * Lists a user's or group's video albums, fetching them page by page through the session and
 * filtering what is loaded by title as the user types. A refresh clears the list and fetches the
 * first page. Scrolling near the end fetches further pages, and the state field lets only one
 * request run at a time. Every redisplay goes through onFilterAlbums, which puts an
 * uploaded-videos entry first when no filter is set. Owners, and group admins or editors, get a
 * create menu item and a long-press edit/delete menu, and saves come back through onActivityResult
 * to reload.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.AudioAlbum;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.VideoAlbumsHelper;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class VideoAlbumsActivity extends BaseActivity {
	/**
	 * Paging state. It is 1 while a request runs, 0 when more pages may exist, 3 at the end, and 2
	 * after a failed load-more. It stays -1 until the first refresh. Only 0 lets scrolling start a
	 * page.
	 */
	private int state = -1;
	private AudioAlbumsAdapter adapter;
	private ListView lv_audio_list;
	private EditText filterText;
	private ImageButton btn_clear;
	private long owner_id;		
	private final int count=50;	
	/**
	 * Holds every album fetched so far, in load order. Its size is the offset of the next page.
	 */
	private ArrayList loaded_albums=new ArrayList();
	private boolean can_edit=false;//Пользователь является админом или редактором в группе
	boolean select_video = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_album_list);
		setHeaderTitle(R.string.albums);
		
		owner_id=getIntent().getLongExtra("com.elvaza.kate.owner_id",0);
		select_video = getIntent().getBooleanExtra("select_video",false);
		lv_audio_list=(ListView)findViewById(R.id.lv_audio_list);
		lv_audio_list.setOnItemClickListener(listener);
		lv_audio_list.setOnScrollListener(scrollListener);
		filterText=(EditText)findViewById(R.id.filter_box);	
		filterText.addTextChangedListener(filterTextWatcher);
		btn_clear=(ImageButton)findViewById(R.id.clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterText.setText("");					
			}
		});
		
		long current_user=Long.parseLong(KApplication.session.getMid());
		// A negative owner is a group, checked against local admin/editor records using the
		// positive id. A positive owner can only be edited by that same user.
		if(owner_id<0)			
			can_edit=KApplication.db.isAdminOrEditorInGroup(current_user, -owner_id);
		else if(owner_id==current_user)
			can_edit=true;
		if(can_edit){
			setupMenuButton();
			lv_audio_list.setOnItemLongClickListener(longClickListener);
		}
		
		
		// Shows only the uploaded entry until the network result arrives.
		displayInitialData();	
		refresh();
		
	}
	private void refresh(){
		// Clearing first means later pages are appended to an empty list.
		loaded_albums.clear();
		state=1;
		new Thread(){
		    @Override
			public void run() {
				showProgressBar(true);
				KApplication.session.getVideoAlbums(owner_id, null, count, false, callback, VideoAlbumsActivity.this);
			}
		}.start();	
	}
    
	private void displayInitialData(){
        try {
			adapter = new AudioAlbumsAdapter(this);
			lv_audio_list.setAdapter(adapter);
			ArrayList albums=makeCompleteAlbumList(null);
			adapter.displayData(albums);			 			
        } catch (Exception e) {
        	Helper.reportError(e);
        	Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), 1);
        	toast.show();
        	e.printStackTrace();
        }			
    }
    
    Callback callback=new Callback(VideoAlbumsActivity.this){
		@Override
		public void ready(Object data) {			
			// Replaces the list with the first page. More than half of count (over 25 when count
			// is 50) means more may follow. At 25 or fewer, state becomes 3 and infinite scroll
			// stops.
			loaded_albums = (ArrayList)data;
			showProgressBar(false);
	    	runOnUiThread(new Runnable(){
				@Override
				public void run() {
	    			// filterText is nulled in onDestroy, so results arriving after destruction are
	    			// dropped here.
	    			if(filterText==null) return;
					onFilterAlbums(filterText.getText().toString());
		            if(loaded_albums.size() > count/2)
		            	state=0;
		            else
		            	state=3;//There's no more
				}
	    	});
        }
        @Override
	    public void error(Throwable e){
        	super.error(e);
        	showProgressBar(false);
        }
    };
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			long album_id = ((AudioAlbum)v.getTag()).album_id;
			Helper.openVideoAlbum(album_id, owner_id, select_video, VideoAlbumsActivity.this);
		}
		
	};
	
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			AudioAlbum album=(AudioAlbum)v.getTag();
			if(album==null)
				return false;
			final long album_id=album.album_id;
			// Entries with these ids get no edit or delete menu. Returning false leaves the press
			// unconsumed.
			if (album_id==-1 || album_id==-2)
				return false;
			final String album_title=album.title;
			final ArrayList menuItems = new ArrayList();
			menuItems.add(new MenuItemDetails(R.string.label_edit, 0));
			menuItems.add(new MenuItemDetails(R.string.delete, 1));
			Dialog dialog = new AlertDialog.Builder(VideoAlbumsActivity.this)
			.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Maps the chosen position back to its code, so the menu order can change
			    	// without touching the switch.
			    	int code = ((MenuItemDetails)menuItems.get(item)).code;
			    	switch (code) {
					case 0:
						showVideoAlbumActivity(album_id, album_title);
						break;
					case 1:
						deleteVideoAlbum(album_id);
						break;
					}
			    }
			}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			return true;
		}		
	};
	
	private Callback delete_callback=new Callback(VideoAlbumsActivity.this){
		@Override
		public void ready(Object data) {			
			Integer retVal = (Integer)data;
			// Only a return value of 1 reloads the list from the first page.
			if(retVal!=null && retVal==1)
				refresh();
        }
    };
	
	private void deleteVideoAlbum(final long album_id){
		new Thread(){
			@Override
			public void run() {				
				showProgressBar(true);			
				Long group_id = null;
				if(owner_id<0)
					group_id=-owner_id;
				KApplication.session.deleteVideoAlbum(owner_id, album_id, delete_callback, VideoAlbumsActivity.this);
				showProgressBar(false);				
			}
		}.start();
	}
	
	//infinite scroll
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, final int totalItemCount) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			checkIfLoadMoreRequired(lastInScreen, totalItemCount);
		}

	};

	private void checkIfLoadMoreRequired(int lastInScreen, final int totalItemCount){
	        // Fires when the last visible row is within two of the end. For example, rows 0–47
	        // visible with 50 items gives 48 >= 48.
	        boolean isLoadMore = lastInScreen >= totalItemCount - 2;
	    	if (isLoadMore && (this.state == 0)) {
	    		loadMore();
	    	}
	}
	
	private void loadMore(){
    	// Set before the thread starts, so further scroll events see a load running and issue no
    	// duplicate request.
    	state=1;
    	showProgressBar(true);
        new Thread(){
            @Override
			public void run() {
		    	int offset=loaded_albums.size();
		    	KApplication.session.getVideoAlbums(owner_id, offset, count, false, loadmore_callback, VideoAlbumsActivity.this);
            }
        }.start();    	
	}
	
    private Callback loadmore_callback=new Callback(VideoAlbumsActivity.this){
		@Override
		public void ready(Object data) {
			final ArrayList albums=(ArrayList)data;
			// A page shorter than count ends paging. For example, pages of 50 and then 12 leave 62
			// loaded and state 3.
			loaded_albums.addAll(albums);
	    	showProgressBar(false);
	    	runOnUiThread(new Runnable(){
				@Override
				public void run() {
	    			if(filterText==null) return;
					onFilterAlbums(filterText.getText().toString());
		            if(albums.size()==0 || albums.size() < count )
		            	state=3;//Больше нет
		            else
		            	state=0;
				}
	    	});
        }
        @Override
	    public void error(Throwable e){
        	super.error(e);
            showProgressBar(false);
            // State 2 blocks further automatic loads until a refresh.
            state=2;
        }
    };
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return fillMenuItems(menu);
	}
    @Override
    protected boolean fillMenuItems(Menu menu){
		if(can_edit)
			menu.add(0,1,500,R.string.label_create_album);			
    	return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		switch (item.getItemId()) {
		case 1:
			showVideoAlbumActivity(null, null);
			return true;			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
	private void showVideoAlbumActivity(Long album_id, String album_title){
		Intent intent = new Intent(this, VideoAlbumActivity.class);
		// Without an album id the child screen opens in create mode. The owner id is only
		// forwarded for groups.
		if(album_id!=null){
			intent.putExtra("com.elvaza.kate.album_id", album_id);
			intent.putExtra("com.elvaza.kate.album_title", album_title);
			intent.putExtra("com.elvaza.kate.is_edit", true);
		}
		if(owner_id<0)
			intent.putExtra("com.elvaza.kate.owner_id", owner_id);

		startActivityForResult(intent, 10);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 10:
			// Request 10 is the create/edit screen, and a successful save reloads from the first
			// page.
			if (resultCode == RESULT_OK) {
				refresh();
			}
			break;
		case 11:
			// For request 11, a successful result and its intent are passed on to this activity's
			// caller before closing.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			onFilterAlbums(s.toString().toLowerCase());

			//btn_clear visibility
			if(btn_clear!=null)
				btn_clear.setVisibility((s.length() > 0)? View.VISIBLE  : View.GONE);
		}

	
	};
	
	private void onFilterAlbums(String filter) {
		if(adapter == null) return;
		if(loaded_albums == null) return;
		if(filter == null) return;
		// An empty filter shows every loaded album after the uploaded entry. Otherwise titles are
		// matched by case-insensitive substring, and the uploaded entry is left out.
		if(filter.length() == 0){
			adapter.displayData(makeCompleteAlbumList(loaded_albums));
		} else {
			String lower_filter = filter.toLowerCase();
			ArrayList filtered_albums = new ArrayList();
			for(int i=0;i<loaded_albums.size();i++) {
				AudioAlbum album = (AudioAlbum)loaded_albums.get(i);
				if (album.title.toLowerCase().contains(lower_filter)) {
					filtered_albums.add(album);
				} 
			}
			adapter.displayData(filtered_albums);
		}
	}	
	private ArrayList makeCompleteAlbumList(ArrayList albums){
		ArrayList ret = new ArrayList();
		ret.add(VideoAlbumsHelper.getUploadedAlbum(this));
		if(albums!=null)
			ret.addAll(albums);
		return ret;
	}
    
	public void onDestroy() {
		// With these nulled, late callbacks and filter calls return early through their null
		// checks.
		lv_audio_list = null;
		filterText = null;
		btn_clear = null;
		adapter = null;
		super.onDestroy();
	}
	
}
