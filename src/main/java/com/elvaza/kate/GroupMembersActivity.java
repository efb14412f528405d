/*
 * Shows the members of one group in a list, loading pages of 50 users on background threads and
 * appending each new page as the user scrolls near the end. The shared members list and the state
 * field are read and written by the scroll listener, the request threads and the callbacks. A new
 * request from refresh, a sort change or a filter change bumps query_generation, so load-more
 * pages requested before it are dropped. Tapping a row opens the user's profile. A long press
 * opens an action menu, and its ban and remove entries appear only for group moderators.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class GroupMembersActivity extends BaseActivity {
	
	private ListView lv_list;
	/**
	 * Used as the count for the first request and for every further page, whose offset is the
	 * current list size.
	 */
	private int user_page_size = 50;//отображаемое количество за один запрос
	/**
	 * Only state 0 lets a scroll start a new page. It is set to 1 while a page is in flight, so
	 * repeated scroll events don't send duplicate requests. States 2 and 3 stop further paging
	 * until a callback sets 0 again.
	 */
	private int state=-1;//-1 = initial, 0-loadingCompleted, 1=loading, 2=loadingError, 3 endOfData 
	private UsersListAdapter adapter;

	private ScrollPauser pauser = new ScrollPauser();// Автоматически приостанавливает загрузку картинок на время
														// прокрутки экрана
	private ArrayList members = new ArrayList();
	private long gid;
	/**
	 * Both stay null until chosen in the dialogs, and are passed unchanged to every members
	 * request.
	 */
	private String sort=null;
	private boolean is_moder=false;
	private String filter = null;
	private boolean is_event=false;
	/**
	 * It is volatile so an increment made on the UI thread is seen by the callback checks in
	 * loadMore.
	 */
	private volatile int query_generation = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        setHeaderTitle(R.string.title_group_members);
        setupSearchButton();
        setupRefreshButton();
        gid=getIntent().getLongExtra("com.elvaza.kate.gid", 0);
        // getMid must hold a decimal number, or parseLong throws.
        long mid = Long.parseLong(KApplication.session.getMid());
        if(gid==0)
            finish();
        is_event = getIntent().getBooleanExtra("com.elvaza.kate.is_event", false);
        // Read once here to decide whether the sort menu item is shown. The long-press menu checks
        // moderator status again on each press.
        is_moder = KApplication.db.isModerInGroup(mid, gid);
        setupMenuButton ();
        
        lv_list=(ListView)findViewById(R.id.lv_members_list);
        lv_list.setOnScrollListener(scrollListener);
        lv_list.setOnItemClickListener(onItemClickListener);
        lv_list.setOnItemLongClickListener(onItemLongClickListener);
       
        refreshInThread();
        
        state = 0;
    }
        

	protected void onRefreshButton() {
		refreshInThread();
	}


	public void refreshInThread() {
		// Invalidates any load-more page still pending, since its captured generation no longer
		// matches.
		query_generation++;
		showProgressBar(true);
		Thread t = new Thread() {
			public void run() {
				Session session = KApplication.session;
				if (session == null) {
					showProgressBar(false);
					return;
				}
				// Offset 0 fetches the first page; the result goes to members_callback, which
				// replaces the list.
				session.getGroupsMembers(gid, user_page_size, 0, sort, filter, "photo_100,online", members_callback,
						GroupMembersActivity.this);
			
			}
		};
		t.start();
	}

	public void onDestroy() {
		lv_list.setAdapter(null);
		super.onDestroy();
	}
    
	private void displayDataInUI(final ArrayList users) {
		// Skips posting once the activity is closing. The adapter update must run on the UI thread
		// because it touches the ListView.
		if (isFinishing())
			return;
		this.runOnUiThread(new Runnable() {
			public void run() {
				displayData(users);

			}
		});
	}

	private void displayData(ArrayList users) {
		try {
			// The adapter is created lazily, on the first data to arrive, and then reused.
			if (adapter == null) {
				adapter = new UsersListAdapter(this);
				lv_list.setAdapter(adapter);
			}

			adapter.displayData(users);
		} catch (Exception ex) {
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}

	}
    
	/**
	 * A null response keeps the previous list. An empty result sets state 3, so scrolling asks for
	 * nothing more.
	 */
	private Callback members_callback = new Callback(this) {
		
		@Override
		public void ready(final Object response) {
			if (GroupMembersActivity.this == null)
				return;
			ArrayList members_new = (ArrayList) response;
			showProgressBar(false);
			if (members_new != null)
				members = members_new;
			if (members.size() > 0)
				state = 0;
			else
				state = 3;
			displayDataInUI(members);
		
		}
		
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			state = 2;
			showProgressBar(false);
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// The row's tag carries its User. Rows without one are ignored.
			User u = (User) v.getTag();
			if (u == null)
				return;
			// Stores the user locally before opening the profile by uid.
			KApplication.db.createOrUpdateUser(u,false);
			Helper.ShowProfile(String.valueOf(u.uid), GroupMembersActivity.this);
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
			User tag = (User)v.getTag();
			if(tag == null)
				return false;
			KApplication.db.createOrUpdateUser(tag,false);
			final String user_id = String.valueOf(tag.uid);
			// Each entry carries a code, and the click handler switches on that code rather than
			// on the clicked position. The two moderator entries are appended only when
			// isModerInGroup is true.
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
			menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
			Long mid = Long.parseLong(KApplication.session.getMid());
			if(KApplication.db.isModerInGroup(mid, gid)){
				menuItems.add(new MenuItemDetails(R.string.label_user_to_ban, 3));
				menuItems.add(new MenuItemDetails(R.string.remove_from_community, 4));
			}
			
			Dialog alert= new AlertDialog.Builder(Helper.getBaseActivity(GroupMembersActivity.this))
				.setItems(MenuItemDetails.toArray(menuItems),  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(menuItems.get(which).code){
					case 1:
						Helper.showMessages(Long.parseLong(user_id), GroupMembersActivity.this);
						break;
					case 2:
						ProfileFragment.showNewMessage(user_id, GroupMembersActivity.this);
						break;
					case 3:
						Helper.showGroupBlockActivity(gid, Long.parseLong(user_id), GroupMembersActivity.this);
						break;
					case 4:
						removeUserFromGroup(gid, Long.parseLong(user_id));
						break;
					}
				    				
				}
			}).create();
			
			alert.setCanceledOnTouchOutside(true);
			alert.show();				
		
			return true;
		}
	};
	
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView list, int firstVisible, int visibleCount, int totalCount) {
			if (totalCount == 0)
				return;
			// Loads more when the last visible row is within two of the end. For example, with
			// totalCount 50, firstVisible 40 and visibleCount 8, 48 >= 48 starts a page.
			boolean loadMore = firstVisible + visibleCount >= totalCount - 2; // размер
																				// с
																				// запасом
																				// -
																				// на
																				// 2
																				// элемента
			if (!loadMore)
				return;
			if (state == 0) {
				Log.i("Kate.GroupMembersActivi", "Loading more");
				// State is set to 1 before the request starts so later scroll events in the same
				// burst skip it.
				state = 1;
				loadMore();
				showProgressBar(true);
			}		
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}

	};
	
	private void loadMore() {
		// The current generation is captured here; the wrapper forwards a response only if no
		// refresh has happened since.
		final int generation = query_generation;
		final Callback page_callback = new Callback(this) {
			@Override
			public void ready(final Object response) {
				if (generation == query_generation)
					members_load_more_callback.ready(response);
			}

			@Override
			public void error(Throwable ex) {
				if (generation == query_generation)
					members_load_more_callback.error(ex);
			}
		};
		Thread t = new Thread() {
			public void run() {
				if (KApplication.session == null) {
					showProgressBar(false);
					return;
				}
				// The list size at run time is the offset, so with 50 members loaded the next
				// request asks for users 50 to 99.
				int offset = members.size();
				KApplication.session.getGroupsMembers(gid, user_page_size, offset,sort, filter, "photo_100,online", page_callback, GroupMembersActivity.this);
			}
		};
		t.start();
	}
	
	private Callback members_load_more_callback = new Callback(this) {
		
		@Override
		public void ready(final Object response) {
			if (GroupMembersActivity.this == null)
				return;
			// A null response puts state back to 0, so the next scroll near the end tries the same
			// offset again.
			if (response == null) {
				state = 0;
				showProgressBar(false);
				return;
			}
			ArrayList group_topics_new = (ArrayList) response;
			members.addAll(group_topics_new);
			displayDataInUI(members);
			// An empty page means the end of the data; state 3 stops further paging.
			if (group_topics_new.size() > 0)
				state = 0;
			else
				state = 3;
			showProgressBar(false);
		}
		
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			state = 2;
			showProgressBar(false);
		}
	};
	
	@Override
	protected void onSearchButton() {
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("com.elvaza.kate.search_user", true);
		i.putExtra("com.elvaza.kate.members_for_group", gid);//Задается параметр, если ищем пользователей из конкретной группы
		startActivity(i);
	}
	
	 public boolean onCreateOptionsMenu(Menu menu) {
        fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
 }
	 
	protected boolean fillMenuItems(Menu menu) {
		// The sort item (id 1) is added only for moderators. The filter item (id 71) is always
		// added.
		if(is_moder)
			menu.add(0, 1, 1004, R.string.label_sort_by);
		menu.add(0, 71, 7005, R.string.menu_filter);
		return true;		
	}
	 public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case 71:
        		showFilterDialog();
        		return true;
	        case 1:
	        	showSortDialog();
	        	// Sort opens its dialog and then still returns the superclass result, unlike the
	        	// filter case, which returns true.
	        	return super.onOptionsItemSelected(item);
	        default:
		           return super.onOptionsItemSelected(item);
	        }
	}
	 
	 private void showSortDialog(){
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.label_sort_by);
			builder.setItems(R.array.members_sort, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeSort(which);
					
				}
				
			});
			final Dialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
	 
	 private void changeSort(int which){
			String[] sort_values = getResources().getStringArray(R.array.members_sort_value);
			// The bound check keeps an index from the label array within the values array, which
			// may be shorter.
			if(which < sort_values.length){
				sort = sort_values[which];
				refreshInThread();
			}
		}
	 
	 private void showFilterDialog() {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_filter);
			int array_id;
			// Events use their own array of filter labels.
			if(is_event) array_id = R.array.group_members_filter2;
			else array_id = R.array.group_members_filter;
			builder.setItems(array_id, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeFilter(which);
					
				}
			});
				
			AlertDialog alert = builder.create();
			alert.show();
		}
	 
	 private void changeFilter(int which){
			String new_filter=null;
			int title_id=R.string.title_group_members;
			// Position 1 selects friends and position 2 selects unsure. Any other position leaves
			// the filter null, which means all members under the default title.
			switch (which) {
			case 1:
				new_filter="friends";
				title_id=R.string.label_menu_friends;
				break;
			case 2:
				new_filter="unsure";
				title_id=R.string.label_unsure_members;
				break;
			}
			if(filter!=new_filter){
				filter = new_filter;
				// The old rows are cleared and redrawn empty before the new request, so results of
				// the previous filter don't stay on screen.
				members.clear();
				displayData(members);
				setHeaderTitle(title_id);
				refreshInThread();
			}
				
		}
	 
	 public void removeUserFromGroup(final long group_id, final long user_id){
			Callback remove_user_callback = new Callback(this){
			public void ready(final Object response) {
				// The response is cast to Boolean. The row is removed locally only when the server
				// call reports true.
				boolean result = (Boolean) response;
				if(result) removeMemberInUI(user_id);
			}
		};
			
			showProgressBar(true);
			Thread t = new Thread() {
				
				public void run() {
					Session session = KApplication.session;
					if (session == null) {
						showProgressBar(false);
						return;
					}
					session.removeUserFromGroup(group_id, user_id, remove_user_callback, GroupMembersActivity.this);
					// Runs on the worker thread as soon as the call returns, hiding the progress
					// bar.
					showProgressBar(false);
				}
			};
			t.start();
		}

	 private void removeMemberInUI(long user_id){
			User user_to_delete=null;
			// Linear search by uid; only the first matching member is removed, and the list is
			// redrawn only if one was found.
			for(Object item : members){
				User user = (User)item;
				if(user.uid==user_id){
					user_to_delete=user;
					break;
				}
			}
			if(user_to_delete!=null){
				members.remove(user_to_delete);
				displayDataInUI(members);
			}
		}
}
