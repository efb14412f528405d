/*
 * Hosts the FavesActivity fragment in a container and gives it the screen's menu and refresh
 * buttons. The fragment is looked up in the container first and created only when absent. Refresh,
 * menu filling and item selection are each passed on to the fragment when it exists.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class FavesActivity2 extends BaseActivity {

    private FavesActivity fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faves_activity);
        setHeaderTitle(R.string.label_faves);
        setupMenuButton();
        setupRefreshButton();

        FragmentManager fm = getSupportFragmentManager();
        // Looking up the container first reuses a fragment restored after recreation, so only one
        // copy is ever added.
        fragment = (FavesActivity) fm.findFragmentById(R.id.container);
        if (fragment == null) {
            FragmentTransaction fts = fm.beginTransaction();
            fragment = new FavesActivity();
            fts.add(R.id.container, fragment);
            fts.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onRefreshButton() {
        if (fragment!=null)
            fragment.onRefreshButton();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true makes the menu show even when the fragment added no items.
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // The fragment supplies all menu entries; with no fragment the menu stays empty.
        if (fragment!=null)
            fragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment!=null)
            fragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }
}
