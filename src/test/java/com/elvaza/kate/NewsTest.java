/*
 * Robolectric tests for the news feed and the screens reached from it: replies, stories, notes,
 * banned sources, reposts, background refresh and wall subscriptions. Most tests create content
 * through `session`, open `MainActivity` with `openNews`, and let the main looper run delayed and
 * posted work through `later`. They then read the feed back through `texts` or `row`, which
 * rebuild each adapter row and take its `NewsItemTag` text. Assertions look at adapter contents,
 * the next started intent, toasts, notifications or `KApplication.db`. `feed` and `main` are only
 * set once `openNews` has run.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.kate.api.Notification;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.api.WallResponse;
import com.elvaza.utils.SpamHelper;
import com.elvaza.utils.TimeFix;
import com.elvaza.utils.WallSubscriptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.StandIn;
import su.ynd.kate81.R;

public class NewsTest extends AppTest {
    /**
     * Set by `openNews`. `repliesFeedShowsMyNotificationsAndOpensTheComments` declares its own
     * local `main` instead.
     */
    MainActivity main;
    ListView feed;

    /** Runs what the screens post for later (the feed's refresh on start waits 500 ms) and what their requests post back. */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
    }

    /**
     * The list is looked up only after `later()`, so it is read once the start-up refresh has
     * filled it.
     */
    void openNews() {
        main = open(MainActivity.class, new Intent());
        later();
        feed = main.findViewById(R.id.lv_posts_news_list);
    }

    /**
     * Calls `getView` with a null convert view for every position, so the result is the adapter's
     * full contents in order, not just the visible rows. An empty adapter gives an empty list.
     */
    static List<String> texts(ListView list) {
        List<String> l = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) l.add(((NewsItemTag) a.getView(i, null, list).getTag()).text);
        return l;
    }

    /**
     * Returns a freshly built view for the first position whose tag text matches. On failure, the
     * error message lists every text so the feed's actual contents show in the test report.
     */
    View row(String text) {
        ListAdapter a = feed.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, feed);
            if (text.equals(((NewsItemTag) v.getTag()).text)) return v;
        }
        throw new AssertionError("no row " + text + " in " + texts(feed));
    }

    /**
     * The listener gets the view from `row` but the position of each matching row, used as both
     * position and id. Duplicate texts therefore fire the long click once per match.
     */
    void longClick(String text) {
        View v = row(text);
        for (int i = 0; i < feed.getAdapter().getCount(); i++)
            if (text.equals(((NewsItemTag) feed.getAdapter().getView(i, null, feed).getTag()).text))
                feed.getOnItemLongClickListener().onItemLongClick(feed, v, i, i);
    }

    /**
     * Posts are fetched by an "owner_id" key, e.g. owner 3 and id 4 give "3_4". The untyped result
     * of `call` is cast to a list, and its first element is returned.
     */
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
    public void aServerClockHoursAheadMovesTheDatesShown() {
        // 3 * 3600 = 10800 seconds ahead.
        StandIn.clockAhead(3 * 3600);
        openNews();
        // Waits until `TimeFix` has picked up the offset before reading the row. Otherwise the
        // date could be formatted with no correction yet.
        MediaTest.until(() -> TimeFix.get() == 3 * 3600);
        String shown = ((TextView) row("Looking for a bike").findViewById(R.id.tv_posts_news_ago)).getText().toString();
        // The expected text is the post's date in seconds minus the 10800 s offset, times 1000 for
        // milliseconds, then formatted with `Helper.sdf_date_time`. So the row must show the date
        // shifted back by the offset.
        assertEquals(Helper.sdf_date_time.format(new Date((post(3, 4).date - 3 * 3600) * 1000)), shown);
    }

    @Test
    public void heartInFeedLikesThePost() {
        openNews();
        View row = row("Looking for a bike");
        row.findViewById(R.id.likes_view).performClick();
        idle();
        assertTrue(post(3, 4).user_like);
        // Expects "1" because the post starts with no likes in this setup. The count is read from
        // the same row view that was clicked.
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
    public void tappedCardOpensItsPost() {
        openNews();
        // Position and id 0 are passed whatever the row's real position is, so the listener must
        // resolve the post from the view.
        feed.getOnItemClickListener().onItemClick(feed, row("Looking for a bike"), 0, 0);
        WallMessageActivity a = open(WallMessageActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Looking for a bike", a.wall.text);
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void olderPostsFollowAtTheEndOfTheFeed() {
        // Ten community posts fill the first page on the short screen, so "My first post" is not
        // loaded at first.
        for (int i = 0; i < 10; i++) createPost(-10, "Post " + i);
        openNews();
        assertFalse(texts(feed).contains("My first post"));
        // Selecting position 9 brings the end of the feed into view, which asks for the next page.
        // `later()` then runs that request.
        feed.setSelection(9);
        later();
        assertTrue(texts(feed).toString(), texts(feed).contains("My first post"));
        // Checks the appended page did not reset the list to its top.
        assertTrue(feed.getFirstVisiblePosition() > 0);
    }

    @Test
    public void failedNewsListsRequestIsShown() {
        openNews();
        // Applies `requireValidation` to the first account's token before the delayed lists
        // request is sent.
        StandIn.requireValidation(KApplication.accountManager.accounts.get(0).access_token, "777");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the lists are asked for 3 s after the start
        idle();
        assertNotNull(WallTest.toast());
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void newPostsBannerChosenInSettingsCountsThePostsNewerThanShown() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicking the preference turns the new-posts banner option on in the shared preferences
        // before the feed opens.
        s.findPreference("key_show_new_posts").performClick(s.getPreferenceScreen());
        refreshWithANewPostWhileReadingBelow();
        TextView banner = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(banner.isShown());
        // Expects the singular plural form formatted with 1, since exactly one post ("Fresh") was
        // added.
        assertEquals(main.getResources().getQuantityString(R.plurals.showPostCaption, 1, 1), banner.getText().toString());
    }

    @Test
    @Config(qualifiers = "h320dp") // a short screen, so the feed scrolls past its fifth row
    public void newerPostsWhileReadingBelowShowOnTheBottomBar() {
        refreshWithANewPostWhileReadingBelow();
        assertTrue(((TextView) main.findViewById(R.id.news_text)).getText().toString().contains("+"));
    }

    /** Opens the feed of six posts scrolled below its top, then a post is added and the feed refreshed. */
    private void refreshWithANewPostWhileReadingBelow() {
        for (int i = 0; i < 6; i++) createPost(-10, "Post " + i);
        // Waits into the next second so "Fresh" gets a later date than the six posts, assuming
        // whole-second dates.
        sleepToNextSecond();
        openNews();
        // Position 6 leaves the top of the feed on the short screen, so the new post counts as
        // unseen.
        feed.setSelection(6);
        // Advances the looper clock by 1 s so the delayed start-up work runs before "Fresh" is
        // created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        createPost(-10, "Fresh");
        main.findViewById(R.id.fl_refresh_button).performClick();
        idle();
    }

    @Test
    public void backgroundRefreshStoresTheNewsAndNotifies() {
        // Autoupdate must be on before the service starts; `commit()` writes it synchronously.
        prefs().edit().putBoolean(app().getString(R.string.key_autoupdate), true).commit();
        // Starts the service with flags 0 and start id 1, as the system would.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        idle();
        assertTrue(KApplication.db.fetchPostNews(1, 0).getCount() > 0);
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void followedWallNotifiesOfItsNewPost() {
        try {
            // Menu item 1025 on group 10 is expected to subscribe to wall -10, so a group id of 10
            // maps to owner -10.
            shadowOf(open(GroupActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L))).clickMenuItem(1025);
            assertTrue(WallSubscriptions.getInstance().subscribed(-10));
            // Waits into the next second so the new post's date is later than the subscription,
            // assuming whole-second dates.
            sleepToNextSecond();
            createPost(-10, "Meetup on Friday");
            Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
            idle();
            // The expected notification id is 17 * 1000000 + 10 = 17000010, built from the group
            // id 10.
            assertNotNull(shadowOf(notifications()).getNotification(17 * 1000000 + 10));
        } finally {
            // `WallSubscriptions` is a singleton, so the subscription is undone even on failure to
            // keep it out of later tests.
            WallSubscriptions.getInstance().unsubscribe(-10);
        }
    }

    @Test
    public void repliesFeedShowsMyNotificationsAndOpensTheComments() {
        MainActivity main = open(MainActivity.class, new Intent());
        // The options menu is filled into a `RoboMenu` and the replies item is found by its title.
        // This is why `onPrepareOptionsMenu` runs first.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findMenuItem(main.getString(R.string.replies)));
        NewsCommentsActivity a = open(NewsCommentsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = a.findViewById(R.id.lv_replies);
        assertEquals(3, list.getAdapter().getCount());
        int i = 0;
        while (!"comment_post".equals(((Notification) list.getAdapter().getItem(i)).type)) i++;
        list.performItemClick(null, i, i);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
        // The comments screen is expected to receive the commented item's id 1 in this extra.
        assertEquals(1L, next.getLongExtra("com.elvaza.kate.current_photo_pid", 0));
    }

    @Test
    public void storiesOfMyNewsShowAFriendsStory() {
        StoriesActivity a = open(StoriesActivity.class, new Intent());
        GridView grid = a.findViewById(R.id.stories_grid);
        assertEquals(1, grid.getAdapter().getCount());
        android.widget.ImageView tile = grid.getChildAt(0).findViewById(R.id.img_game_icon);
        // A real image must have replaced the placeholder drawable on the tile.
        assertTrue(shadowOf(tile.getDrawable()).getCreatedFromResId() != R.drawable.no_photo);
        grid.performItemClick(null, 0, 0);
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewerActrivity.class.getName(), photo.getComponent().getClassName());
        assertNotNull(((ArrayList<com.elvaza.kate.api.Photo>) photo.getSerializableExtra("com.elvaza.kate.photos")).get(0).src_big);
    }

    @Test
    public void notesListOpensANoteWithItsComments() {
        NotesActivity2 a = open(NotesActivity2.class, new Intent().putExtra("com.elvaza.kate.user_id", 1L));
        // The first fragment's root view is the list itself.
        ListView list = (ListView) a.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(1, list.getAdapter().getCount());
        // Passes the adapter's own id for row 0, in case the click handler reads the id rather
        // than the position.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        NoteActivity n = open(NoteActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("Plans", ((TextView) n.findViewById(R.id.header_text)).getText().toString());
        shadowOf(n).clickMenuItem(1);
        Intent c = shadowOf(n).getNextStartedActivity();
        // The comments screen opened from a note is expected to get comment type 3.
        assertEquals(3, c.getIntExtra("com.elvaza.kate.comment_type", 0));
    }

    @Test
    public void newsListChosenAsSourceShowsOnlyItsPosts() {
        openNews();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the lists are asked for 3 s after the start
        idle();
        // Menu item 61 opens the news source chooser, and `WallTest.choose` picks an entry by its
        // label.
        shadowOf(main).clickMenuItem(61);
        WallTest.choose("Close friends");
        idle();
        // Only authors in "Close friends" remain, in feed order.
        assertEquals(List.of("Looking for a bike", "Nice weather today"), texts(feed));
    }

    @Test
    public void communitiesSourceShowsOnlyTheirPosts() {
        openNews();
        shadowOf(main).clickMenuItem(61);
        WallTest.choose(R.string.communities);
        idle();
        assertEquals(List.of("Welcome to the community"), texts(feed));
    }

    @Test
    public void recommendationsShowPostsOfCommunitiesIAmNotIn() {
        openNews();
        shadowOf(main).clickMenuItem(61);
        WallTest.choose(R.string.recommendations);
        idle();
        assertEquals(List.of("Daily news"), texts(feed));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void laterPageOfRecommendationsIsRecommendedToo() {
        // Removing friend 2 keeps that user's posts out of the friends feed, so they can fill
        // recommendations instead.
        call(cb -> session.deleteFriend(2L, cb, null));
        com.elvaza.kate.session.Session maria = MessageUpdatesTest.peer();
        for (int i = 0; i < 10; i++) {
            String text = "Maria's post " + i;
            // Ten posts on user 2's wall push "Daily news" off the first recommendations page on
            // the short screen.
            call(cb -> maria.createWallPost(2, text, new ArrayList(), null, false, false, false, null, null, null, 0, null, cb, null));
        }
        openNews();
        shadowOf(main).clickMenuItem(61);
        WallTest.choose(R.string.recommendations);
        idle();
        assertFalse(texts(feed).contains("Daily news"));
        // Scrolling to position 9 loads the next page. It must again come from recommendations and
        // contain "Daily news".
        feed.setSelection(9);
        later();
        assertTrue(texts(feed).toString(), texts(feed).contains("Daily news"));
    }

    @Test
    public void hiddenAuthorIsListedAmongBannedSources() {
        openNews();
        longClick("Looking for a bike");
        WallTest.choose(R.string.label_hide_post);
        idle();
        // Hiding the post's author is expected to add that author as the first banned source.
        BannedActivity b = open(BannedActivity.class, new Intent());
        assertEquals("Petr Sidorov", ((ListView) b.findViewById(R.id.lv_black_list)).getAdapter().getItem(0));
    }

    @Test
    @Config(qualifiers = "h320dp") // a short screen, so the end of the feed, which would load the next page, is not in view
    public void ignoredPostLeavesTheFeed() {
        for (int i = 0; i < 6; i++) createPost(-10, "Post " + i);
        openNews();
        // The stored count is taken before hiding, so the check below is relative to the setup.
        int count = KApplication.db.fetchPostNews(1, 0).getCount();
        longClick("Looking for a bike");
        WallTest.choose(R.string.hide_this_post);
        idle();
        assertEquals(count - 1, KApplication.db.fetchPostNews(1, 0).getCount());
        assertFalse(texts(feed).contains("Looking for a bike"));
        // Removing a row must not leave the feed in its refreshing state.
        assertFalse(main.currentFragment.refreshState);
    }

    @Test
    public void sourceRemovedFromBannedIsNoLongerBanned() {
        // Bans owner 3 directly, so the banned list opens with one entry to delete.
        call(cb -> session.addBan(List.of(3L), null, cb, null));
        BannedActivity b = open(BannedActivity.class, new Intent());
        ListView list = b.findViewById(R.id.lv_black_list);
        list.performItemClick(null, 0, 0);
        WallTest.choose(R.string.delete);
        idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void postIsRepostedFromTheFeedToMyWall() {
        openNews();
        row("Looking for a bike").findViewById(R.id.reposts_view).performClick();
        WallTest.choose(R.string.publish_desc);
        WallTest.ok();
        // Reads the newest post on wall 1, with offset 0, count 1 and filter "all". The repost is
        // expected there, with the original in `copy_history`.
        WallMessage p = ((WallResponse) call(cb -> session.getWallMessages(1L, 0, 1, "all", cb, null))).items.get(0);
        assertEquals("Looking for a bike", p.copy_history.get(0).text);
        assertEquals(WallTest.string(R.string.repost_copied_to_post), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void postWithMySpamWordIsDimmed() {
        prefs().edit().putString("new_spam_words", "bike").commit();
        // Clears the cached spam words so the new preference is read. The second reset after the
        // checks keeps this word out of later tests.
        SpamHelper.resetWordsCache();
        openNews();
        // A dimmed row has text alpha 0.5, while an unmatched row keeps alpha 1.
        assertEquals(0.5f, row("Looking for a bike").findViewById(R.id.tv_posts_news_text).getAlpha(), 0);
        assertEquals(1f, row("Nice weather today").findViewById(R.id.tv_posts_news_text).getAlpha(), 0);
        SpamHelper.resetWordsCache();
    }

    /**
     * Publishes a story as if it were picked from the gallery. Storage permission is granted
     * first, the add button asks for a source, and a 64×64 PNG is written to a temporary file. Its
     * Uri is then returned under "selected_photos" as the result of the intent the screen started.
     */
    StoriesActivity publishMyStory() throws Exception {
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        StoriesActivity a = open(StoriesActivity.class, new Intent().putExtra("owner_id", 1L));
        a.findViewById(R.id.fl_button_add).performClick();
        WallTest.choose(R.string.from_gallery);
        File f = File.createTempFile("story", ".png");
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selected_photos", new ArrayList<>(List.of(Uri.fromFile(f)))));
        idle();
        return a;
    }

    @Test
    public void myPhotoStoryIsPublished() throws Exception {
        assertEquals(1, ((GridView) publishMyStory().findViewById(R.id.stories_grid)).getAdapter().getCount());
    }

    @Test
    public void myStoryViewersAreListed() throws Exception {
        StoriesActivity a = publishMyStory();
        // Reads the id of the story just published. The second session then fetches it by "1_" +
        // id, so there is one viewer to list.
        long id = ((ArrayList<com.elvaza.kate.api.Story>) call(cb -> session.getStories(1L, cb, null))).get(0).id;
        call(cb -> MessageUpdatesTest.peer().getStoriesById("1_" + id, cb, null));
        GridView grid = a.findViewById(R.id.stories_grid);
        // Long-clicks tile 0 with a null view, so the handler must use only the position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        WallTest.choose(R.string.label_views);
        LikesActivity l = open(LikesActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals(1, ((ListView) l.findViewById(R.id.lv_user_list)).getAdapter().getCount());
    }

    void createPost(long owner, String text) {
        // `owner < 0` is passed as the fifth argument, so community posts and user posts are
        // created differently.
        Object r = call(cb -> session.createWallPost(owner, text, new ArrayList(), null, owner < 0, false, false, null, null, null, 0, null, cb, null));
        // Any non-`Long` result, such as an error, fails the test with that result as the message.
        assertTrue(String.valueOf(r), r instanceof Long);
    }

    static android.content.SharedPreferences prefs() { return android.preference.PreferenceManager.getDefaultSharedPreferences(app()); }

    static android.app.Application app() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    static android.app.NotificationManager notifications() { return (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE); }

    static void sleepToNextSecond() {
        // Sleeps to 10 ms past the next whole second. For example, at 250 ms into a second it
        // sleeps 1000 - 250 + 10 = 760 ms. An interrupt is rethrown unchecked.
        try { Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 10); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
