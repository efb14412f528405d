/*
 * Shows the current account's friends grouped by birthday, built from the local database, and
 * refreshes that data from the server. onCreate shows stored data at once, then fetches only if
 * the last refresh is older than a day; the refresh button and menu item force a fetch. Each fetch
 * runs on a new thread, and the callback writes friends to the database and redraws on the UI
 * thread. Tapping a friend opens the profile, a long press offers profile or new message, and
 * header rows are ignored.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class BirthdaysActivity extends BaseActivity {

	/**
	 * Friend fields requested from the server; BirthdayService requests the same list.
	 */
	public static String fields = "first_name,last_name,photo_100,bdate";
	/**
	 * Parsed from the session in onCreate; null before that.
	 */
	private Long user_id = null;

	private ListView lv_user_list;

	BirthdayHelper birthdayHelper = new BirthdayHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a session there is no account to show, so the activity closes before inflating
		// its layout.
		if (KApplication.session==null){
			finish();
			return;
		}

		setContentView(R.layout.friends_list2);
        setHeaderTitle(R.string.label_birthdays);

        setupRefreshButton();

		lv_user_list = (ListView) findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
		lv_user_list.setOnItemClickListener(onItemClickListener);

        user_id = Long.parseLong(KApplication.session.getMid());
        
        // Stored data is drawn before any fetch so rows appear immediately.
        displayData();
        refreshInThreadSometimes();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}

	void refreshInThread(){
		new Thread(){
			@Override
			public void run() {
				showProgressBar(true);
				KApplication.session.getFriends(user_id, fields, callback, BirthdaysActivity.this);
			}
		}.start();
	}

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
			// The adapter tags friend rows with the uid string and header rows with null.
			String strUid = (String) v.getTag();
			if (strUid==null) //Клик на заголовке
				return false;
			
			final ArrayList<MenuItemDetails> menu = new ArrayList<MenuItemDetails>();
			menu.add(new MenuItemDetails(R.string.label_open_profile, 1));
			menu.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(Helper.getBaseActivity(BirthdaysActivity.this)).setItems(MenuItemDetails.toArray(menu),	
				
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen position maps back to an action code through the same list,
						// so menu order does not affect which action runs.
						int choosenCode = menu.get(which).code;
						switch (choosenCode) {
						case 1:
							Helper.ShowProfile(strUid, BirthdaysActivity.this);
							break;

						case 2:
							ProfileFragment.showNewMessage(strUid, BirthdaysActivity.this);
							break;
						}
					}
				});
			AlertDialog alert = alertDialog.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();

			return true;
		}
	};
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View v,	int position, long id) {
			String strUid = (String) v.getTag();
			if (strUid==null) //клик на заголовке, игнорируем
				return;
			Helper.ShowProfile(strUid, BirthdaysActivity.this);
		}
	};
	
	@SuppressWarnings("unchecked")
	private Callback callback = new Callback(this){
		public void ready(Object result) {
			ArrayList<User> friends = (ArrayList<User>) result;
			// The database write happens on the callback's thread; only the view updates are
			// posted to the UI thread, and they are skipped once the activity is finishing.
			KApplication.db.createFriends(friends, user_id);
			if (!isFinishing())
				runOnUiThread(new Runnable(){
					public void run() {
						displayData();
						showProgressBar(false);
					}});
		};
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		};
	};

	/**
	 * The first call creates the adapter and scrolls to the index from getDayToSelect; later calls
	 * swap data into the same adapter so the scroll position stays. Failures become a toast
	 * instead of a crash.
	 */
	private void displayData() {
    	try {
			ArrayList<Object[]> tree = birthdayHelper.buildBirthdayTree(user_id, this);
			BirthdaysListAdapter adapter = (BirthdaysListAdapter) lv_user_list.getAdapter();
			if (adapter==null){
				adapter = new BirthdaysListAdapter(tree, this);
				lv_user_list.setAdapter(adapter);
				int day_to_select = BirthdayHelper.getDayToSelect(tree);
				lv_user_list.setSelection(day_to_select);
			}
			else{
				adapter.displayNewData(tree);
			}
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
        
	}

	/**
	 * One day in milliseconds: 1000*60*60*24 = 86,400,000, which fits in int arithmetic.
	 */
	long max_period=1000*60*60*24;
	void refreshInThreadSometimes() {
		long now =  System.currentTimeMillis();
		long last = BirthdayHelper.getLastRefresh(BirthdaysActivity.this, user_id);
		// A last refresh of 0 always triggers a fetch; the stamp is written when the request is
		// launched, so the next automatic fetch waits a day whatever the outcome.
		if (now - last > max_period ){
			refreshInThread();
			BirthdayHelper.updateLastRefresh(BirthdaysActivity.this, user_id);}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 23 is the one onOptionsItemSelected matches; 500 is its sort order.
        menu.add(0, 23, 500, R.string.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==23){
			refreshInThread();
		}
		return super.onOptionsItemSelected(item);
	}

}
