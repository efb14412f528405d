/*
 * One ListView switches between the notifications adapter and the comments adapter as
 * RepliesTabsFragment reports tab changes through onTabSelected. The replies flag set there
 * decides three things: which request refreshInThread starts, how a tap is handled, and whether a
 * newly built comments adapter is attached. Both requests start on worker threads. Their callbacks
 * hide the progress bar and pass the data to the UI thread.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.widget.ListView;

import com.elvaza.kate.api.Newsfeed;
import com.elvaza.kate.api.Notification;
import com.elvaza.kate.api.Notifications;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.notifications.RepliesNotification;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

/**
 * The replies feed. Tab "All" holds the notifications (replies, mentions, likes...), shown from
 * the cache first and marked viewed once loaded; tab "Online" holds the comments under posts I
 * follow. A tap opens the post.
 */
public class NewsCommentsActivity extends BaseActivity implements TabListener {
    private ListView list;
    private NotificationsAdapter notificationsAdapter;
    private SearchedNewsAdapter commentsAdapter;
    /**
     * True while the All tab is active. It starts true, so the first refresh in onCreate loads
     * notifications.
     */
    private boolean replies = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_comments);
        setHeaderTitle(R.string.replies);
        setupRefreshButton();
        list = findViewById(R.id.lv_replies);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (replies)
                open((Notification) notificationsAdapter.getItem(position));
            else {
                // Comment rows carry a NewsItemTag whose ids are strings, so they are parsed here
                // before the post is opened.
                NewsItemTag tag = (NewsItemTag) view.getTag();
                Helper.showWallPost(Long.parseLong(tag.post_id), Long.parseLong(tag.wall_owner_id), this);
            }
        });
        notificationsAdapter = new NotificationsAdapter(this);
        Notifications cached = RepliesLogic.readCache();
        if (cached != null)
            notificationsAdapter.displayNewData(cached);
        list.setAdapter(notificationsAdapter);
        // The tabs fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would duplicate the tabs.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.tabs, new RepliesTabsFragment()).commit();
        // Opening the feed dismisses the pending replies notification.
        RepliesNotification.cancel(this);
        refreshInThread();
    }

    @Override
    public void onTabSelected(String tag) {
        replies = tag.equals("All");
        // commentsAdapter is null until the first comments reply arrives, so the Online tab shows
        // an empty list until commentsCallback attaches one.
        list.setAdapter(replies ? notificationsAdapter : commentsAdapter);
        refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        new Thread(() -> {
            if (replies)
                KApplication.session.getNotifications(null, null, null, 50, null, repliesCallback, this);
            else
                KApplication.session.getNewsComments(commentsCallback, this);
        }).start();
    }

    private final Callback repliesCallback = new Callback(this) {
        @Override
        public void ready(Object result) {
            final Notifications n = (Notifications) result;
            // The fresh list is cached before it is marked viewed, so the next opening shows it at
            // once from readCache.
            RepliesLogic.saveCache(n);
            KApplication.session.markNotificationsAsViewed(null, NewsCommentsActivity.this);
            showProgressBar(false);
            runOnUiThread(() -> notificationsAdapter.displayNewData(n));
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };

    private final Callback commentsCallback = new Callback(this) {
        @Override
        public void ready(Object result) {
            final Newsfeed feed = (Newsfeed) result;
            showProgressBar(false);
            runOnUiThread(() -> {
                // The previous adapter is destroyed before it is replaced.
                if (commentsAdapter != null)
                    commentsAdapter.destroy();
                commentsAdapter = new SearchedNewsAdapter(NewsCommentsActivity.this, feed);
                // The new adapter is attached only if the Online tab is still selected, because
                // the user may have switched back to All while the request ran.
                if (!replies)
                    list.setAdapter(commentsAdapter);
            });
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };

    /**
     * A post written or mentioning me opens that post; on a post of mine, its comments.
     */
    private void open(Notification n) {
        // feedback is checked before parent. A notification in which neither is a WallMessage does
        // nothing on tap.
        if (n.feedback instanceof WallMessage) {
            WallMessage post = (WallMessage) n.feedback;
            Helper.showWallPost(post.id, post.to_id, this);
        } else if (n.parent instanceof WallMessage) {
            WallMessage post = (WallMessage) n.parent;
            Helper.ShowComments(1, post.id, post.to_id, true, this);
        }
    }

    @Override
    protected void onDestroy() {
        // The list lets go of its adapter before the comments adapter is destroyed, so it holds no
        // reference to a destroyed adapter.
        if (list != null)
            list.setAdapter(null);
        if (commentsAdapter != null)
            commentsAdapter.destroy();
        super.onDestroy();
    }
}
