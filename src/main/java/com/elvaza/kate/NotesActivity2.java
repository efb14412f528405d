/*
 * Takes the target user from the intent, defaulting to the logged-in id, and adds a NotesFragment
 * for that user. After recreation it reuses the restored fragment instead. The refresh button is
 * forwarded to that fragment.
 */
package com.elvaza.kate;

import android.os.Bundle;

import su.ynd.kate81.R;

/**
 * Hosts NotesFragment for the user in extra com.elvaza.kate.user_id (my notes without it).
 */
public class NotesActivity2 extends BaseActivity {
    private NotesFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docs_activity);
        setHeaderTitle(R.string.note);
        setupRefreshButton();
        // The default is computed even when the extra is present, so the session id string must
        // parse as a number here.
        long user_id = getIntent().getLongExtra("com.elvaza.kate.user_id", Long.parseLong(KApplication.session.getMid()));
        // After recreation the fragment manager has already re-added the fragment, so adding
        // another would stack a duplicate list.
        if (savedInstanceState != null) {
            fragment = (NotesFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null)
                return;
        }
        fragment = new NotesFragment();
        Bundle b = new Bundle();
        b.putLong("com.elvaza.kate.user_id", user_id);
        fragment.setArguments(b);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onRefreshButton() {
        fragment.onRefreshButton();
    }
}
