/*
 * Hosts a MessagesFragment and forwards refresh, menu building and item selection to it. A
 * group_id extra of 0 gives the user's own dialogs with a search button; any other value creates a
 * LongPoll for that community, which onStart starts and onStop stops, so it runs only while the
 * screen is visible. The fragment is looked up by tag first, so a recreated activity keeps the one
 * the fragment manager restored instead of adding a second.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import su.ynd.kate81.R;

/**
 * The dialog list, a MessagesFragment. With extra group_id it is a community's inbox, read through
 * the community's token session, and a long poll of that community runs while it is shown.
 */
public class DialogsActivity extends BaseActivity {
	private MessagesFragment fragment;
	private LongPoll groupLongPoll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogs_activity);
		long group_id = getIntent().getLongExtra("group_id", 0);
		// A community inbox needs the community's token, stored by GroupActivity.
		if (KApplication.session == null || KApplication.getSession(group_id) == null) {
			// Without the user's session or the chosen session the screen closes before building
			// anything.
			finish();
			return;
		}
		setHeaderTitle(group_id != 0 ? R.string.messages_in_group : R.string.label_menu_messages);
		setupMenuButton();
		setupRefreshButton();
		if (group_id == 0)
			setupSearchButton();
		else
			groupLongPoll = new LongPoll(group_id);

		fragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag("MessagesFragment");
		if (fragment == null) {
			fragment = new MessagesFragment();
			Bundle args = new Bundle();
			// The fragment reads group_id from its arguments to know which inbox to show.
			args.putLong("group_id", group_id);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "MessagesFragment").commitAllowingStateLoss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (groupLongPoll != null)
			groupLongPoll.start();
	}

	@Override
	public void onStop() {
		// The poll stops before super.onStop so it no longer runs once the screen is hidden.
		if (groupLongPoll != null)
			groupLongPoll.stop();
		super.onStop();
	}

	@Override
	protected void onRefreshButton() {
		if (fragment != null)
			fragment.onRefreshButton();
	}

	@Override
	protected void onSearchButton() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("com.elvaza.kate.search_messages", true);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so the menu is shown with whatever the fragment added.
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (fragment != null)
			fragment.fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment gets the first chance at the item; only items it does not handle fall
		// through to the base activity.
		if (fragment != null && fragment.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}
}
