/*
 * Hosts a VideoFragment in the container and passes it the user id, album id and select flag from
 * the intent. The refresh, search and albums buttons and the options menu forward to the fragment,
 * and each checks that the fragment is not null before calling it.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class VideoActivity2 extends BaseActivity {

    private VideoFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);
        setHeaderTitle(R.string.title_videos_info);
        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();
        // -2 marks that no album id was given, and only then is the albums button shown.
        long album_id = getIntent().getLongExtra("album_id", -2L);
        if (album_id == -2L) {
            setupAlbumsButton();
        }
        // A missing user id is passed on to the fragment as 0.
        Long user_id = getIntent().getLongExtra("com.elvaza.kate.user_id", 0);
        Boolean select_val = getIntent().getBooleanExtra("com.elvaza.kate.select_video", false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation, the system has already restored the fragment, so it is looked up
        // rather than added a second time; a new one is added only when none is found.
        if (savedInstanceState != null) {
            fragment = (VideoFragment) fragmentManager.findFragmentById(R.id.container);
            if (fragment != null) {
                return;
            }
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("com.elvaza.kate.user_id", user_id);
        bundle.putLong("album_id", album_id);
        bundle.putBoolean("com.elvaza.kate.select_video", select_val);
        fragment.setArguments(bundle);
        fragmentTransaction.add(R.id.container, fragment);
        // commitAllowingStateLoss lets the add go through even after state has been saved, though
        // the add may be lost if that saved state is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onRefreshButton() {
        if (fragment != null) {
            fragment.refreshOnUiThread();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        if (fragment != null) {
            fragment.fillMenuItems(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null) {
            // The fragment's result is ignored; the return value always comes from the base class.
            fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSearchButton() {
        if (fragment != null) {
            fragment.onVideoSearch();
        }
    }

    @Override
    protected void onAlbumsButton() {
        if (fragment != null) {
            fragment.onAlbums();
        }
    }

}
