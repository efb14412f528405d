/*
 * Searches one wall's posts and lists the results with paging and per-post actions. A search runs
 * on a background thread and replaces the list, and scrolling near the end fetches the next page
 * at an offset equal to the number of posts already held. The `state` field gates paging, and
 * `query_generation` makes page results from an older query get dropped. Results come back through
 * `Callback` objects that change `wall_messages` and then redraw the adapter on the UI thread. The
 * post and comment menus send like, delete, pin, share and ban actions to the session and then
 * patch `wall_messages` in place.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.KException;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.RepostHelper;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class SearchWallActivity extends BaseActivity{
	/**
	 * Paging state: -1 before any search, 1 while a request is running, 0 when another page may be
	 * fetched, 3 when the last page was short or null, and 2 after a page request failed; the
	 * scroll listener pages only in state 0.
	 */
	private int state=-1;
	/**
	 * Bumped by every new search, so page callbacks created under an older query can tell they are
	 * stale.
	 */
	private volatile int query_generation = 0;
	private ListView lv_search_list;
	private EditText tb_search;
	private ImageButton btn_search;
	private boolean is_me =false;
	private long owner_id;
	private String domain;
	/**
	 * Page size sent with every request; `fillItems` also compares each page against half of it to
	 * decide whether more pages exist.
	 */
	private int count=20;
	private int offset=0;
	private String query;
	/**
	 * When set, 1 is passed as the filter argument of `searchWall`, otherwise null; the checkable
	 * menu item toggles it.
	 */
	private boolean owners_only = false;
	/**
	 * Id of the wall's pinned post, taken from the intent and updated after a successful pin or
	 * unpin; it picks Pin or Unpin in the post menu.
	 */
	private long pinned_post_id;
	/**
	 * Holds `WallMessage` items; the first page replaces the whole list, later pages are appended,
	 * and deletes and like changes edit it in place.
	 */
	private ArrayList wall_messages=new ArrayList();
	private SearchWallAdapter adapter;
	private boolean card_style_news;
	private boolean old_style_news;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_wall_activity);
		setHeaderTitle(R.string.label_search_wall);
		setupMenuButton();
		setupRefreshButton();
		setButtonsBg();
		// With no owner id and no domain in the intent, the signed-in user's own wall is searched;
		// if only a domain is given, `owner_id` stays 0 and the domain identifies the wall.
		owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
		domain = getIntent().getStringExtra("com.elvaza.kate.domain");
		pinned_post_id = getIntent().getLongExtra("pinned_post_id", 0);
		// Throws if the session id is not numeric, so the session must be set before this activity
		// opens.
		long my_id = Long.parseLong(KApplication.session.getMid());
		account_id=my_id;
		if (owner_id==0 && domain==null)
			owner_id=my_id;
		is_me= owner_id==my_id;
		lv_search_list=(ListView)findViewById(R.id.lv_search_list);
        lv_search_list.setOnItemClickListener(onItemClickListener);
        lv_search_list.setOnItemLongClickListener(onItemLongClickListener);
        lv_search_list.setOnScrollListener(scrollListener);
        tb_search=(EditText)findViewById(R.id.tb_search);
        tb_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any of these editor actions starts a search, so the keyboard's action key works
				// whatever IME option the field ends up with.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_SEND ||
						actionId == EditorInfo.IME_ACTION_NEXT ||
						actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
						actionId == EditorInfo.IME_ACTION_GO ) {
					onSearch();
					return true;
				}
				return false;
			}
		});
        btn_search=(ImageButton)findViewById(R.id.btn_search);
        btn_search.setOnClickListener(search_OnClickListener);
        
        this.old_style_news=NewsCursorAdapter.getOldStyleFlag(this);
        this.card_style_news = NewsCursorAdapter.getCardStyleFlag(this);
        
		// Card style without old style drops list dividers and picks a background per theme; an
		// unmatched theme falls to the default case.
		if(!old_style_news && card_style_news){
			lv_search_list.setDividerHeight(0);
			View root_layout = findViewById(R.id.root_layout);
			
			switch(BaseActivity.Theme){
			default:
				root_layout.setBackgroundResource(R.color.solid_card_bg_holo);
				break;
			case R.style.KateDark:
				root_layout.setBackgroundResource(R.color.solid_black);
				break;
			case R.style.KateHolo:
				root_layout.setBackgroundResource(R.color.solid_card_bg_holo_dark);
				break;
			case R.style.KateTransparent:
				root_layout.setBackgroundResource(R.color.activity_transparent_bg);
				break;
			case R.style.KateMaterialDark:
				root_layout.setBackgroundResource(R.color.material_dark_bg);
				break;
			}
		}
		
        NewsFragment.setupWideDivider(this.card_style_news, this.old_style_news, lv_search_list);

		// Positive owner ids get adapter type 1; zero (domain only) and negative ids get type 2.
		int adapter_type=1;
		if(this.owner_id <= 0)
			adapter_type=2;
		adapter=new SearchWallAdapter(this, adapter_type);
        lv_search_list.setAdapter(adapter);
        String hashtag = getIntent().getStringExtra("com.elvaza.kate.hashtag");
  
        // A hashtag extra fills the field, puts the cursor at its end and searches at once.
        if (hashtag!=null){
        	tb_search.setText(hashtag);
        	tb_search.setSelection(tb_search.getText().length());
        	onSearch();
        }
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so the check mark always matches
		// `owners_only`.
		menu.clear();
		fillMenuItems(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected boolean fillMenuItems(Menu menu) {
		MenuItem mi=menu.add(0, 1, 1000, R.string.only_posts);
		mi.setCheckable(true);
		mi.setChecked(owners_only);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case 1:
			// Switching the filter reruns the current query, which resets paging from offset 0.
			owners_only=!owners_only;
			onSearch();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onRefreshButton() {
		onSearch();
	}
	private View.OnClickListener search_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onSearch();
		}
	};
	private void onSearch(){
		query=tb_search.getText().toString();
		// An empty field does nothing, so the list and paging state keep their last values.
		if (query==null || query.equals("")) return;
		doSearch();
	}
	private void doSearch(){
		// Setting 1 blocks paging until the first page arrives; fillItems then lets a new query
		// page again after the previous one was exhausted or failed.
		state=1;
		// Incrementing here invalidates any page request still in flight, whose callback compares
		// its captured generation to this value.
		query_generation++;
    	new Thread() {
			public void run() {
				showProgressBar(true);
				// Always asks for the first page (offset 0) and replaces the list through
				// `search_callback`.
				KApplication.session.searchWall(owner_id, domain, query, owners_only?(Integer)1:null, count, 0, null, search_callback, SearchWallActivity.this);
			}
		}
		.start();    
	}
	private Callback search_callback=new Callback(this){
		@Override
		public void ready(Object o) {
			ArrayList wm=(ArrayList)o;
			fillItems(wm, true);
	    	showProgressBar(false);
		}
	};
	/**
	 * `first` replaces the list, otherwise items are appended. Paging continues only if the page
	 * held more than `count/2` items: with count 20, a page of 11 sets state 0 and a page of 10
	 * sets state 3. A null page also sets 3, and in that case the list is not redrawn.
	 */
	private void fillItems(ArrayList wm, boolean first){
		if (wm!=null){
			if (first)
				wall_messages=wm;
			else				
				for (WallMessage i:(ArrayList<WallMessage>)wm)
					wall_messages.add(i);
			if (wm.size()>(count/2)) 
				state=0;
			else
				state=3;
			// Draws the posts at once, then `WallFragment.getUsers`/`getGroups` run; if either
			// returns true the list is drawn again so author names and avatars can appear.
			requeryOnUiThread();
			boolean load_users=WallFragment.getUsers(wm);
			boolean load_groups=WallFragment.getGroups(wm);
			if (load_users || load_groups){
				requeryOnUiThread();
			}
		}else{
			state=3;
		}   		
	}
	/**
	 * Callers run on worker or callback threads, so the adapter update is posted to the UI thread,
	 * and it is skipped once the activity is finishing or `onDestroy` has cleared the adapter.
	 */
	final void requeryOnUiThread(){
    	runOnUiThread(new Runnable() {
    	public void run() {
    		if (isFinishing()) return;
    		if (adapter==null) return;
    		adapter.displayNewData(wall_messages);
    	}});
    }
	private void loadMore(){
		// Captures the current generation; both forwarding methods drop the result if a new search
		// began since, so an old page is never appended to the new list.
		final int generation = query_generation;
		final Callback page_callback = new Callback(this) {
			@Override
			public void ready(Object o) {
				if (generation == query_generation)
					callback_load_more.ready(o);
			}

			@Override
			public void error(Throwable e) {
				if (generation == query_generation)
					callback_load_more.error(e);
			}
		};
		new Thread(){
			public void run(){
				if (KApplication.session==null) return;
				// The offset is the count of posts already held, read on the worker thread just
				// before the request; with 20 held, the next request asks for 20 more from offset
				// 20.
				offset=wall_messages.size();
				KApplication.session.searchWall(owner_id, domain, query, owners_only?(Integer)1:null, count, offset, null, page_callback, SearchWallActivity.this);
			}
		}.start();
	}
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener(){
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        	if (totalItemCount == 0) return; 
        	// Triggers when the last visible row is within two rows of the end, e.g. rows 0–17
        	// visible of 20 gives 18 >= 18.
        	boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-2;
        	if(loadMore && state==0){
        		Log.i("Kate.SearchWallActivity", "Loading more");
     		   	// Setting state 1 before starting the request stops further scroll events from
     		   	// launching duplicate page loads.
     		   	state=1;
     		   	loadMore();
     		   	showProgressBar(true);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView list, int scrollState) {

        }
	};
	private Callback callback_load_more=new Callback(this){
		public void ready(Object o) {
			ArrayList wm=(ArrayList)o;
			fillItems(wm, false);
			showProgressBar(false);   		
	  	}
		@Override
		public void error(Throwable e) {
			super.error(e);
			// A failed page leaves state 2, so scrolling no longer retries; only a new search
			// lets it page again.
			state=2;
			showProgressBar(false);
		}
	  };
	  
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
 	   @Override
 	   public void onItemClick(AdapterView<?> AdapterView, View view, int pos, long id) {
	 	   // Rows without a `NewsItemTag` ignore clicks.
	 	   NewsItemTag tag=(NewsItemTag)view.getTag();
	 	   if (tag == null) return;
	 	   if (tag.type=="reply"){
	 		  CreateContextMenuForComment(tag);
	 	   }else{
	 		   // When a click opens posts, it opens the post view; otherwise the click shows the
	 		   // action menu, and the long-click handler below takes over the menu role.
	 		   if(NewsFragment.clickOpensNews()){
	 			   String post_id=tag.post_id;
	 			   String owner_id=tag.wall_owner_id;
	 			   Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(owner_id), tag.is_suggested,
								false, SearchWallActivity.this);
	 		   }else
	 			   CreateContextMenu(tag);
	 	   }
 	   	}
 	};
 	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
 	    @Override
 	    public boolean onItemLongClick(AdapterView<?> AdapterView, View view, int pos, long id) {
 		   // Returning false leaves the long click unconsumed when plain clicks already show the
 		   // menu, and reply rows also return false.
 		   if(!NewsFragment.clickOpensNews())
 			   return false;
 		   NewsItemTag tag=(NewsItemTag)view.getTag();
 		   if (tag != null){
 			   if (tag.type=="reply"){
 				   return false;
 			   }
 			   CreateContextMenu(tag);
 		   }
 		   return true;
 	   	}
 	};
 	protected void CreateContextMenu(final NewsItemTag tag){
 		try{
 			final long current_post_id = Long.parseLong(tag.post_id);
 			final String post_id = tag.post_id;
 			final String wall_owner_id = tag.wall_owner_id;
 			final String post_owner_id= String.valueOf(tag.post_owner_id);
 			// Delete is offered when the user wrote the post or owns the wall, and also for any
 			// wall with a negative id.
 			boolean owner = KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) 
 						|| KApplication.session.getMid().equals(wall_owner_id) || Long.parseLong(wall_owner_id) < 0;
 			final boolean owner_final=owner;
 			boolean i_like = tag.i_like;
 			final ArrayList<MenuItemDetails> menus=new ArrayList<MenuItemDetails>();
 			// The "read more" entry is needed only when a click does not already open the post.
 			if(!NewsFragment.clickOpensNews()){
 				String more_text = getString(R.string.read_more)+" (" + getString(R.string.links) + ")";
 				menus.add(new MenuItemDetails(more_text, 13));
 			}
 			menus.add(new MenuItemDetails(R.string.label_menu_comments, 1));
 			menus.add(new MenuItemDetails(R.string.label_menu_add_comment, 2));
 			if (!i_like) menus.add(new MenuItemDetails(R.string.i_like, 3));
 			else menus.add(new MenuItemDetails(R.string.i_dont_like, 4));
 			menus.add(new MenuItemDetails(R.string.who_likes, 8));
 			menus.add(new MenuItemDetails(R.string.label_share, 15));
 			menus.add(new MenuItemDetails(R.string.who_share_this, 18));
 			menus.add(new MenuItemDetails(R.string.label_copy, 6));
			// Ban is offered on a group wall for a post whose author is not the wall itself and is
			// not the user, and only if the database says the user moderates that group (id is
			// `owner_id` negated).
			if(owner_id < 0 && tag.post_owner_id != null && tag.post_owner_id != owner_id) {
				if (!(tag.post_owner_id == account_id) && KApplication.db.isModerInGroup(account_id, owner_id * -1))
					menus.add(new MenuItemDetails(R.string.label_user_to_ban, 21));
			}
			if(owner_final){
				menus.add(new MenuItemDetails(R.string.delete, 7));
			}
			//Закрепление поста
			if(owner_id>0 && KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) && KApplication.session.getMid().equals(wall_owner_id)
					|| owner_id<0 && wall_owner_id.equals(post_owner_id) && KApplication.db.isAdminOrEditorInGroup(this.account_id, owner_id*-1)){
							
				if(current_post_id == this.pinned_post_id) 
					menus.add(new MenuItemDetails(R.string.label_unpin_post, 26));
				else 
					menus.add(new MenuItemDetails(R.string.label_pin_post, 25));
			}
 			Dialog dialog=new AlertDialog.Builder(this)
 			.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int item) {
 					try{
 						// Entries are dispatched by their code, not their position, so the
 						// conditional entries above can change the list order without breaking the
 						// switch.
 						int code = menus.get(item).code;
 						switch (code){
 						 			case 13:
                            	 		Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), false,
												false, SearchWallActivity.this);
                            	 		break;
                            	 	case 1://show comments
                                		Helper.ShowComments(1, Long.parseLong(post_id), Long.parseLong(wall_owner_id), SearchWallActivity.this);
                                		break;
                            	 	case 2://add comment
                                		Helper.ShowCreateComment(post_id, wall_owner_id, SearchWallActivity.this);
                                		break;
                            	 	case 3://add like
                            	 		setLike(post_id, wall_owner_id, true);
                                		break;
                            	 	case 4://remove like
                            	 		setLike(post_id, wall_owner_id, false);
                            	 		break;
									case 6:
										//copy text
										Helper.createCopyContextMenu(tag.text,tag.wall_owner_id, tag.post_id, SearchWallActivity.this);
										break;
									case 7:
										//remove post
										removePost(post_id, wall_owner_id);
										break;
									case 8:
										//who like
										NewsFragment.showLikes(post_id, wall_owner_id, SearchWallActivity.this);
										break;
									case 15:
										//отправить
										boolean own_post = wall_owner_id.equals(post_owner_id);
										// Passes whether the post was written by the wall owner,
										// and that flag negated when the wall is the user's own.
										Helper.showShareDialog(SearchWallActivity.this, post_id, post_owner_id, own_post && !is_me,
												own_post, repostCallback, null, false);
										break;
									case 18:
										//кто поделился
										NewsFragment.showLikes(post_id, post_owner_id, true, SearchWallActivity.this);
										break;
									case 25:
										//Закрепить пост
										pinUnpinPost(owner_id, current_post_id, true);
										break;
									case 26:
										//Открепить пост
										pinUnpinPost(owner_id, current_post_id, false);
										break;
									case 21:
										//группа: забанить пользователя
										Helper.showGroupBlockActivity(-1*owner_id, tag.post_owner_id, SearchWallActivity.this);
										break;
                            	 	}
                            	}catch (Throwable e){
                            		e.printStackTrace();
                            		Helper.reportError(e);
                            	}
                            }
                        })
                    .create();  		
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
 		}catch (Throwable ex){
        	Helper.reportError(ex);
 			ex.printStackTrace();
 		}
 	}
 	/**
 	 * Asks for confirmation first; only the Yes button starts the background removal.
 	 */
 	protected void removePost(final String post_id_text, final String wall_owner_text) {
 		final Long post_id=Long.parseLong(post_id_text);
 		final Long wall_owner_id=Long.parseLong(wall_owner_text);
		DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		new Thread(new Runnable(){
	    			public void run(){
	    				KApplication.session.removeWallPost(wall_owner_id, post_id,
	    						new Callback(SearchWallActivity.this){
									@Override
									public void ready(Object o) {
										Boolean deleted=(Boolean)o;
										// A false reply leaves the cache and the list untouched.
										if (deleted==false) return;
										KApplication.db.deleteWallPost(post_id, wall_owner_id);
										// Walks backwards so removing an entry does not shift the
										// indices still to be checked; only ordinary posts
										// (`post_type` 0) with the same id and wall are removed.
										for (int i=wall_messages.size()-1; i>=0; i--){
											WallMessage wm=(WallMessage)wall_messages.get(i);
											if (wm.post_type==0 && wm.id==post_id && wm.to_id==wall_owner_id)
												wall_messages.remove(i);
										}
										requeryOnUiThread();
									}},
	    						SearchWallActivity.this);
	    			}
	    		}).start();
	    	}
	    };
		new AlertDialog.Builder(this)
	    .setMessage(R.string.label_confirm_delete)
	    .setPositiveButton(R.string.yes, confirm_listener)
	    .setNegativeButton(R.string.no, null).create().show();
	}
    private void CreateContextMenuForComment(final NewsItemTag tag){
		 try{
			 final ArrayList<MenuItemDetails> menus=new ArrayList<MenuItemDetails>();
			 // The comment menu always shows these three entries; comment rows get no like, delete
			 // or pin entries.
			 menus.add(new MenuItemDetails(R.string.open_wall_post, 5));
			 menus.add(new MenuItemDetails(R.string.copy_text, 6));
			 menus.add(new MenuItemDetails(R.string.text_comment, 27));
			 Dialog dialog=new AlertDialog.Builder(this)
		    		.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int item) {
		    				try{
		    					int code = menus.get(item).code;
								switch (code) {
								case 5:
									//open wall post
									String post_id = tag.post_id;
									String wall_owner_id = tag.wall_owner_id;
									Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), false,
											false, SearchWallActivity.this);
									break;
								case 6:
									//copy text
									Helper.copyText(tag.text, SearchWallActivity.this);
									break;
								case 27:
									//open comment
									openWallComment(tag);
									break;
								}
		    				}catch (Throwable e){
		                		e.printStackTrace();
		                		Helper.reportError(e);
		                	}
		    			}
			        })
		    		.create();
		 	dialog.setCanceledOnTouchOutside(true);
		 	dialog.show();
		 }catch (Throwable ex){
	    	Helper.reportError(ex);
			ex.printStackTrace();
		 }
	}
	private void openWallComment(NewsItemTag tag){
	  	 Intent intent = new Intent();
		 intent.setClass(this, CommentsActivity.class);
		 // The comment screen is opened at the last page and scrolled to the tapped comment; type
		 // 1 is the same value used when showing a post's comments.
		 intent.putExtra("com.elvaza.kate.current_photo_pid", Long.parseLong(tag.post_id));
		 intent.putExtra("com.elvaza.kate.current_owner_id", Long.parseLong(tag.wall_owner_id));
		 intent.putExtra("com.elvaza.kate.comment_type", 1);
		 intent.putExtra("last_page", true);
		 intent.putExtra("can_post", true);
		 intent.putExtra("start_comment_id", tag.comment_id);
		 startActivity(intent);
	}
    /**
     * Ids arrive as strings from the row tag and are parsed here, so a non-numeric tag throws
     * before any request is sent.
     */
    private void setLike(String post_id_text, String message_owner_text, final boolean like){
    	final Long owner_id = Long.parseLong(message_owner_text);
    	final Long post_id = Long.parseLong(post_id_text);
		Callback like_callback = new Callback(this) {
			@Override
			public void ready(Object o) {
				Long likes = (Long) o;
				updatePostLikes(post_id, owner_id, likes, like);
			}

			@Override
			public void error(Throwable ex) {
				super.error(ex);
				if (ex instanceof KException) {
					int err = ((KException) ex).error_code;
					// For error codes 215 and 216 the like flag is still set locally, but the
					// count is left as it was because no new total came back.
					if (err == 215 || err == 216)
						updatePostLikes(post_id, owner_id, null, like);
				}
			}
		};
		NewsFragment.setLikeInternal(like, owner_id, post_id, like_callback, this, false);
    }
    /**
     * Only the first matching ordinary post is changed; a null count keeps the old like total but
     * still sets the user's like flag.
     */
    private void updatePostLikes(Long post_id, Long to_id, Long likes_count, boolean user_like){
 		for (WallMessage wm : (ArrayList<WallMessage>)wall_messages){
 			if (!(wm.post_type==0 && wm.id==post_id && wm.to_id==to_id))
 				continue;
 			if (likes_count!=null) wm.like_count=likes_count.intValue();
 			wm.user_like=user_like;
 			break;
        }
     	requeryOnUiThread();
    }
    @Override 
    public void onDestroy(){
    	// Clearing the adapter here makes any late `requeryOnUiThread` runnable return early
    	// instead of touching a destroyed adapter.
    	if (adapter!=null){
    		adapter.destroy();
    	}
    	adapter=null;
    	if (lv_search_list!=null)
    		lv_search_list.setAdapter(null);
    	lv_search_list=null;
        super.onDestroy();
    }
    private long account_id;
	/**
	 * After a repost succeeds the list is redrawn; `wall_messages` itself is not changed here.
	 */
	private RepostHelper.RepostCallback repostCallback=new RepostHelper.RepostCallback() {
		@Override
		public void success(WallMessage new_post) {
			requeryOnUiThread();
		}
	};

	/**
	 * Called with `owner_id`, which may be a positive user id or a negative group id. The progress
	 * bar is shown before the request and hidden in both `ready` and `error`.
	 */
	private void pinUnpinPost(final long group_id, final long post_id, final boolean pin){
		Callback cb = new Callback(this){
			public void ready(final Object o){
				showProgressBar(false);
				final Integer r = (Integer)o;
				
				// Only a reply of 1 counts as success; then the pinned id is updated (0 after
				// unpin) so the next menu offers the opposite action, and `RESULT_OK` tells the
				// calling screen the wall changed.
				if(r!=null && r == 1){
						pinned_post_id = pin ? post_id : 0;
						setResult(RESULT_OK);
				}
			}
			
			public void error(Throwable ex){
				super.error(ex);
				showProgressBar(false);
			}
		};
		
		showProgressBar(true);
		
		new Thread(){
			public void run(){
				if(pin) KApplication.session.pinPost(group_id, post_id, cb, SearchWallActivity.this);
				else KApplication.session.unpinPost(group_id, post_id, cb, SearchWallActivity.this);
			}
		}.start();
	}
}
