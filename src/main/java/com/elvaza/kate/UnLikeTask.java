package com.elvaza.kate;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.elvaza.kate.session.Callback;

/**
 * Removes my like from a post off the UI thread. The row shows the server's new count, or the
 * expected one when the server gives none.
 */
public class UnLikeTask extends AsyncTask<Void, Void, Boolean> {
    private final View heart;
    private final String post_id, owner_id;
    private long likes;
    private boolean done;

    public UnLikeTask(View heart, String post_id, String owner_id, long likes) {
        this.heart = heart;
        this.post_id = post_id;
        this.owner_id = owner_id;
        this.likes = likes;
    }

    public void executeParallel() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Activity activity = (Activity) heart.getContext();
        KApplication.session.deleteLike(Long.parseLong(owner_id), "post", Long.parseLong(post_id), new Callback(activity) {
            @Override
            public void ready(Object result) {
                if (result != null)
                    likes = (Long) result;
                done = true;
            }
        }, activity);
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (done)
            LikeTask.displayLikes(heart, likes, false);
    }
}
