/*
 * Holds one album's photos for the photo screens. fetchPhotos fills the list from the database
 * cache, refreshInThread reloads from offset 0, and loadMore appends the next page of 100. Each
 * load starts a new thread and picks a server call by album id. The callback writes the result to
 * the database, then updates the list and state on the UI thread and runs the listener.
 */
package com.elvaza.kate;

import android.app.Activity;

import com.elvaza.kate.api.Photo;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import java.util.ArrayList;

/**
 * An album's photos for PhotosActivity and PhotoViewerActrivity: the list cached in the database,
 * refreshed and extended page by page from the server. Album ids of pseudo albums: -1000 all
 * photos of the owner, -9000 photos with the user, -10000 new photos with me.
 */
public class PhotoList {
    static final int PAGE = 100;
    final long owner_id;
    final long album_id;
    public ArrayList<Photo> photos = new ArrayList<>();
    /** 0 idle, 1 loading, 2 nothing more to load. */
    public int state;
    /** Newest first. */
    public boolean rev;
    /** Runs on the UI thread after each load. */
    public Runnable listener;

    public PhotoList(long owner_id, long album_id, Runnable listener) {
        this.owner_id = owner_id;
        this.album_id = album_id;
        this.listener = listener;
    }

    static long accountId() {
        return Long.parseLong(KApplication.session.getMid());
    }

    public void fetchPhotos() {
        photos = KApplication.db.getPhotos(KApplication.db.fetchPhotos(album_id, owner_id, accountId()));
    }

    public void refreshInThread(Activity activity) {
        load(activity, true);
    }

    public void loadMore(Activity activity) {
        // Only an idle list loads more, so a list that is loading or is marked complete (state 2)
        // is not requested again.
        if (state == 0)
            load(activity, false);
    }

    private void load(final Activity activity, final boolean refresh) {
        state = 1;
        // A refresh restarts at 0, and loading more starts after the photos already held: 200 held
        // gives offset 200.
        final int offset = refresh ? 0 : photos.size();
        final Callback callback = new Callback(activity) {
            @Override
            public void ready(Object result) {
                final ArrayList<Photo> loaded = (ArrayList<Photo>) result;
                // The album's stored rows are cleared only on a refresh, so appended pages add to
                // the cached ones.
                if (refresh)
                    KApplication.db.deleteAlbumPhotos(album_id, owner_id);
                KApplication.db.createOrUpdatePhotos(loaded, accountId());
                KApplication.db.createAlbumPhotos(loaded, album_id, owner_id);
                activity.runOnUiThread(() -> {
                    if (refresh)
                        photos = new ArrayList<>();
                    photos.addAll(loaded);
                    // A page shorter than PAGE ends the list: 37 photos gives state 2, while
                    // exactly 100 keeps it idle.
                    done(loaded.size() < PAGE);
                });
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                // An error also marks the list complete, so loadMore does nothing until a refresh.
                activity.runOnUiThread(() -> done(true));
            }
        };
        new Thread() {
            public void run() {
                Session session = KApplication.session;
                if (album_id == -1000)
                    session.getAllPhotos(owner_id, offset, PAGE, rev, callback, activity);
                else if (album_id == -9000)
                    session.getUserPhotos(owner_id, offset, PAGE, rev, callback, activity);
                else if (album_id == -10000)
                    session.getNewPhotoTags(offset, PAGE, callback, activity);
                else
                    session.getPhotos(owner_id, album_id, offset, PAGE, rev, callback, activity);
            }
        }.start();
    }

    private void done(boolean all_loaded) {
        state = all_loaded ? 2 : 0;
        if (listener != null)
            listener.run();
    }
}
