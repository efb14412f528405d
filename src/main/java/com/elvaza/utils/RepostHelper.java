package com.elvaza.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.elvaza.kate.BaseActivity;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.session.Callback;

import org.json.JSONObject;

import su.ynd.kate81.R;

/**
 * Reposts a post to my wall or a community's, with an optional message.
 */
public class RepostHelper {

    /**
     * After a repost success gets the post's new counts, then onSuccess and onSuccess with the
     * reposts count; a failure gets onError.
     */
    public static abstract class RepostCallback {
        public void success(WallMessage post) {
        }

        public void onSuccess() {
        }

        public void onSuccess(String reposts) {
        }

        public void onError() {
        }
    }

    private final Activity activity;
    private final RepostCallback callback;

    public RepostHelper(Activity activity, RepostCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * group_id 0 reposts to my wall. An ad post is addressed as wall_ads.
     */
    public void createRepostDialog(final long item_id, final long owner_id, final long group_id, final boolean is_ads) {
        final EditText message = new EditText(activity);
        message.setHint(R.string.message);
        new AlertDialog.Builder(activity).setTitle(group_id != 0 ? R.string.publish_to_group : R.string.publish_desc).setView(message)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        repost((is_ads ? "wall_ads" : "wall") + owner_id + "_" + item_id, message.getText().toString(), group_id))
                .setNegativeButton(R.string.label_cancel, null).show();
    }

    private void repost(final String object, final String message, final long group_id) {
        final Callback cb = new Callback(activity) {
            @Override
            public void ready(Object data) {
                if (callback == null || !(data instanceof JSONObject))
                    return;
                JSONObject result = (JSONObject) data;
                WallMessage post = new WallMessage();
                post.id = result.optLong("post_id");
                post.like_count = result.optInt("likes_count");
                post.reposts_count = result.optInt("reposts_count");
                callback.success(post);
                callback.onSuccess();
                callback.onSuccess(String.valueOf(post.reposts_count));
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                if (callback != null)
                    callback.onError();
            }
        };
        new Thread(() -> KApplication.session.repostWallPost(object, TextUtils.isEmpty(message) ? null : message,
                group_id != 0 ? group_id : null, null, cb, activity)).start();
    }

    /**
     * The share menu of a post: repost to my wall (not for my own wall), send to a friend, publish
     * to a community, send to another app.
     */
    public static void showRepostAction(BaseActivity activity, RepostCallback callback, Fragment fragment, String owner_id, String post_id, boolean is_ads) {
        Helper.showShareDialog(activity, post_id, owner_id, !KApplication.session.getMid().equals(owner_id), true, callback, fragment, is_ads);
    }
}
