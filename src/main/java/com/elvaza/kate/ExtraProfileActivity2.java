/*
 * Shows the additional profile information of one user by hosting a single ExtraProfileFragment.
 * The user id arrives as a string extra, is parsed to a long and passed in the fragment's
 * arguments. The refresh button and menu selections are forwarded to that fragment.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class ExtraProfileActivity2 extends BaseActivity {

    private Long uid;
    private ExtraProfileFragment fragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extra_profile_activity2);
        setHeaderTitle(R.string.label_additional_profile_info);
        setupRefreshButton();
        String uid_str = getIntent().getStringExtra("com.elvaza.kate.user_id");
        // Long.parseLong throws NumberFormatException when the extra is absent or not numeric.
        uid = Long.parseLong(uid_str);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so it is reused
        // instead of adding a second one.
        if (savedInstanceState != null) {
            fragment = (ExtraProfileFragment) fm.findFragmentById(R.id.container);
            if (fragment != null) return;
        }
        FragmentTransaction fts = fm.beginTransaction();
        fragment = new ExtraProfileFragment();
        Bundle args = new Bundle();
        args.putLong("com.elvaza.kate.user_id", uid);
        fragment.setArguments(args);
        fts.add(R.id.container, fragment);
        fts.commitAllowingStateLoss();
    }


    @Override
    protected void onRefreshButton() {
        if (fragment != null) fragment.onRefreshButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null) fragment.onOptionsItemSelected(item);
        // The fragment's own return value is ignored; the superclass decides the result.
        return super.onOptionsItemSelected(item);
    }
}
