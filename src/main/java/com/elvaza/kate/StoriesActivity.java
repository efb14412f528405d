/*
 * Stories are loaded on a worker thread through session.getStories. The callback requests any
 * missing owners, then swaps the list and a new StoriesAdapter onto the grid on the UI thread.
 * Deleting a story and finishing a photo upload both end in refreshInThread, so after each change
 * the grid is rebuilt from a full reload. The stories field is what tap and long-tap handlers
 * index by grid position.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Story;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.StoryPhotoUploader;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The stories of a user or community (extra owner_id; 0 is the stories of my news). A tap shows
 * a story; on my own ones a long tap offers who viewed it and delete. The add button publishes a
 * photo story.
 */
public class StoriesActivity extends BaseActivity {
    /**
     * Defaults to 0 when the extra is absent, in which case getStories receives null rather than
     * 0.
     */
    private long owner_id;
    private GridView grid;
    private ArrayList<Story> stories = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stories_activity);
        setHeaderTitle(R.string.stories);
        setupRefreshButton();
        owner_id = getIntent().getLongExtra("owner_id", 0);
        // The add button appears on the news view (owner 0) and on my own page, where mid holds my
        // id as text.
        if (owner_id == 0 || String.valueOf(owner_id).equals(KApplication.session.getMid()))
            setupAddButton();
        grid = findViewById(R.id.stories_grid);
        // The position indexes stories, which is replaced together with the adapter, so positions
        // match the grid.
        grid.setOnItemClickListener((parent, view, position, id) -> showStory(stories.get(position)));
        grid.setOnItemLongClickListener(longClick);
        refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        // For example, owner_id -5 requests that community's stories, while 0 requests with null.
        new Thread(() -> KApplication.session.getStories(owner_id != 0 ? owner_id : null, callback, this)).start();
    }

    private final Callback callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            final ArrayList<Story> list = (ArrayList<Story>) result;
            ArrayList<Long> uids = new ArrayList<>(), gids = new ArrayList<>();
            // Positive owners are users and negative ones are communities, with the sign dropped;
            // -5 adds 5 to gids.
            for (Story s : list)
                (s.owner_id > 0 ? uids : gids).add(Math.abs(s.owner_id));
            KApplication.getMissingUsers(uids);
            KApplication.getMissingGroups(gids);
            showProgressBar(false);
            runOnUiThread(() -> {
                // The list and the adapter change together on the UI thread, so the handlers and
                // the grid see the same stories.
                stories = list;
                grid.setAdapter(new StoriesAdapter(stories, StoriesActivity.this));
            });
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };

    private void showStory(Story story) {
        // A video takes precedence over a photo; tapping a story with neither does nothing.
        if (story.video != null)
            new VideoMenu(this, null, null).playVideo(story.video, null, null, null);
        else if (story.photo != null)
            Helper.openPhoto(story.photo.src_big, this, story.photo.src);
    }

    private final AdapterView.OnItemLongClickListener longClick = (parent, view, position, id) -> {
        final Story story = stories.get(position);
        // Only my own stories get the menu; returning false leaves the long tap unconsumed.
        if (!String.valueOf(story.owner_id).equals(KApplication.session.getMid()))
            return false;
        CharSequence[] items = {getText(R.string.label_views), getText(R.string.delete)};
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
            // Item 0 opens the views list, and item 1 deletes the story.
            if (which == 0) {
                Intent intent = new Intent(this, LikesActivity.class);
                intent.putExtra("story_id", story.id);
                intent.putExtra("com.elvaza.kate.owner_id", story.owner_id);
                startActivity(intent);
            } else
                new Thread(() -> KApplication.session.deleteStory(story.owner_id, story.id, new Callback(this) {
                    @Override
                    public void ready(Object result) {
                        refreshInThread();
                    }
                }, this)).start();
        }).show();
        return true;
    };

    @Override
    protected void onAddButton() {
        // The chosen photos come back through onActivityResult below.
        PhotoChooser.requestPhoto(this, null, true, false, false, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PhotoChooser.onActivityResult(this, requestCode, resultCode, data, uris -> {
            for (Uri uri : uris)
                new StoryPhotoUploader(this, uri, 2, story -> refreshInThread(), getString(R.string.title_uploading_image), null).upload();
        });
    }
}
