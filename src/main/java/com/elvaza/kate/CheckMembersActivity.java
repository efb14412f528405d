/*
 * Lists the current user's friends from the local database with a search box and lets the user
 * tick rows. The ticks either start a new chat or, in invite mode, go back to the caller as a
 * selection. Ticked ids live in the "checked" map, which FriendsCursorAdapter also receives.
 * Tapping a row toggles an entry there, and the next button turns the map's values into the
 * result. If the database holds no friends yet, they are fetched from the session on a background
 * thread, stored, and the list is filtered again with the current search text. When neither mode
 * flag is set, tapping a row opens a profile and the next button is hidden.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import su.ynd.kate81.R;

public class CheckMembersActivity extends BaseActivity {
	private Button btn_next;
	private EditText filterText;
	private ListView lv_user_list;
	private ImageButton btn_clear;
	/**
	 * Together with friends_invite, this flag decides whether tapping a row ticks it or opens the
	 * profile.
	 */
	private boolean new_chat;
	private boolean friends_invite=false;
	private long uid;
	private ScrollPauser pauser;
	private FriendsCursorAdapter check_members_adapter;
	
	private Cursor cursor=null;
	/**
	 * Maps each ticked user id string to itself, so a second tap can find and remove it and the
	 * values form the result list.
	 */
	private HashMap checked=new HashMap();
	/**
	 * Holds the last constraint passed to runQuery. It lets the list be filtered again after a
	 * fetch without losing the search text, and lets unchanged text skip filtering.
	 */
	private CharSequence current_filter = "";
	
	public CheckMembersActivity(){
		super();

        // Created here so the scroll listener registered in onCreate always has a pauser to report
        // to.
        pauser = new ScrollPauser();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Each row's tag holds the user id as a string.
				String user_id=(String) view.getTag();
			if (new_chat || friends_invite) {
				checkUser(user_id);
			} else {
				Helper.ShowProfile(user_id, CheckMembersActivity.this);
			}
		}
	};
	private AbsListView.OnScrollListener scrollListener= new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
		
	};
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Collection coll_values=checked.values();
			ArrayList<String> arr_checked=new ArrayList<String>(coll_values);
			// Invite mode returns the selection to the caller as "com.elvaza.kate.user_ids", even
			// when it is empty.
			if(friends_invite){
				Intent intent = new Intent();
				intent.putExtra("com.elvaza.kate.user_ids", arr_checked);
				setResult(RESULT_OK, intent);
				finish();
				return;
			}
			// Outside invite mode, an empty selection only shows a toast and leaves the screen
			// open.
			if(arr_checked.size()==0){
				Toast.makeText(CheckMembersActivity.this, getString(R.string.toast_please_select_chat_members),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The picker closes before the next screen starts, whichever branch follows.
			finish();
			if (arr_checked.size()==1) {
				// A single pick opens a one-to-one message screen for that id instead of creating
				// a chat.
				Helper.showMessages(Long.parseLong(arr_checked.get(0)), CheckMembersActivity.this);
				return;
			}
			CheckMembersActivity.this.startActivity(new Intent(CheckMembersActivity.this, CreateChatActivity.class).putExtra("com.elvaza.kate.chat_members", arr_checked));
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		uid = Long.parseLong(KApplication.session.getMid());
		setContentView(R.layout.check_friends_list);
		// The assignment inside the condition both stores the invite flag and picks the title.
		if(friends_invite=getIntent().getBooleanExtra("com.elvaza.kate.friends_invite", false)){
			setHeaderTitle(R.string.label_invite_friends);
		} else {
			setHeaderTitle(R.string.title_members_select);
		}
		new_chat=getIntent().getBooleanExtra("com.elvaza.kate.new_chat", false);
		lv_user_list=(ListView)findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnScrollListener(scrollListener);
		btn_next=(Button)findViewById(R.id.btn_save);
		if(friends_invite){
			btn_next.setText(R.string.label_select);
		}else{
			btn_next.setText(R.string.label_create_chat);
		}
		btn_next.setOnClickListener(nextClickListener);
		// The button is shown only when rows can be ticked.
		btn_next.setVisibility((new_chat || friends_invite)? View.VISIBLE : View.GONE);
		filterText=(EditText)findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);
		findViewById(R.id.friend_search).setVisibility(View.VISIBLE);
		btn_clear=(ImageButton)findViewById(R.id.clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterText.setText("");
			}
		});
		displayData();
	}
	
	private void displayData(){
		try {
			// Queries with an empty filter. On an empty result the fetch starts in the background
			// and the adapter is still built on the empty cursor; the fetch refreshes it later.
			cursor = KApplication.db.fetchFriends(uid, "", false);
			if (cursor.getCount() == 0)
				fetchFriends();
			startManagingCursor(cursor);
			check_members_adapter=new FriendsCursorAdapter(this, cursor, checked);
			// Each query records its constraint and stops managing the previous cursor before
			// managing the new one, so only the newest cursor stays under the activity's
			// management.
			check_members_adapter.setFilterQueryProvider(new FilterQueryProvider(){

				@Override
				public Cursor runQuery(CharSequence constraint) {
					current_filter=constraint;
					stopManagingCursor(cursor);
					cursor = KApplication.db.fetchFriends(uid, constraint.toString(), false);
					startManagingCursor(cursor);
					return cursor;
				}
			});
			lv_user_list.setAdapter(check_members_adapter);
		} catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/** Friends are stored when the friends list opens; until then they are fetched here. */
	private void fetchFriends() {
		new Thread() {
			@Override
			public void run() {
				KApplication.session.getFriends(uid, "first_name,last_name,photo_100,online", new Callback(CheckMembersActivity.this) {
					@Override
					public void ready(Object result) {
						// Stores the fetched friends first, then re-runs the current filter on the
						// UI thread so the adapter picks up the new rows.
						KApplication.db.createFriends((ArrayList<User>) result, uid);
						runOnUiThread(new Runnable() {
							public void run() {
								check_members_adapter.getFilter().filter(current_filter);
							}
						});
					}
				}, CheckMembersActivity.this);
			}
		}.start();
	}

	private void checkUser(String user_id) {
		if(checked.containsKey(user_id)){
			checked.remove(user_id);
		}else{
			// Unticking always works. Adding has no limit for a new chat, but invite mode stops at
			// 15. For example, with 15 ticked, tapping a sixteenth row does nothing, while tapping
			// a ticked row unticks it.
			if (new_chat || (friends_invite && checked.size()<15)) {
				checked.put(user_id, user_id);
			}
		}
		// The adapter stays null if displayData threw before creating it.
		if (check_members_adapter!=null) {
			check_members_adapter.notifyDataSetChanged();
		}
		checkTextForNextButton();
	}

	/**
	 * Outside invite mode, one pick labels the button as a direct dialog and any other count as
	 * chat creation, matching the branches in nextClickListener; invite mode keeps its select
	 * label.
	 */
	private void checkTextForNextButton() {
		if (friends_invite) {
			return;
		}
		if (checked.size()==1) {
			btn_next.setText(getText(R.string.label_go_dialog));
		} else {
			btn_next.setText(getText(R.string.label_create_chat));
		}
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Text equal to current_filter is not filtered again. The clear button shows only
			// while the box holds text.
			if(s!=null && !s.toString().equals(current_filter)){
				((CursorAdapter)lv_user_list.getAdapter()).getFilter().filter(s);
				if(btn_clear!=null)
					btn_clear.setVisibility(s.length()>0? View.VISIBLE : View.GONE);
			}
		}

	};
	
	@Override
	public void onDestroy() {
		// Detaches the adapter and the text watcher before the activity is torn down.
		if(lv_user_list!=null){
			lv_user_list.setAdapter(null);
		}
		if(filterText!=null){
			filterText.removeTextChangedListener(filterTextWatcher);
		}
		super.onDestroy();
	}
	
	
}
