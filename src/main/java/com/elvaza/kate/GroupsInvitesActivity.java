/*
 * Shows the current session's group invitations in a list. onCreate starts the load on a
 * background thread; the callback collects the ids of the users who sent the invitations, asks for
 * those users to be fetched, and hands the groups to the UI thread, where they are appended to the
 * adapter. Tapping a row stores that group in the local database and opens its page.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class GroupsInvitesActivity extends BaseActivity {
	private ListView group_list;
	private GroupsInvitesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (KApplication.session==null){
			finish();
			return;
		}
		setContentView(R.layout.groups_invites_activity);
		setHeaderTitle(R.string.title_groups_invites);
		
		group_list=(ListView) findViewById(R.id.lv_groups);
		group_list.setOnItemClickListener(onItemClickListener);
		adapter=new GroupsInvitesAdapter(this);
		group_list.setAdapter(adapter);

		refreshInThread();
		setButtonsBg();
	}
	@Override
	protected void onDestroy(){
		// The adapter is destroyed and nulled here, which is why displayData checks for null
		// before adding results that arrive late.
		if (adapter!=null){
			adapter.Destroy();
			adapter=null;
		}
		
		super.onDestroy();
	}
	private void refreshInThread(){
		new Thread(){
			@Override
			public void run() {
				// Shown before the request so the bar covers the whole load; the callback hides it
				// on both success and error.
				showProgressBar(true);
				KApplication.session.getGroupsInvites(null, null, callback, GroupsInvitesActivity.this);
			}
		}.start();
	}
	private void requeryOnUiThread(final ArrayList groups){
		// Results that arrive after the activity has begun finishing are dropped.
		if (isFinishing())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					displayData(groups);
				} catch (Throwable e) {
					e.printStackTrace();
                    Helper.reportError(e);
				}				
			}
		});
	}
	private void displayData(ArrayList groups){
		if (adapter!=null) adapter.addData(groups);				
	}
	
	private Callback callback=new Callback(this){
		@Override
		public void ready(Object result) {
			ArrayList groups=(ArrayList)result;
			// записываем в таблицу users
			if (groups!=null && groups.size()>0) {
				ArrayList missing_uids=new ArrayList();
				for (Group group:(ArrayList<Group>)groups){
					// Only positive invited_by values are collected; null and 0 are skipped.
					if (group.invited_by!=null && group.invited_by>0)
					missing_uids.add(group.invited_by);
				}
				KApplication.getMissingUsers(missing_uids);
			}
			requeryOnUiThread(groups);
			showProgressBar(false);
		}
		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The row view's tag carries its Group, and rows without one ignore the tap.
			Group group=(Group)arg1.getTag();
			if (group!=null){
				// The group is written to the database before its page is opened with only its
				// gid.
				KApplication.db.createOrUpdateGroup(group, false);
				Intent intent=new Intent();
				intent.setClass(GroupsInvitesActivity.this, GroupActivity.class);
				intent.putExtra("com.elvaza.kate.group_id", group.gid);
				startActivity(intent);
			}
		}
	};
}
