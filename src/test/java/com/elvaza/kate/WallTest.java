/*
 * Robolectric tests of the wall, post, comment and wall-search screens. Each test opens an
 * activity with an intent built by intent(), acts through views, option-menu ids and the latest
 * dialog, then checks the screen and often asks the session again to confirm the change. choose
 * and tapComment find dialog items and comment rows by their shown text and throw an
 * AssertionError naming any text they miss. Several tests first create data through call() (a
 * comment, a post, an archived post, a repost) and only then open the screen that should show it.
 * Clicks that start a request are followed by idle() before anything is asserted.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.CommentList;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.api.WallResponse;
import com.elvaza.kate.data.PageCommentList;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import su.ynd.kate81.R;

public class WallTest extends AppTest {

    /**
     * Extras come as alternating key and value, so intent(X, "post_id", 1L) stores long 1 under
     * "post_id". The cast after each instanceof picks the primitive putExtra overload, which
     * decides whether the activity must read the value with getLongExtra, getIntExtra or
     * getBooleanExtra. Any other value is cast to String, so another type throws
     * ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException at extras[k + 1].
     */
    static Intent intent(Class<?> cls, Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof Long) i.putExtra((String) extras[k], (long) (Long) v);
            else if (v instanceof Integer) i.putExtra((String) extras[k], (int) (Integer) v);
            else if (v instanceof Boolean) i.putExtra((String) extras[k], (boolean) (Boolean) v);
            else i.putExtra((String) extras[k], (String) v);
        }
        return i;
    }

    /** Taps the item with this label in the dialog shown last. */
    static void choose(int label) { choose(string(label)); }

    /**
     * Only the first item whose toString equals the text is clicked, with a null view and with
     * position and id both i; tapComment passes a real row view instead. The latest dialog must be
     * an androidx AlertDialog or the cast throws.
     */
    static void choose(String text) {
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (text.equals(l.getAdapter().getItem(i).toString())) {
                l.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no " + text);
    }

    /**
     * getButton gives null when the latest dialog has no positive button, and this line then
     * throws NullPointerException.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static String string(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    /**
     * The id is the owner and post joined by an underscore, so owner 2 and post 7 give "2_7". Only
     * the first returned message is kept, and call's result is cast unchecked.
     */
    WallMessage post(long owner, long id) {
        ArrayList<String> ids = new ArrayList<>(List.of(owner + "_" + id));
        return ((ArrayList<WallMessage>) call(cb -> session.getWallMessage(ids, cb, null))).get(0);
    }

    /**
     * Both ids go in as long extras, since each long boxes to Long. The parameters take the owner
     * first, while the intent lists post_id first.
     */
    WallMessageActivity openPost(long owner, long id) {
        return open(WallMessageActivity.class, intent(WallMessageActivity.class, "post_id", id, "owner_id", owner));
    }

    /**
     * type becomes an int extra, and id and owner become long extras. The id goes under
     * current_photo_pid whatever the type, including type 1 with wall post ids in
     * myCommentIsEdited.
     */
    CommentsActivity openComments(int type, long id, long owner) {
        return open(CommentsActivity.class, intent(CommentsActivity.class, "com.elvaza.kate.current_photo_pid", id,
                "com.elvaza.kate.current_owner_id", owner, "com.elvaza.kate.comment_type", type));
    }

    void assertComments(int type, long id, long owner, String text) {
        CommentsActivity a = openComments(type, id, owner);
        assertTrue(comments(a).toString(), comments(a).contains(text));
    }

    /**
     * The delete tests' absence checks look only at the items this one request, with 0, 20 and
     * "all", returns.
     */
    List<WallMessage> wall(long owner) {
        return ((WallResponse) call(cb -> session.getWallMessages(owner, 0, 20, "all", cb, null))).items;
    }

    /** The texts of the comment rows the screen's list shows. */
    static List<String> comments(Activity a) {
        ListView list = a.findViewById(R.id.lv_comment_list);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Comment c = ((PageCommentList.CommentData) list.getAdapter().getItem(i)).comment;
            // Rows whose CommentData holds no comment are skipped, so the result can be shorter
            // than the adapter count; an item of another class makes the cast throw.
            if (c != null) l.add(c.message);
        }
        return l;
    }

    /** Taps the comment row with this text, which opens its menu. */
    static void tapComment(Activity a, String text) {
        ListView list = a.findViewById(R.id.lv_comment_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Comment c = ((PageCommentList.CommentData) list.getAdapter().getItem(i)).comment;
            if (c != null && text.equals(c.message)) {
                // getView builds a real row so the click listener gets a view, unlike choose,
                // which passes null. Only the first row with the text is clicked.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no comment " + text);
    }

    /**
     * Static, so it uses KApplication.session instead of the session field. reply is null for a
     * top-level comment, and repliedCommentsChainShows casts the returned object to Long to reply
     * to it.
     */
    static Object comment(long owner, long post, String text, Long reply) {
        return call(cb -> KApplication.session.createWallComment(owner, post, text, reply, null, null, null, cb, null));
    }

    @Test
    public void wallShowsTheOwnersPosts() {
        // user_id is passed as the String "1", so intent() stores it as a string extra, unlike the
        // long ids elsewhere.
        WallActivity2 a = open(WallActivity2.class, intent(WallActivity2.class, "com.elvaza.kate.user_id", "1"));
        List<String> t = NewsTest.texts(a.findViewById(R.id.lv_posts_news_list));
        assertTrue(t.toString(), t.contains("My first post") && t.contains("Happy birthday!"));
    }

    /** Long-clicks the row of the wall with this text, which opens the post's menu. */
    static void postMenu(ListView list, String text) {
        // Unlike choose, this has no named failure: with no matching row indexOf gives -1, and
        // that position is passed on to getView.
        int i = NewsTest.texts(list).indexOf(text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void lastArchivedPostIsRestoredLeavingTheArchiveEmpty() {
        call(cb -> session.archiveWallPost(1L, cb, null));
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as after a tap on a phone
        WallActivity2 w = open(WallActivity2.class, intent(WallActivity2.class, "com.elvaza.kate.user_id", "1"));
        // The menu ids here and below are the activities' own item ids. clickMenuItem calls the
        // selection handler with that id, so a renumbered menu breaks these tests.
        shadowOf(w).clickMenuItem(3006);
        idle();
        ListView list = w.findViewById(R.id.lv_posts_news_list);
        postMenu(list, "My first post");
        choose(R.string.restore_from_archive);
        idle();
        // The list shown after menu 3006 is empty once its only post is restored, and the wall has
        // that post again.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(wall(1).stream().anyMatch(m -> m.text.equals("My first post")));
    }

    @Test
    public void wallPostIsSharedToACommunity() {
        WallActivity2 w = open(WallActivity2.class, intent(WallActivity2.class, "com.elvaza.kate.user_id", "1"));
        postMenu(w.findViewById(R.id.lv_posts_news_list), "My first post");
        choose(R.string.label_share);
        choose(R.string.publish_to_group);
        // The started picker never runs. receiveResult hands the activity a RESULT_OK intent
        // carrying group 10 and post 1 of owner 1, and ok() then presses the positive button of
        // the dialog shown next.
        shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("group_id", 10L).putExtra("repost_post_id", 1L).putExtra("repost_post_owner_id", 1L));
        ok();
        // The test expects group 10's wall under owner -10, with the shared post as the first
        // copy_history entry.
        assertTrue(wall(-10).stream().anyMatch(m -> !m.copy_history.isEmpty() && m.copy_history.get(0).text.equals("My first post")));
    }

    @Test
    public void newPostWithADocumentIsPublishedOnTheWall() {
        WallActivity2 w = open(WallActivity2.class, intent(WallActivity2.class, "com.elvaza.kate.user_id", "1"));
        shadowOf(w).clickMenuItem(3001);
        WallPostActivity a = open(WallPostActivity.class, shadowOf(w).getNextStartedActivity());
        ((EditText) a.findViewById(R.id.tb_new_comment_text)).setText("Hello wall");
        a.findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.str_document);
        // The document chooser's result is supplied the same way, naming document 1 of owner 1,
        // which the wall later shows with the title report.pdf.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("owner_id", 1L).putExtra("doc_id", 1L));
        a.findViewById(R.id.btn_new_comment_save).performClick();
        idle();
        assertTrue(a.isFinishing());
        // get(0) assumes the new post is the first item returned.
        WallMessage p = wall(1).get(0);
        assertEquals("Hello wall", p.text);
        assertEquals("report.pdf", p.attachments.get(0).document.title);
    }

    @Test
    public void postShowsWithItsCounts() {
        WallMessageActivity a = openPost(1, 1);
        assertEquals("My first post", a.wall.text);
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_likes_count)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_comments_count)).getText().toString());
    }

    @Test
    public void commentsOfAPostShowAndANewOneIsSent() {
        CommentsActivity a = openComments(1, 1, 1);
        assertTrue(comments(a).toString(), comments(a).contains("Great!"));
        ((EditText) a.findViewById(R.id.et_new_message)).setText("Thank you");
        a.findViewById(R.id.btn_new_message).performClick();
        idle();
        assertTrue(comments(a).toString(), comments(a).contains("Thank you"));
    }

    /** My post on a friend's wall: the wall's owner, not the author, names the post. */
    @Test
    public void myPostsCommentsAreClosedFromItsMenu() {
        long id = (Long) call(cb -> session.createWallPost(2, "Hi Anna", new ArrayList(), null, false, false, false, null, null, null, 0, null, cb, null));
        WallMessageActivity a = openPost(2, id);
        shadowOf(a).clickMenuItem(40);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().setItemChecked(0, true);
        // setItemChecked on the line above only sets the list's check state and calls no click
        // listener, so this passes only if the positive button's handler reads the checked
        // positions.
        ok();
        assertFalse(post(2, id).comment_can_post);
    }

    @Test
    public void postIsBookmarked() {
        shadowOf(openPost(3, 4)).clickMenuItem(42);
        idle();
        List<WallMessage> faves = (List<WallMessage>) call(cb -> session.getFavePosts(0, 10, cb, null));
        // The bookmarked post is expected as the first of the fave posts.
        assertEquals("Looking for a bike", faves.get(0).text);
    }

    @Test
    public void myPostIsDeletedFromItsMenu() {
        WallMessageActivity a = openPost(1, 1);
        shadowOf(a).clickMenuItem(22);
        ok();
        assertTrue(a.isFinishing());
        for (WallMessage m : wall(1)) assertFalse(m.text.equals("My first post"));
    }

    @Test
    public void anothersPostOnMyWallIsReported() {
        WallMessageActivity a = openPost(1, 2);
        shadowOf(a).clickMenuItem(23);
        // The reasons are not looked up by label, so the first one is clicked by position.
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        reasons.performItemClick(null, 0, 0);
        idle();
        assertEquals(string(R.string.done), toast());
    }

    @Test
    public void whoLikedAPostListsThem() {
        WallMessageActivity p = openPost(2, 3);
        shadowOf(p).clickMenuItem(8);
        LikesActivity a = open(LikesActivity.class, shadowOf(p).getNextStartedActivity());
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_user_list)).getAdapter().getCount());
    }

    @Test
    public void whoRepostedAPostListsThem() {
        // Reposting post 4 of owner 3 first gives the list one reposter to show.
        call(cb -> session.repostWallPost("wall3_4", null, null, null, cb, null));
        WallMessageActivity p = openPost(3, 4);
        shadowOf(p).clickMenuItem(19);
        LikesActivity a = open(LikesActivity.class, shadowOf(p).getNextStartedActivity());
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_user_list)).getAdapter().getCount());
    }

    @Test
    public void postTextIsCopied() {
        WallMessageActivity a = openPost(1, 1);
        shadowOf(a).clickMenuItem(6);
        assertEquals("My first post", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void commentsOfAPhotoShow() { assertComments(0, 1, 1, "Beautiful"); }

    @Test
    public void commentsOfAVideoShow() { assertComments(2, 1, 1, "Fun"); }

    @Test
    public void commentsOfANoteShow() { assertComments(3, 1, 1, "Good plan"); }

    @Test
    public void commentsOfATopicShow() { assertComments(4, 1, 10, "Glad to be here"); }

    @Test
    public void commentsOfAMarketItemShow() { assertComments(5, 1, -10, "Is it still available?"); }

    @Test
    public void myCommentIsEdited() {
        comment(-10, 5, "Hi all", null);
        CommentsActivity c = openComments(1, 5, -10);
        tapComment(c, "Hi all");
        choose(R.string.label_edit);
        // The edit screen is opened from the intent c started for a result. Its result is never
        // passed back to c, so the check reads the comments from the session.
        NewCommentActivity a = open(NewCommentActivity.class, shadowOf(c).getNextStartedActivityForResult().intent);
        ((EditText) a.findViewById(R.id.tb_new_comment_text)).setText("Hi everyone");
        a.findViewById(R.id.btn_new_comment_save).performClick();
        idle();
        CommentList l = (CommentList) call(cb -> session.getWallComments(-10L, 5L, 0, 20, false, null, 0, cb, null));
        // The edited comment is expected last, since it was created last on post 5 of owner -10.
        assertEquals("Hi everyone", l.comments.get(l.comments.size() - 1).message);
    }

    @Test
    public void repliedCommentsChainShows() {
        // "Me too" replies to comment 1, and "Indeed" replies to "Me too". The replies screen for
        // "Indeed" lists the chain from comment 1 down, so comment 1 must be "Great!".
        long me_too = (Long) comment(1, 1, "Me too", 1L);
        comment(1, 1, "Indeed", me_too);
        CommentsActivity c = openComments(1, 1, 1);
        tapComment(c, "Indeed");
        choose(R.string.reply_to_who);
        CommentRepliesActivity r = open(CommentRepliesActivity.class, shadowOf(c).getNextStartedActivity());
        assertEquals(List.of("Great!", "Me too"), comments(r));
    }

    @Test
    public void commentSearchShowsTheMatchingComment() {
        // "Nice photo" gives the search a comment that must not match, and the lowercase query
        // "great" must still find "Great!".
        comment(1, 1, "Nice photo", null);
        CommentsSearchActivity a = open(CommentsSearchActivity.class, intent(CommentsSearchActivity.class, "com.elvaza.kate.current_photo_pid", 1L,
                "com.elvaza.kate.current_owner_id", 1L, "com.elvaza.kate.comment_type", 1));
        ((EditText) a.findViewById(R.id.tb_search)).setText("great");
        a.findViewById(R.id.btn_search).performClick();
        idle();
        assertEquals(List.of("Great!"), comments(a));
    }

    @Test
    public void albumCommentsShowThePhotosComments() {
        AlbumCommentsActivity a = open(AlbumCommentsActivity.class, intent(AlbumCommentsActivity.class, "com.elvaza.kate.album_id", 1L,
                "com.elvaza.kate.owner_id", 1L));
        assertEquals(List.of("Beautiful"), comments(a));
    }

    @Test
    public void wallSearchFindsThePost() {
        WallActivity2 w = open(WallActivity2.class, intent(WallActivity2.class, "com.elvaza.kate.user_id", "1"));
        shadowOf(w).clickMenuItem(3002);
        SearchWallActivity a = open(SearchWallActivity.class, shadowOf(w).getNextStartedActivity());
        ((EditText) a.findViewById(R.id.tb_search)).setText("birthday");
        a.findViewById(R.id.btn_search).performClick();
        idle();
        assertEquals(List.of("Happy birthday!"), NewsTest.texts(a.findViewById(R.id.lv_search_list)));
    }

    @Test
    public void foundPostIsDeletedFromTheSearch() {
        SearchWallActivity a = open(SearchWallActivity.class, intent(SearchWallActivity.class, "com.elvaza.kate.owner_id", 1L));
        ((EditText) a.findViewById(R.id.tb_search)).setText("birthday");
        a.findViewById(R.id.btn_search).performClick();
        idle();
        ListView list = a.findViewById(R.id.lv_search_list);
        int found = list.getAdapter().getCount();
        // The first found row is long-clicked, so the match must come first. found is read before
        // the delete so the same adapter's count can be checked to drop by one.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        choose(R.string.delete);
        ok();
        for (WallMessage m : wall(1)) assertFalse(m.text.equals("Happy birthday!"));
        assertEquals(found - 1, list.getAdapter().getCount());
    }
}
