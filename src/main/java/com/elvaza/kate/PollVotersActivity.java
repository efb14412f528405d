/*
 * Lists the users who voted for one poll answer, fetched 50 at a time. refreshInThread loads the
 * page at offset 0 and replaces voters. Scrolling near the end calls loadMore, which asks for the
 * next page at offset voters.size() and appends it. state controls paging: 0 idle, 1 loading, 2
 * after an error, 3 after an empty page. Only 0 allows a scroll load, so a successful refresh is
 * needed to resume after 2 or 3. Each page is saved to the database and redrawn on the UI thread.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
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
import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.Iterator;

import su.ynd.kate81.R;

public class PollVotersActivity extends BaseActivity {

	private long poll_id;
	private long owner_id;
	/**
	 * User fields requested with each page.
	 */
	private String fields = "first_name,last_name,online,photo_100";
	private long user_page_size = 50;
	private ArrayList voters = new ArrayList();
	private ListView lv_user_list;
	private UsersListAdapter adapter;
	private long answer_id;
	/**
	 * Starts at -1; onCreate sets it to 0 so scroll loading is allowed.
	 */
	private int state = -1;
	private ScrollPauser pauser = new ScrollPauser();
	private boolean is_board;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.friends_list2);

        this.setupRefreshButton();

		answer_id = this.getIntent().getLongExtra("com.elvaza.kate.answer_id", 0);
		poll_id = this.getIntent().getLongExtra("com.elvaza.kate.poll_id", 0);
		owner_id = this.getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
		is_board = this.getIntent().getBooleanExtra("com.elvaza.kate.is_board",
				false);
		String title = this.getIntent().getStringExtra("com.elvaza.kate.title");
		this.setHeaderTitle(title);

		lv_user_list = (ListView) this.findViewById(R.id.lv_user_list);
		lv_user_list.setOnScrollListener(scrollListener);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnItemLongClickListener(onItemLongClickListener);

		this.refreshInThread();

		state = 0;
	}

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private Callback voters_callback = new Callback(this) {
		@Override
		public void ready(Object obj) {
			ArrayList users = (ArrayList) obj;
			if (users != null) {
				KApplication.db.createOrUpdateUsers(users);
				// A refresh replaces the loaded list with the first page and reopens paging.
				voters = users;
				state = 0;
			}
			showProgressBar(false);
			displayDataInUI(voters);
		}

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
	};

	void refreshInThread() {
		showProgressBar(true);
		new Thread() {
			public void run() {
				ArrayList answer_ids = new ArrayList();
				answer_ids.add(Long.valueOf(answer_id));
				KApplication.session.getPollVoters(owner_id, poll_id,
						answer_ids, 0L, user_page_size, fields, is_board,
						voters_callback, PollVotersActivity.this);
			}
		}.start();
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// An empty list never triggers paging.
			if (totalItemCount == 0) {
				return;
			}
			// what is the bottom item that is visible
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 2;
			if (loadMore && state == 0) {
				Log.i("Kate.PollVotersActivity", "Loading more");
				// Set before the request starts so later onScroll calls don't start duplicate
				// loads.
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

	@Override
	protected void onDestroy() {
		lv_user_list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 23 is handled in onOptionsItemSelected as a refresh.
		menu.add(0, 23, 500, R.string.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 23:
			this.refreshInThread();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The clicked row's view tag is read as the User to open.
			User u = (User) view.getTag();
			Helper.ShowProfile(u.uid, PollVotersActivity.this);
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
				long id) {
			// Menu codes 1–3 select the action in the dialog's switch: messages, a new message, or
			// copying the profile link.
			final String profile_id =  Long.toString(((User) v.getTag()).uid);
			ArrayList menuItems = new ArrayList();			

			menuItems.add(new MenuItemDetails(R.string.label_replies, 1));			
			menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
			menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 3));
			final ArrayList f_menuItems = menuItems;

			Dialog dialog= new AlertDialog.Builder(PollVotersActivity.this).setItems(
					MenuItemDetails.toArray(menuItems),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (((MenuItemDetails) f_menuItems.get(which)).code) {
							case 1:
								Helper.showMessages(Long.parseLong(profile_id), PollVotersActivity.this);
								break;
							case 2:
								ProfileFragment.showNewMessage(profile_id, PollVotersActivity.this);
								break;
							case 3:
								Helper.copyProfileLink(profile_id, PollVotersActivity.this);
								break;
							}
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			return true;
		}
	};

	private void loadMore() {
		new Thread() {
			public void run() {
				if (KApplication.session == null)
					return;

				// The offset is the count already loaded; with 50 voters shown the next request
				// starts at 50.
				long offset = voters.size();

				ArrayList answer_ids = new ArrayList();
				answer_ids.add(Long.valueOf(answer_id));
				KApplication.session.getPollVoters(owner_id, poll_id,
						answer_ids, offset, user_page_size, fields, is_board,
						voters_load_more_callback, PollVotersActivity.this);
			}
		}.start();
	}

	private Callback voters_load_more_callback = new Callback(this) {
		@Override
		public void ready(Object obj) {
			if (PollVotersActivity.this == null)
				return;

			ArrayList users = (ArrayList) obj;
			// A non-empty page is appended and paging reopens. An empty or null page sets state 3,
			// which stops further scroll loads.
			if (users != null && users.size() > 0) {
				KApplication.db.createOrUpdateUsers(users);
				Iterator i = users.iterator();
				while (i.hasNext()) {
					User u = (User) i.next();
					voters.add(u);
				}
				displayDataInUI(voters);
				state = 0;
			} else {
				state = 3;
			}

			showProgressBar(false);
		}

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			// After an error paging stays blocked until a refresh succeeds.
			state = 2;
			showProgressBar(false);
		}
	};

	private void displayDataInUI(final ArrayList users) {
		// Nothing is posted once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				displayData(users);
			}
		});
	}

	private void displayData(ArrayList users) {
		try {

			// The adapter is created on first data and reused; each call passes the whole
			// accumulated list.
			if (adapter == null) {
				adapter = new UsersListAdapter(this);
				lv_user_list.setAdapter(adapter);
			}

			adapter.displayData(users);
		} catch (Exception ex) {
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}

}
