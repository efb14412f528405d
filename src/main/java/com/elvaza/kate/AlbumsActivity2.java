/*
 * Hosts one AlbumsFragment in R.id.container and hands the refresh button and the options menu on
 * to it. Without a session it closes before any layout is set, and fragment then stays null.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import su.ynd.kate81.R;

/**
 * Hosts an AlbumsFragment; the intent's extras (com.elvaza.kate.owner_id, select_mode,
 * select_for_move) become its arguments.
 */
public class AlbumsActivity2 extends BaseActivity {
    private AlbumsFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AlbumsFragment.onCreate parses the user id from the session, so the screen must not
        // reach the fragment without one.
        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.market_albums_activity);
        setHeaderTitle(R.string.albums);
        setupMenuButton();
        setupRefreshButton();
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up first and a new one is only added on a fresh start, avoiding a second copy.
        fragment = (AlbumsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = new AlbumsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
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
        // fragment is null when onCreate finished early without a session.
        if (fragment != null)
            fragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null && fragment.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }
}
