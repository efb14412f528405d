/*
 * Hosts a GiftsFragment for the user id given in the intent, reusing the fragment restored in the
 * container after recreation instead of adding a duplicate, and forwards refresh-button presses to
 * it.
 */
package com.elvaza.kate;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class GiftsActivity extends BaseActivity{
	private GiftsFragment fragment;
	private Long user_id;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifts_list_activity);
        setHeaderTitle(R.string.label_gifts);
        setupRefreshButton();

        user_id = getIntent().getLongExtra("com.elvaza.kate.user_id", 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only a recreated activity can already have the fragment attached to the container.
        if (savedInstanceState != null)
            fragment = (GiftsFragment) fragmentManager.findFragmentById(R.id.container);
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment  = new GiftsFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("com.elvaza.kate.user_id", user_id);
            fragment.setArguments(bundle);
            fragmentTransaction.add(R.id.container, fragment);
            // Commits even if state was already saved, so the fragment may be lost in that case.
            fragmentTransaction.commitAllowingStateLoss();
        }
	}

    @Override
    protected void onRefreshButton() {
        // Refresh does nothing until a fragment exists.
        if (fragment != null)
            fragment.onRefreshButton();
    }
}
