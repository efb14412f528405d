/*
 * A two-step picker for which friends to sync, writing into SyncActivity's static syncSettings. In
 * the first step, choosing all friends closes the screen with sync_type 0. Choosing friend lists
 * hides the radio buttons and loads the lists on a background thread, building one checkbox per
 * list, prechecked from the saved selection. In the second step, OK requires at least one checked
 * list and then stores type 1 and the checked ids.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elvaza.kate.api.FriendsList;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class SyncSelectionActivity extends BaseActivity{
	private RadioGroup rg_radiobuttons_placeholder; 
	private LinearLayout ll_checkgroups_placeholder;
	private RadioButton rb_all_friends;
	private RadioButton rb_friends_groups;
	private Button start_button;
	/**
	 * 0 is the radio-button step and 1 is the list step; the value only ever moves forward.
	 */
	int step = 0;
	/**
	 * Starts empty and is filled only by the checkbox listener, including during prechecking.
	 */
	private ArrayList checkedGroups= new ArrayList();
	private ArrayList friendsList;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_selection);
		setHeaderTitle(R.string.sync_contacts);

		start_button = (Button)findViewById(R.id.btn_done);
		start_button.setText(R.string.ok);
		start_button.setOnClickListener(listener);
        rg_radiobuttons_placeholder = (RadioGroup)findViewById(R.id.rg_radiobuttons_placeholder);
		rb_all_friends = (RadioButton)findViewById(R.id.rb_all_friends);
        rb_friends_groups = (RadioButton)findViewById(R.id.rb_friends_groups);
        // Any type other than 0 or 1 leaves both radio buttons unchecked, and OK then goes on to
        // the list step.
        rb_all_friends.setChecked(SyncActivity.syncSettings.sync_type == 0);
        rb_friends_groups.setChecked(SyncActivity.syncSettings.sync_type == 1);
        ll_checkgroups_placeholder = (LinearLayout) findViewById(R.id.ll_checkgroups_placeholder);
        findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
	}
	
	private View.OnClickListener listener=new View.OnClickListener() {
		public void onClick(View v) {
			if(step == 0){
				if(rb_all_friends.isChecked()){
					finish();
					// finish() only schedules closing, so this assignment still takes effect.
					SyncActivity.syncSettings.sync_type = 0;
				} else {
					showFriendsGroups();
				}
				step = 1;
			}
			else if(step == 1){
				// An empty selection keeps the screen open and shows a warning.
				if (checkedGroups.size() == 0){
					Toast.makeText(SyncSelectionActivity.this, R.string.sync_select_warning, Toast.LENGTH_LONG).show();
                } else {
                    finish();
					SyncActivity.syncSettings.sync_type = 1;
					// This activity's own list object becomes the shared setting.
					SyncActivity.syncSettings.checkedGroups = checkedGroups;
				}
			}
		}
	};
	
	private void showFriendsGroups(){
		ll_checkgroups_placeholder.setVisibility(View.VISIBLE);
		// Lists are fetched only if none are loaded yet or the last result was empty.
		if(friendsList == null || friendsList.size() == 0)
			getFriendsList();
		rg_radiobuttons_placeholder.setVisibility(View.GONE);
	}
	
	private void getFriendsList(){ 
		showProgressBar(true);
		new Thread(){ 
			public void run() { 
				KApplication.session.friendsLists(null, false, callback_friendsLists, SyncSelectionActivity.this);
			} 
		}.start();
	}
	
	private Callback callback_friendsLists = new Callback(this) {
		public void ready(Object list) { 
			// This may run off the UI thread, so building the checkboxes is posted through
			// runOnUiThread.
			friendsList=(ArrayList)list;
			showProgressBar(false);
			if (friendsList!=null){
				generateGroupsCheckboxes();
			}
		}
		public void error(Throwable e) {
			showProgressBar(false);
			super.error(e);
		}
	};
	private void generateGroupsCheckboxes(){
		runOnUiThread(new Runnable() {
			public void run() {
				CheckBox cb;
				ll_checkgroups_placeholder.removeAllViews();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				for (int i = 0; i < friendsList.size(); i++) { 
					cb = new CheckBox(SyncSelectionActivity.this);
					cb.setText(((FriendsList) friendsList.get(i)).name);
					// The list id is cast to int so the tag boxes as an Integer, which matches the
					// values in checkedGroups and in the saved settings.
					cb.setTag((int) ((FriendsList) friendsList.get(i)).lid);
					cb.setOnCheckedChangeListener(cb_listener);
					cb.setLayoutParams(params);
					ll_checkgroups_placeholder.addView(cb); 
					// The listener is attached before setChecked, so each prechecked box also adds
					// its id to checkedGroups.
					cb.setChecked(SyncActivity.syncSettings.checkedGroups.contains((int) ((FriendsList) friendsList.get(i)).lid));
				}
			}
		});
	}

	private CompoundButton.OnCheckedChangeListener cb_listener=new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keeping the id as an Integer makes remove() below remove by value, not by index.
			Integer group_id = (Integer) buttonView.getTag();
			//Если в таге нет group_id, то все плохо
			if(group_id == null) return;

			if (isChecked) {
				checkedGroups.add(group_id);
			} else {
				checkedGroups.remove(group_id);
			} 
		}
	};

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
}
