/*
 * Lists the podcast episodes of one owner. onCreate sets up the list and starts a load, and the
 * refresh button repeats it. A worker thread fetches up to 100 episodes, and the result replaces
 * both the adapter data and the list that taps index into.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The podcast episodes of owner_id (a community as a negative id); a tap opens the podcast menu.
 */
public class PodcastsActivity extends BaseActivity {
    /** PlaybackService source of a community's list. */
    private static final int SOURCE = 6;
    private long owner_id;
    private AudioListAdapter adapter;
    private AudioClickHelper audioHelper;
    private ArrayList<Audio> audios = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        setHeaderTitle(R.string.podcast);
        setupRefreshButton();
        // Without the extra, the owner is 0.
        owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
        audioHelper = new AudioClickHelper(this, null);
        ListView list = findViewById(R.id.lv_members_list);
        list.setAdapter(adapter = new AudioListAdapter(this, SOURCE));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes audios, the same list the adapter shows, so each tap matches
                // its row.
                audioHelper.createPodcastMenu(audios.get(position), audios, SOURCE, null, null, null);
            }
        });
        // The first load starts at once; nothing is read from a cache first.
        refreshInThread();
    }

    @Override
    protected void onDestroy() {
        audioHelper.destroy();
        super.onDestroy();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                // The request always asks for the first 100 episodes at offset 0; there is no
                // paging.
                KApplication.session.getPodcasts(owner_id, 0L, 100L, new Callback(PodcastsActivity.this) {
                    @Override
                    public void ready(final Object result) {
                        showProgressBar(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // audios is replaced on the UI thread together with the adapter
                                // data, so a tap never sees a list that differs from the rows.
                                audios = (ArrayList<Audio>) result;
                                adapter.displayNewData(audios);
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        // On error, the list already shown stays as it was.
                        showProgressBar(false);
                    }
                }, PodcastsActivity.this);
            }
        }.start();
    }
}
