/*
 * Lists the account's blacklisted users, lets the user open a profile or remove someone, and
 * offers static helpers to add or remove a user from the blacklist from any screen. Loading runs
 * on a new thread; the callback stores the uids in ids, saves the users to the database and
 * rebuilds the adapter on the UI thread. Removal drops the uid locally first, then calls the
 * server, and reloads the list if that fails. The static helpers toggle BaseActivity's progress
 * bar, toast on the UI thread and report the outcome through BlackListCallback.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class BlackListActivity extends BaseActivity {

	/**
	 * Uids in display order; each redraw builds a new FriendsListAdapter from this list.
	 */
	private ArrayList<Long> ids = new ArrayList<Long>();
	private ListView lv_black_list;
	private FriendsListAdapter adapter;
	/**
	 * Passed to getBlackList as the number of entries to request.
	 */
	private long count = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);
        setHeaderTitle(R.string.label_black_list);
		setupRefreshButton();
		lv_black_list = (ListView) findViewById(R.id.lv_black_list);
		lv_black_list.setOnItemClickListener(itemClickListener);
		refreshInThread();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}
	
	public void refreshInThread(){
		new Thread(){
			public void run() {
				showProgressBar(true);
				KApplication.session.getBlackList(null, count, callback, BlackListActivity.this);
			};
		}.start();
	}
	
	@SuppressWarnings("unchecked")
	private Callback callback= new Callback(this){
		public void ready(Object result) {
			ArrayList<User> list = (ArrayList<User>) result;
			// A null result empties the list rather than keeping stale rows.
			if (list!=null){
				fillItems(list);
			}
			else{
				ids.clear();
			}
			displayData();
			showProgressBar(false);
		};
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			Helper.reportError(ex);
			showProgressBar(false);
		};
	};
	
	private void fillItems(ArrayList<User> item_list){
		// A new list replaces the old one, so the adapter now shown keeps its own list until Ready
		// installs a new adapter.
		ids = new ArrayList<Long>();
		if (item_list==null)
			return;
		for (User user : item_list)
			ids.add(user.uid);
		KApplication.db.createOrUpdateUsers(item_list);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View v,
				int position, long id) {
			final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
			menus.add(new MenuItemDetails(R.string.label_open_profile, 1));
			menus.add(new MenuItemDetails(R.string.label_delete_from_blacklist, 2));
			// Row tags hold the uid string and the display name used as the dialog title.
			String strUid = (String) v.getTag();
			String name = (String) v.getTag(R.id.name);
			final long uid = Long.parseLong(strUid);
			AlertDialog alert = new AlertDialog.Builder(BlackListActivity.this).setTitle(name).setItems(MenuItemDetails.toArray(menus),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int choosenCode = menus.get(which).code;
						switch (choosenCode) {
						case 1:
							Helper.ShowProfile(uid, BlackListActivity.this);
							break;
						case 2:
							removeItem(uid);
							break;

						default:
							break;
						}
					}
				}).create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}};
		
	private void removeItem(final long uid){
		// The long uid autoboxes to Long, so this calls remove(Object) and removes by value, not
		// by index.
		ids.remove(uid);
		notifyDataSetChanged();
		removeFromBlackList(String.valueOf(uid), this, 
				new BlackListCallback(){
					@Override
					public void onCompleted(boolean success) {
						// On failure the local list no longer matches the server, so it is loaded
						// again.
						if (!success)
							refreshInThread(); //Не удалось удалить из чёрного списка - перезагружаем список
					}});
	}

	private void notifyDataSetChanged(){
		displayData();
	}
	
	private void displayData(){
		if (isFinishing())
			return;
		// Callbacks arrive off the UI thread, so the adapter swap is posted; it is skipped once
		// the activity is finishing.
		runOnUiThread(new Ready());
	}
	
	private class Ready implements Runnable
	{
		public void run() {
			// A new adapter each time picks up the current ids list, including a replaced one.
			adapter = new FriendsListAdapter(ids, BlackListActivity.this);
			if (BlackListActivity.this.lv_black_list!=null)
				BlackListActivity.this.lv_black_list.setAdapter(adapter);
		}
	}

	public interface BlackListCallback{
		public void onCompleted(boolean success);
	}
	
	/**
	 * Returns silently on a null uid or context; Long.parseLong runs on the caller's thread, so a
	 * malformed uid throws before any request starts. The server call runs on a new thread and the
	 * result comes back through the callback.
	 */
	public static void AddToBlackList(String strUid, final FragmentActivity context, final BlackListCallback blackListCallback){
		if (strUid==null || context==null)
			return;
		if (context instanceof BaseActivity)
			((BaseActivity)context).showProgressBar(true);

		final long inputUid = Long.parseLong(strUid);
		
		Callback callback= new Callback(context){
			public void ready(Object result) {
				if (context!=null && context instanceof BaseActivity)
					((BaseActivity)context).showProgressBar(false);
				
				if (context!=null && !context.isFinishing())
					context.runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(context, R.string.label_blacklisted, Toast.LENGTH_LONG).show();
						}});
				
				if (blackListCallback!=null)
					blackListCallback.onCompleted(true);
			};
			@Override
			public void error(Throwable ex) {
				if (context!=null && context instanceof BaseActivity)
					((BaseActivity)context).showProgressBar(false);
				
				// An "already blacklisted" message gets its own toast instead of the default error
				// handling, but the outcome still counts as failure.
				if (ex!=null && ex.getMessage()!=null && ex.getMessage().contains("already blacklisted") && context!=null && !context.isFinishing()){
					context.runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(context, R.string.label_already_blacklisted, Toast.LENGTH_LONG).show();
						}});
				}
				else
					super.error(ex);
				
				// Called on both paths so the caller always learns the outcome.
				if (blackListCallback!=null)
					blackListCallback.onCompleted(false);
			};
		};

		//Запускаем поток
		new Thread(){
			public void run() {
				KApplication.session.addToBlackList(inputUid, callback, context);
			}
		}.start();
	}
	
	/**
	 * Mirrors AddToBlackList with deleteFromBlackList and a different success toast; every error
	 * goes to the default handling.
	 */
	public static void removeFromBlackList(String strUid, final FragmentActivity context, final BlackListCallback blackListCallback){
		if (strUid==null || context==null)
			return;
		if (context instanceof BaseActivity)
			((BaseActivity)context).showProgressBar(true);

		final long inputUid = Long.parseLong(strUid);
		
		Callback callback= new Callback(context){
			public void ready(Object result) {
				if (context!=null && context instanceof BaseActivity)
					((BaseActivity)context).showProgressBar(false);
				
				if (context!=null && !context.isFinishing())
					context.runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(context, R.string.user_unblacklisted, Toast.LENGTH_LONG).show();
						}});
				
				if (blackListCallback!=null)
					blackListCallback.onCompleted(true);
			};
			@Override
			public void error(Throwable ex) {
				if (context!=null && context instanceof BaseActivity)
					((BaseActivity)context).showProgressBar(false);
				
				super.error(ex);
				
				// removeItem relies on this false to reload the list.
				if (blackListCallback!=null)
					blackListCallback.onCompleted(false);
			};
		};

		//Запускаем поток
		new Thread(){
			public void run() {
				KApplication.session.deleteFromBlackList(inputUid, callback, context);
			}
		}.start();
	}	
}
