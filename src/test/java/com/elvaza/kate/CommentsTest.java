/*
 * Drives the comments screen against the session's server data, with each test opening
 * CommentsActivity through an intent that carries an item id, an owner id and a comment type. Most
 * tests tap a comment by its text to raise its menu and pick an action by string resource. They
 * then run idle() before checking what the screen lists or what the server returns. Helpers
 * imported from WallTest do the tapping, choosing, posting and listing, while onServer reads wall
 * comments back through the session so a result can be checked apart from the UI. Type 1 opens
 * wall posts, and the edit test also passes 0, 3, 4 and 5 for comments on photos, notes, a topic
 * and a market item.
 */
package com.elvaza.kate;

import static com.elvaza.kate.WallTest.choose;
import static com.elvaza.kate.WallTest.comment;
import static com.elvaza.kate.WallTest.comments;
import static com.elvaza.kate.WallTest.intent;
import static com.elvaza.kate.WallTest.string;
import static com.elvaza.kate.WallTest.tapComment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.CommentList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import su.ynd.kate81.R;

public class CommentsTest extends AppTest {

    /**
     * openComments takes the item before the owner, so the pair is swapped here:
     * openPostComments(-10, 5) becomes openComments(1, 5, -10).
     */
    CommentsActivity openPostComments(long owner, long post) { return openComments(1, post, owner); }

    CommentsActivity openComments(int type, long item, long owner) {
        // The same current_photo_pid key carries the item id for every type the tests use,
        // including posts, notes, topics and market items, not just photos.
        return open(CommentsActivity.class, intent(CommentsActivity.class, "com.elvaza.kate.current_photo_pid", item,
                "com.elvaza.kate.current_owner_id", owner, "com.elvaza.kate.comment_type", type));
    }

    /** Edits my comment through its menu and the edit screen; returns the comments shown afterwards. */
    List<String> editOnScreen(int type, long item, long owner, String text) {
        CommentsActivity c = openComments(type, item, owner);
        tapComment(c, text);
        choose(R.string.label_edit);
        // The edit item starts NewCommentActivity for a result, and Robolectric only records that
        // start, so the test takes the recorded intent and opens the edit screen itself.
        NewCommentActivity a = open(NewCommentActivity.class, shadowOf(c).getNextStartedActivityForResult().intent);
        ((EditText) a.findViewById(R.id.tb_new_comment_text)).setText(text + " (edited)");
        a.findViewById(R.id.btn_new_comment_save).performClick();
        // idle() lets the save request finish; a fresh CommentsActivity is then opened so the
        // returned list reflects what the server now holds rather than the first screen's list.
        idle();
        return comments(openComments(type, item, owner));
    }

    ArrayList<Comment> onServer(long owner, long post) {
        // Reads only the first 100 comments of the post from offset 0, so the text lookup below
        // sees no comment beyond that page.
        return ((CommentList) call(cb -> session.getWallComments(owner, post, 0, 100, true, null, 0, cb, null))).comments;
    }

    Comment onServer(long owner, long post, String text) {
        // Matching is by exact message text and the first hit wins; with no match the test fails
        // naming the missing text instead of getting null.
        for (Comment c : onServer(owner, post)) if (text.equals(c.message)) return c;
        throw new AssertionError("no comment " + text);
    }

    @Test
    public void commentIsLiked() {
        CommentsActivity a = openPostComments(1, 1);
        tapComment(a, "Great!");
        choose(R.string.i_like);
        // idle() lets the like request finish before the server copy's user_like flag is read.
        idle();
        assertTrue(onServer(1, 1, "Great!").user_like);
    }

    @Test
    public void replyIsSentToTheTappedComment() {
        CommentsActivity a = openPostComments(1, 1);
        tapComment(a, "Great!");
        choose(R.string.label_replay);
        EditText text = a.findViewById(R.id.et_new_message);
        text.append("thanks");
        // append keeps whatever the reply action already placed in the box, so the text actually
        // sent is read back and used as the server lookup key instead of just "thanks".
        String sent = text.getText().toString();
        a.findViewById(R.id.btn_new_message).performClick();
        idle();
        // The reply must point at the tapped "Great!" comment, whose id in this data is 1.
        assertEquals(1, onServer(1, 1, sent).reply_to_cid);
        tapComment(a, "Great!");
        choose(R.string.label_replay);
        a.findViewById(R.id.btn_add_attachment).performClick();
        // The second reply goes through the attachment picker, whose result is fed back with
        // RESULT_OK and no data. The message then sent must carry reply_to_cid 0, so the pending
        // reply target is expected to be gone after that round trip.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        text.setText("no reply");
        a.findViewById(R.id.btn_new_message).performClick();
        idle();
        assertEquals(0, onServer(1, 1, "no reply").reply_to_cid);
    }

    @Test
    public void myCommentIsDeleted() {
        // Posted through the WallTest helper as the signed-in user, so the comment counts as one
        // of mine and the delete item applies to it.
        comment(1, 1, "Oops", null);
        CommentsActivity a = openPostComments(1, 1);
        tapComment(a, "Oops");
        choose(R.string.delete);
        // WallTest.ok() confirms the deletion dialog; the open screen and the server are then both
        // checked.
        WallTest.ok();
        assertFalse(comments(a).contains("Oops"));
        // Every server comment is checked rather than the first match, so any leftover copy of
        // "Oops" fails the test.
        for (Comment c : onServer(1, 1)) assertFalse("Oops".equals(c.message));
    }

    @Test
    public void myCommentsOnPhotosNotesTopicsAndMarketItemsAreEdited() {
        // Photo, note and market comments are seeded through their own session calls. The topic
        // comment "Welcome, everyone" (type 4, item 1, owner 10) is edited without seeding, so it
        // must already be on the server.
        call(cb -> session.createPhotoComment(5L, 2L, "Cool", null, new ArrayList(), false, null, cb, null));
        assertTrue(editOnScreen(0, 5, 2, "Cool").contains("Cool (edited)"));
        call(cb -> session.createNoteComment(1L, 1L, "Agreed", cb, null));
        assertTrue(editOnScreen(3, 1, 1, "Agreed").contains("Agreed (edited)"));
        assertTrue(editOnScreen(4, 1, 10, "Welcome, everyone").contains("Welcome, everyone (edited)"));
        call(cb -> session.createMarketComment(-10L, 1L, "Nice mug", null, new ArrayList(), false, null, cb, null));
        assertTrue(editOnScreen(5, 1, -10, "Nice mug").contains("Nice mug (edited)"));
    }

    @Test
    public void myCommentOnAPhotoIsDeleted() {
        call(cb -> session.createPhotoComment(5L, 2L, "Oops", null, new ArrayList(), false, null, cb, null));
        CommentsActivity a = openComments(0, 5, 2);
        tapComment(a, "Oops");
        choose(R.string.delete);
        WallTest.ok();
        // A new comments screen is opened for the check, so the result comes from a fresh load of
        // photo 5's comments.
        assertFalse(comments(openComments(0, 5, 2)).contains("Oops"));
    }

    @Test
    public void anothersCommentIsReported() {
        CommentsActivity a = openPostComments(1, 1);
        tapComment(a, "Great!");
        choose(R.string.label_complain_report);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // Success is judged only by the toast showing the done string.
        assertEquals(string(R.string.done), WallTest.toast());
    }

    @Test
    public void commenterInMyCommunityIsBanned() {
        open(GroupActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L));
        CommentsActivity a = openPostComments(-10, 5);
        tapComment(a, "Thanks");
        choose(R.string.label_user_to_ban);
        Intent ban = shadowOf(a).getNextStartedActivity();
        // The ban item must start GroupBanActivity for the commenter, who has user id 3 in this
        // data.
        assertEquals(GroupBanActivity.class.getName(), ban.getComponent().getClassName());
        assertEquals(3L, ban.getLongExtra("com.elvaza.kate.user_id", 0));
    }

    @Test
    public void laterPageOfCommentsLoadsOnTap() {
        // 35 comments are more than the first load shows, so "Comment 34" must be absent until the
        // next page is fetched.
        for (int i = 0; i < 35; i++) comment(1, 1, "Comment " + i, null);
        CommentsActivity a = openPostComments(1, 1);
        assertFalse(comments(a).contains("Comment 34"));
        ListView list = a.findViewById(R.id.lv_comment_list);
        int last = list.getAdapter().getCount() - 1;
        // The last adapter row is clicked with its own view, position and id, which must load the
        // next page; idle() lets that request finish before the list is read again.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        idle();
        assertTrue(comments(a).contains("Comment 34"));
    }
}
