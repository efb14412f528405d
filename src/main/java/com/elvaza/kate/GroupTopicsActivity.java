/*
 * Shows one group's discussion topics in a list backed by a local database cursor, fetching pages
 * from the session on background threads and storing them before requerying the cursor. onCreate
 * reads the group id from the intent, binds whatever is already stored through displayData, then
 * starts the first fetch. The state field gates paging: the scroll listener asks for the next page
 * at the running offset only while state is READY, and the two callbacks move state on.
 * Long-pressing a row opens a menu built from the user's rights in the group. Each chosen action
 * calls the session on a new thread and, on a true response, changes the stored topic and
 * requeries.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.GroupTopic;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class GroupTopicsActivity extends BaseActivity {
	/**
	 * Topics requested per call. A first page shorter than this marks the list as fully loaded.
	 */
	private int page_size=40;
	/**
	 * Written by the callbacks, the scroll listener and getGroupTopics. ERROR and ALL_ITEMS_LOADED
	 * stop paging until getGroupTopics runs again from onCreate or the refresh button.
	 */
	private int 	state = STATE_UNKNOWN;
    private static final int STATE_UNKNOWN = -1;
    private static final int	STATE_LOADING_ITEMS = 1;
    private static final int STATE_READY = 0;
	private static final int STATE_ERROR = 2;
	private static final int STATE_ALL_ITEMS_LOADED = 3;
	private ListView list;
	/**
	 * Replaced by the filter query provider whenever the filter text changes, so refreshOnUiThread
	 * always requeries the cursor currently shown.
	 */
	Cursor cursor;
	private long group_id;
	private ImageButton btn_clear;
	
	/**
	 * Set to the size of the first page and raised by each later page, for example 40, then 80
	 * after a second full page.
	 */
	int offset=0; //сдвиг для подгрузки
	
	/**
	 * Handles the first page. It deletes every stored topic of the group before inserting, so a
	 * refresh replaces the local list instead of merging into it. A null or empty response leaves
	 * the group with no stored topics and stops paging.
	 */
	private Callback callback = new Callback(this){
		@Override
		public void ready(Object response) {
			ArrayList<GroupTopic> topics = (ArrayList<GroupTopic>) response;
			KApplication.db.deleteGroupTopics(group_id);
			if (topics!=null && topics.size()>0) {
				offset=topics.size();
				// With page_size 40, a reply of 40 topics sets READY so scrolling can fetch more,
				// while a reply of 25 sets ALL_ITEMS_LOADED.
				state = topics.size()>=page_size?STATE_READY:STATE_ALL_ITEMS_LOADED;
				KApplication.db.createCroupTopics(topics); 
				refreshOnUiThread();
				// The second requery lets rows pick up names of last posters that getMissingUsers
				// may have stored.
				getUsers(topics);
                refreshOnUiThread();
			} else 
				state = STATE_ALL_ITEMS_LOADED;
	        showProgressBar(false);
		}

	    @Override
		public void error(Throwable e) {
			super.error(e);
    		showProgressBar(false);
			state = STATE_ERROR;
		}
	};	
	
	private AdapterView.OnItemClickListener onItemClickListener =  new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
    		// The row tag holds the topic's _id, set by GroupTopicsAdapter.bindView.
    		Helper.ShowComments(4, (Long)view.getTag(), group_id, GroupTopicsActivity.this);
		}
	};

    private AdapterView.OnItemLongClickListener long_listener = new AdapterView.OnItemLongClickListener() {
        @Override
        public  boolean onItemLongClick(AdapterView<?> adapterView, View view, int i,
                long l) {
            // The tags come from GroupTopicsAdapter.bindView. A row without an id tag is ignored,
            // but the press is still reported as handled.
            Long tid=(Long)view.getTag();
            if (tid==null)
                return true;
            long created_by = (Long)view.getTag(R.id.create_topic);
            boolean closed = (1==(Integer)view.getTag(R.id.close));
            boolean fixed = (1==(Integer)view.getTag(R.id.topic));
            displayContextMenu(tid, created_by, closed, fixed);
            return true;
        }
    };

	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
	    public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	    // For example, totalItemCount 40, firstVisibleItem 30 and visibleItemCount 9 give 39 >=
	    // 39, so the next page is requested one row before the end.
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        boolean loadMore =
	            firstVisibleItem + visibleItemCount >= totalItemCount-1;
	
	        if(loadMore && state==STATE_READY)
	        {
	            Log.i("Kate.GroupTopicsActivit","Loading more");
	            // State is set to LOADING before the thread starts, so further scroll events in
	            // the meantime do not start another request.
	            state = STATE_LOADING_ITEMS;
	        	loadMore();
	    		showProgressBar(true);
	        }
	    }
	};
	
	
	/**
	 * Handles later pages. It merges with createOrUpdateCroupTopics and deletes nothing, so
	 * earlier pages stay. Any non-empty page returns to READY even if it is shorter than
	 * page_size. The request after that comes back empty and sets ALL_ITEMS_LOADED.
	 */
	private Callback load_more_callback = new Callback(this){
		@Override
		public void ready(Object response) {
			// When the activity is finishing, the reply is dropped and neither state nor the
			// progress bar is touched.
			if (!isFinishing()) {
				ArrayList<GroupTopic> topics = (ArrayList<GroupTopic>) response;
				if (topics!=null && topics.size()>0) {
					offset+=topics.size();
					KApplication.db.createOrUpdateCroupTopics(topics); 
					showProgressBar(false);
					state = STATE_READY;
					refreshOnUiThread();
	                getUsers(topics);
	                refreshOnUiThread();
				} else {
					showProgressBar(false);
					state = STATE_ALL_ITEMS_LOADED;
				}
			}
		}

	    @Override
		public void error(Throwable e) {
	    	super.error(e);
			state = STATE_ERROR;
    		showProgressBar(false);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_topics);
		setHeaderTitle(R.string.title_wall_topic);

		setupMenuButton();
		setupRefreshButton();
		
		list=(ListView)findViewById(R.id.lv_topics);
		list.setOnScrollListener(scrollListener);
		list.setOnItemClickListener(onItemClickListener);
		list.setOnItemLongClickListener(long_listener);

		EditText et = (EditText) findViewById(R.id.filter_box);
        et.addTextChangedListener(filterTextWatcher);
        btn_clear=(ImageButton) findViewById(R.id.clear);
        btn_clear.setOnClickListener(v -> {
                et.setText("");
        });

		// If the group id extra is missing or empty, the activity closes before anything is
		// loaded.
		String gid=getIntent().getStringExtra("com.elvaza.kate.gid");
		if (gid==null || gid.length()==0) {
			finish();
			return;
		}
		group_id=Long.parseLong(gid);
		
		// The stored topics appear first, and the network fetch then replaces them.
		displayData();
		getGroupTopics();
	};
	
	@Override
	protected void onRefreshButton() {
		getGroupTopics();
	}

	private void getGroupTopics(){
		new Thread() { 
			@Override 
			public void run() { 
				// State and the progress bar are set inside the background thread, just before the
				// session call.
				state = STATE_LOADING_ITEMS;
				showProgressBar(true);
				// The position that loadMore fills with offset is 0 here, so the first page_size
				// topics are requested.
				KApplication.session.getGroupTopics(group_id, null, 0, page_size,0, callback, GroupTopicsActivity.this);
		}}.start();	 	
	}
    /**
     * Collects the updated_by ids, the last posters that the adapter shows by name. Duplicate ids
     * are passed on as they are.
     */
    private void getUsers(ArrayList<GroupTopic> topics){
        ArrayList<Long> user_ids = new ArrayList<>();
        for (GroupTopic gt :  topics){
            user_ids.add(gt.updated_by);
        }
        KApplication.getMissingUsers(user_ids);
    }

    private void displayData(){
		try {
			long nano = System.nanoTime();
			cursor = KApplication.db.fetchGroupTopics(group_id,"");
			Helper.reportDbReadDuration(nano,"gta_fetchGroupTopics",cursor);
			startManagingCursor(cursor);
			CursorAdapter adapter = new GroupTopicsAdapter(this, cursor);
			// For each filter text, the provider stops managing the old cursor and fetches a new
			// one narrowed by the constraint. It then manages that cursor and stores it in the
			// field. The adapter swaps in the returned cursor.
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
	            public Cursor runQuery(CharSequence constraint) {
	            	stopManagingCursor(cursor);
	            	cursor = KApplication.db.fetchGroupTopics(group_id, constraint.toString());
	    			startManagingCursor(cursor);
	    			return cursor;
	            }
	        });
			list.setAdapter(adapter);
		} catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}			
	}

	/**
	 * Does nothing once the activity is finishing. Otherwise it posts the requery through
	 * runOnUiThread, so any thread can call it.
	 */
	private void refreshOnUiThread() {
		if (isFinishing())
			return;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (cursor!=null)
					cursor.requery();
			}
		});
	}

	///////////////////////////////////////////////////////
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}
    @Override
    protected boolean fillMenuItems(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.topics_menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		// Creating a topic opens NewGroupTopicActivity with the group id as a long extra.
		case R.id.create_topic:
			ShowNewTopicActivity();
			return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	private void ShowNewTopicActivity() {
		Intent intent=new Intent();
		intent.setClass(GroupTopicsActivity.this, NewGroupTopicActivity.class);
		intent.putExtra("com.elvaza.kate.group_id", group_id);
		startActivity(intent);
	}

	/**
	 * Each item carries a local code, and a click maps its index back through menus, so the codes
	 * stay correct whichever items were added. Copy link and open last page are always offered.
	 * Rename is offered to the creator or a group admin or editor. Pin or unpin and close or open
	 * go only to an admin or editor, each showing the opposite of the current flag. Delete is
	 * offered to the creator or a moderator.
	 */
	private void displayContextMenu(final long topic_id, long created_by, boolean topic_closed, boolean topic_fixed) {
		try {
			final ArrayList<MenuItemDetails> menus=new ArrayList<>();
			menus.add(new MenuItemDetails(R.string.label_copy_video_link, 2));
			// A failure here, such as a mid that is not a number, is caught below and no menu is
			// shown.
			long mid = Long.parseLong(KApplication.session.getMid());
			if (mid==created_by || KApplication.db.isAdminOrEditorInGroup(mid, group_id)) {
				menus.add(new MenuItemDetails(R.string.rename, 4));
			}

			if (KApplication.db.isAdminOrEditorInGroup(mid, group_id)) {
				if (topic_fixed) {
					menus.add(new MenuItemDetails(R.string.label_unpin_post, 8));
				} else {
					menus.add(new MenuItemDetails(R.string.label_pin_post, 7));
				}
				if (topic_closed) {
					menus.add(new MenuItemDetails(R.string.make_open, 6));
				} else {
					menus.add(new MenuItemDetails(R.string.make_close, 5));
				}
			}
			if (mid==created_by || KApplication.db.isModerInGroup(mid, group_id)) {
				menus.add(new MenuItemDetails(R.string.delete, 1));
			}
			menus.add(new MenuItemDetails(R.string.open_last_page, 3));
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(menus.get(item).code){
					case 1:
						confirmRemoveGroupTopic(topic_id);
						break;
					case 2:
						copyGroupTopicLink(topic_id);
						break;
					case 3:
						// Same screen as a normal tap, with the extra true flag passed for opening
						// the last page.
						Helper.ShowComments(4, topic_id, group_id, true, GroupTopicsActivity.this);
						break;						
					case 4:
						showEditTitleDialog(topic_id);
						break;						
					case 5:
						closeAndOpenTopic(topic_id, false);
						break;						
					case 6:
						closeAndOpenTopic(topic_id, true);
						break;						
					case 7:
						fixUnfixTopic(topic_id, true);
						break;						
					case 8:
						fixUnfixTopic(topic_id, false);
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
	        alert.setCanceledOnTouchOutside(true);
			alert.show();
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same pattern as closeAndOpenTopic, editTopicTitle and removeGroupTopic: show
	 * progress, then send the request on a new thread. On a true response the callback changes the
	 * stored row and requeries. A false response only hides the progress bar.
	 */
	private void fixUnfixTopic(final long topic_id, final boolean fix) {
		showProgressBar(true);
		Callback callback_fix = new Callback(this){
			@Override
			public void ready(Object response) {
				showProgressBar(false);
				Boolean topic_closed_res = (Boolean) response;
				if (topic_closed_res) {
					KApplication.db.updateTopicFixedFlag(topic_id, fix);
					refreshOnUiThread();
				}
			}

		    @Override
			public void error(Throwable e) {
				super.error(e);
	    		showProgressBar(false);
			}
		};
		new Thread() { 
			public void run() { 
				if (fix)
					KApplication.session.fixTopic(group_id, topic_id, callback_fix, GroupTopicsActivity.this);
				else
					KApplication.session.unfixTopic(group_id, topic_id, callback_fix, GroupTopicsActivity.this);
		}}.start();	 
	}

	/**
	 * is_open true comes from menu code 6, shown for closed topics, and calls openTopic. False
	 * comes from code 5 and calls closeTopic.
	 */
	private void closeAndOpenTopic(final long topic_id, final boolean is_open) {
		showProgressBar(true);
		Callback callback_close = new Callback(this){
			@Override
			public void ready(Object response) {
				showProgressBar(false);
				Boolean topic_closed_res = (Boolean) response;
				if (topic_closed_res) {
					KApplication.db.updateTopicCloseFlag(topic_id, is_open);
					refreshOnUiThread();
				}
			}

		    @Override
			public void error(Throwable e) {
				super.error(e);
	    		showProgressBar(false);
			}
		};
		new Thread() { 
			public void run() { 
				if (is_open)
					KApplication.session.openTopic(group_id, topic_id, callback_close, GroupTopicsActivity.this);
				else
					KApplication.session.closeTopic(group_id, topic_id, callback_close, GroupTopicsActivity.this);
		}}.start();	 
	}

	private void showEditTitleDialog(final long topic_id) {
		LayoutInflater factory = LayoutInflater.from(this);
		// Reuses the add_friend layout only for its et_message field, hinted as a title.
		final View layout = factory.inflate(R.layout.add_friend, null);
		final EditText et_message=(EditText) layout.findViewById(R.id.et_message);
		et_message.setHint(R.string.title); 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The text is sent exactly as typed, with no trimming and no check for empty.
				String new_title=et_message.getText().toString();
				editTopicTitle(topic_id, new_title);
			}
		})
		.setNegativeButton(R.string.label_cancel, null);
		Dialog new_title_dialog=builder.create();
		new_title_dialog.setCanceledOnTouchOutside(false);
		new_title_dialog.show();
		// The stored title is filled in after the dialog is shown, with the caret at its end.
		String current_title=KApplication.db.fetchTopicTitle(topic_id);
		et_message.setText(current_title);
		et_message.setSelection(current_title.length());
		// The soft keyboard is requested 20 ms later through the field's own post queue, not at
		// once.
		et_message.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) GroupTopicsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(et_message, InputMethodManager.SHOW_IMPLICIT);
            }
        },20);
	}

	private void editTopicTitle(final long topic_id, final String title) {
		showProgressBar(true);
		Callback callback_edit = new Callback(this){
			@Override
			public void ready(Object response) {
				showProgressBar(false);
				Boolean topic_edited = (Boolean) response;
				if (topic_edited) {
					KApplication.db.updateTopicTitle(topic_id,title);
					refreshOnUiThread();
				}
			}

		    @Override
			public void error(Throwable e) {
				super.error(e);
	    		showProgressBar(false);
			}
		};
		new Thread() { 
			public void run() { 
				KApplication.session.editTopic(group_id, topic_id, title, callback_edit, GroupTopicsActivity.this);
		}}.start();	 
	}
	
	private void copyGroupTopicLink(long topic_id) {
		Helper.copyGroupTopicLink(topic_id, group_id, this);
	}
	
	/**
	 * The topic is removed only after a yes in this dialog, while no simply dismisses it.
	 */
	private void confirmRemoveGroupTopic(final long topic_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.label_confirm_delete)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeGroupTopic(topic_id);
			}

		})
		.setNegativeButton(R.string.no, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	protected void removeGroupTopic(final long topic_id) {
		showProgressBar(true);
		Callback callback_delete = new Callback(this){
			@Override
			public void ready(Object response) {
				showProgressBar(false);
				Boolean topic_deleted = (Boolean) response;
				if (topic_deleted) {
					// Only the single stored row is deleted after the session reports success.
					KApplication.db.deleteGroupTopic(topic_id);
					refreshOnUiThread();
				}
			}

		    @Override
			public void error(Throwable e) {
				super.error(e);
	    		showProgressBar(false);
			}
		};
		new Thread() { 
			public void run() { 
				KApplication.session.deleteGroupTopic(group_id, topic_id, callback_delete, GroupTopicsActivity.this);
		}}.start();	 
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		// Every change filters the adapter through the provider set in displayData. The clear
		// button is shown only while the text is non-empty.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s==null)
				return;
			CursorAdapter ca = (CursorAdapter) list.getAdapter();
			ca.getFilter().filter(s);
			if (btn_clear!=null)
				btn_clear.setVisibility(s.length()>0?View.VISIBLE:View.GONE);
		}
	};
	
	private void loadMore() {
		new Thread() { 
			@Override 
			public void run() { 
				if (KApplication.session==null)
					return;
				// Requests page_size topics starting at offset, and load_more_callback merges the
				// result.
				KApplication.session.getGroupTopics(group_id, null, 0, page_size, offset, load_more_callback, GroupTopicsActivity.this);
			}
		}.start();
	}
}
