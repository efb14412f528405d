/*
 * Hosts a FollowersFragment in R.id.container, configured from the user_id and followers extras,
 * and forwards refresh and menu events to it. The followers flag also picks the header title. On
 * recreation it reuses the fragment the manager restored instead of adding a new one.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class FollowersActivity2 extends BaseActivity {
    private FollowersFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.followers_activity);

        // The user id defaults to 0 when the extra is missing.
        long user_id = getIntent().getLongExtra("com.elvaza.kate.user_id", 0);
        boolean followers = getIntent().getBooleanExtra("com.elvaza.kate.followers", false);

        setHeaderTitle(followers ? R.string.label_followers : R.string.label_subscribers);
        setupMenuButton();
        setupRefreshButton();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment; looking it up
        // prevents a second copy from being stacked in the container.
        if (savedInstanceState != null)
            fragment = (FollowersFragment) fragmentManager.findFragmentById(R.id.container);
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragment = new FollowersFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("com.elvaza.kate.user_id", user_id);
            arguments.putBoolean("com.elvaza.kate.followers", followers);
            fragment.setArguments(arguments);

            fragmentTransaction.add(R.id.container, fragment);
            // Commits even if state has already been saved, so the add is not rejected at that
            // point.
            fragmentTransaction.commitAllowingStateLoss();
        }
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
        // Menu items come entirely from the fragment; before the fragment exists, the menu is left
        // as the base class built it.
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
}
