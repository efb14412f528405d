/*
 * Hosts a GroupsFragment that lists a user's groups, copying the launch intent's extras into the
 * fragment's arguments and forwarding header-button and options-menu events to it. onCreate must
 * run first, because it sets the fragment field that the refresh, menu and search handlers use,
 * either by finding the fragment the system restored or by creating a new one. Without a session
 * the activity closes at once.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class GroupsActivity2 extends BaseActivity {
    private GroupsFragment fragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// With no session there is nothing to load, so the activity closes before any layout is
		// inflated.
		if (KApplication.session==null){
			finish();
			return;
		}
		setContentView(R.layout.groups_activity);
		setHeaderTitle(R.string.groups);
		setupMenuButton();
		setupRefreshButton();
        Long user_id = getIntent().getLongExtra("com.elvaza.kate.user_id", 0);
        // An id of 0 means the extra was absent, so the session's own member id, parsed from its
        // string form, is used instead.
        if (user_id==0){
            //свои группы
            user_id = Long.parseLong(KApplication.session.getMid());
        }
        boolean select_group = getIntent().getBooleanExtra("com.elvaza.kate.select_group", false);
        boolean select_all = getIntent().getBooleanExtra("select_group_all", false);

        long repost_post_id = getIntent().getLongExtra("repost_post_id", 0);
        long repost_post_owner_id = getIntent().getLongExtra("repost_post_owner_id", 0);
        String wall_object = getIntent().getStringExtra("com.elvaza.kate.wall_object");
        // Search is offered only for plain browsing, not when the list is opened to pick a group.
        if (!select_group && !select_all)
            setupSearchButton();


        FragmentManager fm = getSupportFragmentManager();
        // After recreation the framework has already re-added the fragment to the container, so it
        // is reused; adding another would stack two lists, and its arguments are not rebuilt.
        if (savedInstanceState != null) {
            fragment = (GroupsFragment) fm.findFragmentById(R.id.container);
            if (fragment != null)
                return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        fragment = new GroupsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("com.elvaza.kate.user_id", user_id);
        bundle.putBoolean("com.elvaza.kate.select_group", select_group);
        bundle.putBoolean("select_group_all", select_all);
        bundle.putLong("repost_post_id", repost_post_id);
        bundle.putLong("repost_post_owner_id", repost_post_owner_id);
        bundle.putString("com.elvaza.kate.wall_object", wall_object);
        fragment.setArguments(bundle);
        ft.add(R.id.container, fragment);
        // commitAllowingStateLoss lets the add go through even after state was saved, though the
        // add may then be missing from that saved state.
        ft.commitAllowingStateLoss();
    }
    @Override
    protected void onRefreshButton(){
        if (fragment != null) fragment.refreshInThread();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}
    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Menu items come from the fragment; before it exists the fragment adds nothing, yet the
        // menu is still reported as shown.
        if (fragment != null) fragment.fillMenuItems(menu);
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null) fragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
	}
    @Override
    protected void onSearchButton(){
        fragment.onGroupSearch();
    }
}
