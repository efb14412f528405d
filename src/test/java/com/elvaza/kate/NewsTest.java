package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.kate.api.Notification;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.utils.WallSubscriptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import su.ynd.kate81.R;

public class NewsTest extends AppTest {
    MainActivity main;
    ListView feed;

    /** Runs what the screens post for later (the feed's refresh on start waits 500 ms) and what their requests post back. */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
    }

    void openNews() {
        main = open(MainActivity.class, new Intent());
        later();
        feed = main.findViewById(R.id.lv_posts_news_list);
    }

    static List<String> texts(ListView list) {
        List<String> l = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) l.add(((NewsItemTag) a.getView(i, null, list).getTag()).text);
        return l;
    }

    View row(String text) {
        ListAdapter a = feed.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, feed);
            if (text.equals(((NewsItemTag) v.getTag()).text)) return v;
        }
        throw new AssertionError("no row " + text + " in " + texts(feed));
    }

    WallMessage post(long owner, long id) {
        ArrayList<String> ids = new ArrayList<>(List.of(owner + "_" + id));
        return ((ArrayList<WallMessage>) call(cb -> session.getWallMessage(ids, cb, null))).get(0);
    }

    @Test
    public void feedLoadsFriendsAndCommunitiesPostsOnStart() {
        openNews();
        List<String> t = texts(feed);
        assertTrue(t.toString(), t.contains("Nice weather today") && t.contains("Welcome to the community"));
    }

    @Test
    public void heartInFeedLikesThePost() {
        openNews();
        View row = row("Looking for a bike");
        row.findViewById(R.id.likes_view).performClick();
        idle();
        assertTrue(post(3, 4).user_like);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_posts_news_like_count)).getText().toString());
    }

    @Test
    public void commentsButtonInFeedOpensThePost() {
        openNews();
        row("Looking for a bike").findViewById(R.id.comments_view).performClick();
        WallMessageActivity a = open(WallMessageActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Looking for a bike", a.wall.text);
    }

    @Test
    @Config(qualifiers = "h320dp") // a short screen, so the feed scrolls past its fifth row
    public void newerPostsWhileReadingBelowShowOnTheBottomBar() {
        for (int i = 0; i < 6; i++) createPost(-10, "Post " + i);
        sleepToNextSecond();
        openNews();
        feed.setSelection(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        createPost(-10, "Fresh");
        main.findViewById(R.id.fl_refresh_button).performClick();
        idle();
        assertTrue(((TextView) main.findViewById(R.id.news_text)).getText().toString().contains("+"));
    }

    @Test
    public void backgroundRefreshStoresTheNewsAndNotifies() {
        prefs().edit().putBoolean(app().getString(R.string.key_autoupdate), true).commit();
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        idle();
        assertTrue(KApplication.db.fetchPostNews(1, 0).getCount() > 0);
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void followedWallNotifiesOfItsNewPost() {
        WallSubscriptions.getInstance().subscribe(-10);
        try {
            WallSubscriptions.ensureRegularRefreshEnabled();
            sleepToNextSecond();
            createPost(-10, "Meetup on Friday");
            Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
            idle();
            assertNotNull(shadowOf(notifications()).getNotification(17 * 1000000 + 10));
        } finally {
            WallSubscriptions.getInstance().unsubscribe(-10);
        }
    }

    @Test
    public void repliesFeedShowsMyNotificationsAndOpensTheComments() {
        NewsCommentsActivity a = open(NewsCommentsActivity.class, new Intent());
        ListView list = a.findViewById(R.id.lv_replies);
        assertEquals(3, list.getAdapter().getCount());
        int i = 0;
        while (!"comment_post".equals(((Notification) list.getAdapter().getItem(i)).type)) i++;
        list.performItemClick(null, i, i);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("com.elvaza.kate.current_photo_pid", 0));
    }

    @Test
    public void storiesOfMyNewsShowAFriendsStory() {
        StoriesActivity a = open(StoriesActivity.class, new Intent());
        GridView grid = a.findViewById(R.id.stories_grid);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void notesListOpensANoteWithItsComments() {
        NotesActivity2 a = open(NotesActivity2.class, new Intent().putExtra("com.elvaza.kate.user_id", 1L));
        ListView list = (ListView) a.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        NoteActivity n = open(NoteActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("Plans", ((TextView) n.findViewById(R.id.header_text)).getText().toString());
        shadowOf(n).clickMenuItem(1);
        Intent c = shadowOf(n).getNextStartedActivity();
        assertEquals(3, c.getIntExtra("com.elvaza.kate.comment_type", 0));
    }

    void createPost(long owner, String text) {
        Object r = call(cb -> session.createWallPost(owner, text, new ArrayList(), null, owner < 0, false, false, null, null, null, 0, null, cb, null));
        assertTrue(String.valueOf(r), r instanceof Long);
    }

    static android.content.SharedPreferences prefs() { return android.preference.PreferenceManager.getDefaultSharedPreferences(app()); }

    static android.content.Context app() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    static android.app.NotificationManager notifications() { return (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE); }

    static void sleepToNextSecond() {
        try { Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 10); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
