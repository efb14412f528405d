/*
 * Hosts a FriendsActivity fragment in R.id.container for the user id in the intent and forwards
 * refresh and menu events to it. The activity closes at once when there is no session. The search
 * button opens SearchActivity in user-search mode.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class FriendsActivity2 extends BaseActivity {
    private FriendsActivity fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Finishes before any layout is set when no session exists, so nothing below runs.
		if (KApplication.session==null){
			finish();
			return;
		}

        setContentView(R.layout.friends_activity);
        setHeaderTitle(R.string.label_menu_friends);

        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();

        // May be null when the extra is absent; it is passed on unchanged.
        String user_id = getIntent().getStringExtra("com.elvaza.kate.user_id");

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (savedInstanceState != null) {
			fragment = (FriendsActivity) fragmentManager.findFragmentById(R.id.container);
			// A fragment restored by the manager is reused, and returning here skips adding a
			// duplicate.
			if (fragment != null)
				return;
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragment = new FriendsActivity();
		Bundle arguments = new Bundle();
		arguments.putString("com.elvaza.kate.user_id", user_id);
		fragment.setArguments(arguments);

		fragmentTransaction.add(R.id.container, fragment);
		// Commits even if state has already been saved, so the add is not rejected at that point.
		fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onRefreshButton() {
        if (fragment != null)
            fragment.onRefreshButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        // The fragment's result is ignored, and the base class's answer is returned.
        if (fragment != null)
            fragment.onOptionsItemSelected(item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSearchButton() {
        Intent intent=new Intent(this, SearchActivity.class);
        // Tells SearchActivity to search for users.
        intent.putExtra("com.elvaza.kate.search_user", true);
        startActivity(intent);
    }
}
