package com.elvaza.kate;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.session.Callback;

import java.util.List;

import su.ynd.kate81.R;

/**
 * Likes a post off the UI thread, then shows the new count on the heart's row. The ad fields of
 * a promoted post are not needed for the like itself.
 */
public class LikeTask extends AsyncTask<Void, Void, Long> {
    private final View heart;
    private final String post_id, owner_id, type, access_key;
    private Long likes;

    public LikeTask(View heart, String post_id, String owner_id, boolean is_comment, String access_key, boolean is_promoted,
                    String ad_data, List statistics, String track_code) {
        this.heart = heart;
        this.post_id = post_id;
        this.owner_id = owner_id;
        this.type = is_comment ? "comment" : "post";
        this.access_key = access_key;
    }

    public void executeParallel() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Long doInBackground(Void... params) {
        Activity activity = (Activity) heart.getContext();
        KApplication.session.addLike(Long.parseLong(owner_id), Long.parseLong(post_id), type, access_key, new Callback(activity) {
            @Override
            public void ready(Object result) {
                likes = (Long) result;
            }
        }, activity);
        return likes;
    }

    @Override
    protected void onPostExecute(Long likes) {
        if (likes != null)
            displayLikes(heart, likes, true);
    }

    /**
     * The heart's parent is the likes view, which also keeps the like state for the next click.
     */
    static void displayLikes(View heart, long likes, boolean i_like) {
        View likes_view = (View) heart.getParent();
        NewsCursorAdapter.displayLikeCount(likes, i_like, likes_view, (TextView) likes_view.findViewById(R.id.tv_posts_news_like_count),
                (ImageView) heart, false);
        likes_view.setTag(R.id.view3, i_like);
    }
}
