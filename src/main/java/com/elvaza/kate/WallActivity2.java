/*
 * A thin host around WallFragment. It finishes at once when there is no session. On a fresh start
 * it builds the fragment's arguments from its extras. It forwards refresh and the options menu to
 * the fragment. After a restore, the fragment already attached to the container is reused and the
 * extras are not read again.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import su.ynd.kate81.R;

/**
 * Hosts WallFragment for the wall in extra com.elvaza.kate.user_id (a string; mine without it).
 * Extras com.elvaza.kate.is_suggest (the community takes suggested posts) and show_suggested
 * (open on them) go to the fragment.
 */
public class WallActivity2 extends BaseActivity {
    private WallFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.docs_activity);
        setHeaderTitle(R.string.title_wall_info);
        setupMenuButton();
        setupRefreshButton();
        // The fragment manager is consulted only after a restore; a null result still builds a new
        // fragment.
        fragment = savedInstanceState != null ? (WallFragment) getSupportFragmentManager().findFragmentById(R.id.container) : null;
        if (fragment != null)
            return;
        String user_id = getIntent().getStringExtra("com.elvaza.kate.user_id");
        Bundle b = new Bundle();
        // user_id arrives as a string but the fragment takes a long, so "-5" becomes -5. Without
        // the extra, the signed-in user's id is used.
        b.putLong("com.elvaza.kate.user_id", Long.parseLong(user_id != null ? user_id : KApplication.session.getMid()));
        b.putBoolean("com.elvaza.kate.is_suggest", getIntent().getBooleanExtra("com.elvaza.kate.is_suggest", false));
        b.putBoolean("show_suggested", getIntent().getBooleanExtra("show_suggested", false));
        fragment = new WallFragment();
        fragment.setArguments(b);
        // commitAllowingStateLoss lets the add go through even after the activity's state was
        // saved.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onRefreshButton() {
        fragment.onRefreshButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return fillMenuItems(menu);
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        return fragment.fillMenuItems(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return fragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
