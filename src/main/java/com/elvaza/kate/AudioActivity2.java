/*
 * Hosts a single AudioFragment that lists audio for an owner, a playlist or a target track, and
 * passes toolbar and menu actions on to it. onCreate copies the intent extras into the fragment's
 * arguments. Each button handler calls the matching fragment method only when the fragment exists.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class AudioActivity2 extends BaseActivity {

    private AudioFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the activity closes before any layout or fragment is created, which is
        // why every later handler checks fragment for null.
        if (KApplication.session == null) {
            finish();
            return;
        }

        setContentView(R.layout.audio_activity);
        setHeaderTitle(R.string.title_audio_info);
        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();
        setupPlayerButton();

        // Получаем параметры из интента.
        long owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
        // -1 means no playlist; owner 0 is what is used when that extra is absent.
        long playlist_id = getIntent().getLongExtra("playlist_id", -1);
        boolean is_select_audio = getIntent().getBooleanExtra("com.elvaza.kate.select_audio", false);
        String target_audio = getIntent().getStringExtra("target_audio");

        // The albums button appears only when the screen is opened for a whole owner, not for a
        // specific track or playlist.
        if (TextUtils.isEmpty(target_audio) && playlist_id == -1) {
            setupAlbumsButton();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment; reusing it
        // avoids adding a second copy to the container.
        if (savedInstanceState != null) {
            fragment = (AudioFragment) fragmentManager.findFragmentById(R.id.container);
            if (fragment != null)
                return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment = new AudioFragment();
        Bundle args = new Bundle();
        args.putLong("com.elvaza.kate.owner_id", owner_id);
        args.putBoolean("com.elvaza.kate.select_audio", is_select_audio);
        args.putString("target_audio", target_audio);
        args.putLong("playlist_id", playlist_id);
        args.putString("access_key", getIntent().getStringExtra("access_key"));
        fragment.setArguments(args);
        transaction.add(R.id.container, fragment);
        // Allows the commit even after state has been saved, at the cost that this addition may be
        // lost.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onRefreshButton() {
        if (fragment != null) {
            fragment.onRefreshButton();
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
        if (fragment != null)
            fragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        }
        // The fragment's own return value is ignored, so super always decides the result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSearchButton() {
        if (fragment != null) {
            fragment.onAudioSearch();
        }
    }

    @Override
    protected void onAlbumsButton() {
        if (fragment != null) {
            fragment.onAlbums();
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the reference turns any later forwarded call into a no-op through the null
        // checks.
        fragment = null;
        super.onDestroy();
    }
}
