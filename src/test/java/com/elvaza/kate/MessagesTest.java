/*
 * Robolectric tests of the dialog list, a conversation, the composer, search and sharing. Each
 * test checks the screen against what the server returns through the same session requests
 * (getMessagesDialogs, getMessagesHistory, searchMessages, getFriends). The static helpers PEER,
 * history, row, choose, confirm, list and position are shared with MessageUpdatesTest. dialogList
 * stores the opened activity in list and conversation stores its controller in thread. Helpers
 * such as attachDoc and the shadowOf(list) or shadowOf(thread.get()) calls read those fields, so
 * the matching opener has to run first. Context and option actions are driven by picking a
 * labelled item in the latest dialog and pressing its positive button.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Message;
import com.elvaza.utils.ProxyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import su.ynd.kate81.R;

/** The dialog list and a conversation, against the stand-in's seed dialogs with users 2 and 3. */
public class MessagesTest extends AppTest {
    /**
     * User 2, the dialog most tests work in; history(PEER).get(0) is read as its newest message
     * throughout.
     */
    static final long PEER = 2;

    @SuppressWarnings("unchecked")
    ArrayList<Message> dialogs(boolean unread) {
        // call hands back an untyped result, hence the unchecked cast; unread is passed through as
        // the filter flag of getMessagesDialogs.
        return (ArrayList<Message>) call(cb -> session.getMessagesDialogs(0, 0, unread, cb, null));
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Message> history(long peer) {
        // Uses the static KApplication.session so it can serve static helpers and
        // MessageUpdatesTest. The history is asked with 100L, and tests compare sizes with it, so
        // a dialog must fit in that one request.
        return (ArrayList<Message>) call(cb -> KApplication.session.getMessagesHistory(peer, 0, null, 0, 100L, null, cb, null));
    }

    /**
     * Asks the adapter for a fresh view with no view to reuse, so any position can be read whether
     * or not the ListView has laid it out.
     */
    static View row(ListView lv, int i) { return lv.getAdapter().getView(i, null, lv); }

    /** Picks the item with this label in the list dialog just shown. */
    static void choose(int label) {
        // Only the most recent dialog is searched. Each item is compared by its String.valueOf
        // with the label's text, and the main looper is idled after the click so the chosen action
        // runs before the caller continues.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = d.getListView().getAdapter();
        String s = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < items.getCount(); i++)
            if (s.equals(String.valueOf(items.getItem(i)))) {
                d.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // No item with the label means the menu lacks the action, which fails the test.
        fail("no item " + s);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Set by dialogList and read by tests that inspect the activities it starts or click its menu.
     */
    DialogsActivity list;

    ListView dialogList() {
        list = open(DialogsActivity.class, new Intent());
        settle();
        return list.findViewById(R.id.lv_message_list);
    }

    /**
     * A set of row texts for a view id: order and duplicates are dropped, so two dialogs with the
     * same body count once, on both sides of a comparison.
     */
    static Set<String> bodies(ListView lv, int id) {
        Set<String> s = new HashSet<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            s.add(((TextView) row(lv, i).findViewById(id)).getText().toString());
        return s;
    }

    static Set<String> bodies(ArrayList<Message> l) {
        Set<String> s = new HashSet<>();
        for (Message m : l) s.add(m.body);
        return s;
    }

    @Test
    public void dialogListShowsTheAccountsDialogs() {
        ListView lv = dialogList();
        ArrayList<Message> server = dialogs(false);
        // At least three server dialogs, so the pin, hide and delete tests have rows to move.
        assertTrue(server.size() >= 3);
        View first = row(lv, 0);
        assertEquals(bodies(server), bodies(lv, R.id.tv_message_body));
        lv.performItemClick(first, 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        // Each row carries its thread id as the tag under R.id.btn_add. The clicked row's tag must
        // equal makeThreadId of the chat id and user id the opened intent carries, each defaulting
        // to 0.
        assertEquals(first.getTag(R.id.btn_add), ThreadIdHelper.makeThreadId(opened.getLongExtra("com.elvaza.kate.chat_id", 0), opened.getLongExtra("com.elvaza.kate.message_uid", 0)));
    }

    @Test
    public void pinnedDialogComesFirstAndHiddenOneLeavesTheList() {
        ListView lv = dialogList();
        int n = lv.getAdapter().getCount(), last = n - 1;
        // The last row's thread id is kept to find the row again after it moves.
        long thread = (Long) row(lv, last).getTag(R.id.btn_add);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, last), last, last);
        choose(R.string.label_pin_post);
        // Pinning must move that thread to the top row.
        assertEquals(thread, row(lv, 0).getTag(R.id.btn_add));

        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
        choose(R.string.hide_dialog);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.editText)).setText("1234");
        confirm();
        assertEquals(n - 1, lv.getAdapter().getCount());
        // None of the remaining rows may carry the hidden thread's id.
        for (int i = 0; i < n - 1; i++) assertFalse(Long.valueOf(thread).equals(row(lv, i).getTag(R.id.btn_add)));
    }

    @Test
    public void hiddenDialogShowsAfterThePinAndIsUnhidden() {
        ListView lv = dialogList();
        int n = lv.getAdapter().getCount();
        long thread = (Long) row(lv, 0).getTag(R.id.btn_add);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
        choose(R.string.hide_dialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("1234");
        confirm();
        // Menu item 65, followed by the same PIN, puts the hidden dialogs back into the list, so
        // the count returns to n.
        shadowOf(list).clickMenuItem(65);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("1234");
        confirm();
        assertEquals(n, lv.getAdapter().getCount());
        int i = 0;
        while (!Long.valueOf(thread).equals(row(lv, i).getTag(R.id.btn_add))) i++;
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, i), i, i);
        choose(R.string.unhide_dialog);
        // Unhiding is checked in HiddenChats, not in the list.
        assertFalse(HiddenChats.isHidden(thread));
    }

    @Test
    public void deletedDialogIsGoneOnTheServer() {
        ListView lv = dialogList();
        int n = lv.getAdapter().getCount();
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
        choose(R.string.delete_thread);
        // After delete_thread, the deletion goes through only when btn_delete in the activity is
        // clicked.
        list.findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(n - 1, lv.getAdapter().getCount());
        // Both the list and the server must drop exactly one dialog.
        assertEquals(n - 1, dialogs(false).size());
    }

    @Test
    public void unreadFilterKeepsOnlyUnreadDialogs() {
        ListView lv = dialogList();
        // Menu item 64 switches the list to unread dialogs.
        shadowOf(list).clickMenuItem(64);
        settle();
        ArrayList<Message> unread = dialogs(true);
        // The server must have some unread dialogs but fewer than all, so an unfiltered list could
        // not pass the next assert.
        assertTrue(unread.size() > 0 && unread.size() < dialogs(false).size());
        assertEquals(bodies(unread), bodies(lv, R.id.tv_message_body));
    }

    @Test
    public void newChatPickerListsTheFriends() {
        dialogList();
        // Menu item 25 starts CheckMembersActivity, taken from the started activities and opened.
        shadowOf(list).clickMenuItem(25);
        CheckMembersActivity pick = open(CheckMembersActivity.class, shadowOf(list).getNextStartedActivity());
        ArrayList<?> friends = (ArrayList<?>) call(cb -> session.getFriends(null, null, cb, null));
        assertTrue(friends.size() > 0);
        assertEquals(friends.size(), ((ListView) pick.findViewById(R.id.lv_user_list)).getAdapter().getCount());
    }

    @Test
    public void communityInboxOpensWithTheTokenFromSignIn() throws Exception {
        // Opens community 10, whose inbox needs its own sign-in. The messages_read click starts
        // LoginActivity for a result.
        GroupActivity g = open(GroupActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L));
        settle();
        g.findViewById(R.id.messages_read).performClick();
        Intent login = shadowOf(g).getNextStartedActivityForResult().intent;
        LoginActivity l = open(LoginActivity.class, login);
        WebView web = l.findViewById(R.id.facebookview);
        // The credentials are posted straight to the URL the login web view loaded, with redirects
        // off, so the redirect's Location header can be read. getHeaderField sends the request.
        HttpURLConnection c = ProxyManager.getConnection(new URL(shadowOf(web).getLastLoadedUrl()));
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + LOGIN + "&password=" + PASSWORD).getBytes());
        // The Location is passed to the web view client's onPageStarted in place of the navigation
        // the web view would make, and the login activity sets its result from it.
        shadowOf(web).getWebViewClient().onPageStarted(web, c.getHeaderField("Location"), null);
        shadowOf(g).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        // The login result is delivered back to the group activity, which starts DialogsActivity.
        // That intent is built and set up here through a controller.
        ActivityController<DialogsActivity> inbox = Robolectric.buildActivity(DialogsActivity.class, shadowOf(g).getNextStartedActivity()).setup();
        settle();
        assertFalse(inbox.get().isFinishing());
        // The inbox must match the dialogs from the session of community 10.
        ArrayList<Message> server = (ArrayList<Message>) call(cb -> KApplication.getSession(10).getMessagesDialogs(0, 0, false, cb, null));
        assertEquals(bodies(server), bodies((ListView) inbox.get().findViewById(R.id.lv_message_list), R.id.tv_message_body));
        // The controller is paused and stopped because this activity was built here rather than
        // through open.
        inbox.pause().stop();
    }

    @Test
    public void searchFromTheDialogListFindsMessages() {
        DialogsActivity a = open(DialogsActivity.class, new Intent());
        a.findViewById(R.id.fl_button_search).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The search button must start search in message mode.
        assertTrue(next.getBooleanExtra("com.elvaza.kate.search_messages", false));
        SearchActivity s = open(SearchActivity.class, next);
        // The query is the first space-separated word of the newest message in PEER's dialog, so
        // at least one result exists.
        String word = history(PEER).get(0).body.split(" ")[0];
        ((EditText) s.findViewById(R.id.tb_search)).setText(word);
        s.findViewById(R.id.btn_search).performClick();
        idle();
        ListView lv = s.findViewById(R.id.lv_search_list);
        ArrayList<?> found = (ArrayList<?>) call(cb -> session.searchMessages(word, null, 0, 100, null, null, cb, null));
        assertTrue(found.size() > 0);
        // The screen must show as many results as the server returns for the same word.
        assertEquals(found.size(), lv.getAdapter().getCount());
    }

    // --- the conversation ---

    ActivityController<MessageThreadActivity> thread;

    /**
     * Builds and sets up the activity with one id extra (message_uid for a user, chat_id for a
     * chat) and keeps the controller in thread. The fragment is found by the tag
     * "MessageThreadFragment" after idling.
     */
    MessageThreadFragment conversation(String extra, long id) {
        thread = Robolectric.buildActivity(MessageThreadActivity.class, new Intent().putExtra(extra, id)).setup();
        idle();
        return (MessageThreadFragment) thread.get().getSupportFragmentManager().findFragmentByTag("MessageThreadFragment");
    }

    static ListView list(MessageThreadFragment f) { return f.getView().findViewById(R.id.lv_message_thread); }

    /**
     * Position of a message by mid among the adapter's items. It throws when the message is not
     * shown, so calling it also asserts that the message is displayed.
     */
    static int position(ListView lv, long mid) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Message) lv.getAdapter().getItem(i)).mid == mid) return i;
        throw new AssertionError("message " + mid + " not shown");
    }

    /** Taps a message: its context menu opens. */
    static void tap(ListView lv, long mid) {
        int i = position(lv, mid);
        lv.performItemClick(row(lv, i), i, i);
        // Idling the main looper lets the context dialog appear, so choose can read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when the server history no longer has the mid, which the delete test relies on.
     */
    static Message find(long peer, long mid) {
        for (Message m : history(peer)) if (m.mid == mid) return m;
        return null;
    }

    /**
     * The first outgoing message in history, the newest one if history is newest first. It throws
     * if the dialog has none.
     */
    static Message lastOut(long peer) {
        for (Message m : history(peer)) if (m.is_out) return m;
        throw new AssertionError("no outgoing message");
    }

    @Test
    public void conversationShowsTheHistory() {
        ListView lv = list(conversation("com.elvaza.kate.message_uid", PEER));
        ArrayList<Message> server = history(PEER);
        assertEquals(server.size(), lv.getAdapter().getCount());
        // Every server message must be shown; position throws otherwise.
        for (Message m : server) position(lv, m.mid);
    }

    @Test
    public void scrollingToTheOldestMessageLoadsTheNextPage() {
        // 25 more messages, so the history outgrows the 20 the conversation shows at first.
        for (int i = 0; i < 25; i++) send(PEER, "Note " + i);
        ListView lv = list(conversation("com.elvaza.kate.message_uid", PEER));
        assertEquals(20, lv.getAdapter().getCount());
        // Selecting the top item, the oldest shown, triggers loading the next page. After idling,
        // the list must hold the whole history.
        lv.setSelection(0);
        idle();
        assertEquals(history(PEER).size(), lv.getAdapter().getCount());
    }

    static void send(long peer, String text) {
        call(cb -> KApplication.session.sendMessage(peer, 0, text, null, null, null, null, null, null, null, null, cb, null));
    }

    @Test
    public void typedTextIsSentToThePeer() {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        ((EditText) f.getView().findViewById(R.id.et_new_message)).setText("See you at noon");
        f.getView().findViewById(R.id.btn_new_message).performClick();
        idle();
        // The newest server message must be the typed one, outgoing, and shown in the list.
        Message sent = history(PEER).get(0);
        assertEquals("See you at noon", sent.body);
        assertTrue(sent.is_out);
        position(list(f), sent.mid);
    }

    @Test
    public void anEmojiTypedIntoAMessageShowsAsItsPicture() {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        ((EditText) f.getView().findViewById(R.id.et_new_message)).setText("Привет \uD83D\uDE04");
        f.getView().findViewById(R.id.btn_new_message).performClick();
        idle();
        ListView lv = list(f);
        TextView body = row(lv, position(lv, history(PEER).get(0).mid)).findViewById(R.id.tv_message_body);
        ImageSpan[] spans = ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertNotNull(((BitmapDrawable) spans[0].getDrawable()).getBitmap());
    }

    @Test
    public void conversationMenuDeletesTheDialog() {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        // The menu item is passed to the fragment directly, and the deletion goes through only
        // after confirm.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.delete_thread));
        confirm();
        assertTrue(thread.get().isFinishing());
        // The activity finishes and the server history of the dialog is empty.
        assertTrue(history(PEER).isEmpty());
    }

    @Test
    public void editedMessageChangesOnTheServer() {
        // An outgoing message with a misspelled text, edited through its context menu into the
        // corrected one.
        call(cb -> session.sendMessage(PEER, 0, "Corected txt", null, null, null, null, null, null, null, null, cb, null));
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        Message m = lastOut(PEER);
        tap(list(f), m.mid);
        choose(R.string.label_edit);
        ((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.et_message)).setText("Corrected text");
        confirm();
        assertEquals("Corrected text", find(PEER, m.mid).body);
    }

    @Test
    public void deletedMessageLeavesTheConversation() {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        Message m = lastOut(PEER);
        tap(list(f), m.mid);
        choose(R.string.delete);
        confirm();
        // The deleted mid is gone from the server, and the list shrinks to the server's count.
        assertEquals(null, find(PEER, m.mid));
        assertEquals(history(PEER).size(), list(f).getAdapter().getCount());
    }

    @Test
    public void closingTheConversationMarksItRead() {
        Message unread = null;
        // Keeps the last dialog that is incoming and unread; the seed must have one.
        for (Message d : dialogs(false)) if (!d.is_out && !d.read_state) unread = d;
        assertNotNull("the seed needs an unread dialog", unread);
        boolean chat = unread.chat_id != null;
        // A chat dialog is opened by its chat id, a user dialog by the sender's uid.
        conversation(chat ? "com.elvaza.kate.chat_id" : "com.elvaza.kate.message_uid", chat ? unread.chat_id : unread.uid);
        // Finishing and pausing the activity is what marks the dialog read; the server dialog with
        // the same mid must then report read_state.
        thread.get().finish();
        thread.pause();
        idle();
        for (Message d : dialogs(false))
            if (d.mid == unread.mid) assertTrue(d.read_state);
    }

    @Test
    public void pinnedAndImportantMessagesAreKeptOnTheServer() {
        long chat_id = 0;
        // Uses the last dialog that has a chat id.
        for (Message d : dialogs(false)) if (d.chat_id != null) chat_id = d.chat_id;
        MessageThreadFragment f = conversation("com.elvaza.kate.chat_id", chat_id);
        // The chat's history is read with the peer id 2000000000 plus the chat id, the same form
        // used for chat 1 in pollCreatedInAChatGoesWithTheMessage.
        Message m = history(2000000000L + chat_id).get(0);
        tap(list(f), m.mid);
        choose(R.string.pin_message);
        confirm();
        // After the pin is confirmed, the pinned bar shows the message's body.
        assertEquals(m.body, ((TextView) f.getView().findViewById(R.id.pinned_container).findViewById(R.id.textView)).getText().toString());
        tap(list(f), m.mid);
        // make_important needs no confirmation; only idle runs before the server check.
        choose(R.string.make_important);
        idle();
        assertTrue(find(2000000000L + chat_id, m.mid).important);
    }

    @Test
    public void messageForwardedHereGoesWithTheReply() {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        Message m = history(PEER).get(0);
        tap(list(f), m.mid);
        // forward_here attaches the chosen message to the next message sent in the same dialog.
        choose(R.string.forward_here);
        ((EditText) f.getView().findViewById(R.id.et_new_message)).setText("Agreed");
        f.getView().findViewById(R.id.btn_new_message).performClick();
        idle();
        Message sent = history(PEER).get(0);
        assertEquals("Agreed", sent.body);
        // The reply's first attachment is the forwarded message, with its body.
        assertEquals(m.body, sent.attachments.get(0).message.body);
    }

    @Test
    public void tappedForwardedMessagesAreListed() {
        Message m = history(PEER).get(0);
        // Sends a message that forwards the newest one, so the conversation's newest row has a
        // fwd_messages container.
        call(cb -> session.sendMessage(PEER, 0, "Look", null, null, null, new ArrayList<>(List.of(m.mid)), null, null, null, null, cb, null));
        ListView lv = list(conversation("com.elvaza.kate.message_uid", PEER));
        row(lv, position(lv, history(PEER).get(0).mid)).findViewById(R.id.fwd_messages).performClick();
        // Clicking the container starts ForwardedMessagesActivity, which must list the forwarded
        // message first.
        ListView fwd = open(ForwardedMessagesActivity.class, shadowOf(thread.get()).getNextStartedActivity()).findViewById(R.id.lv_wall_message_list);
        assertEquals(m.body, ((TextView) row(fwd, 0).findViewById(R.id.tv_message_body)).getText().toString());
    }

    @Test
    public void typingIsShownToThePeer() throws Exception {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        ((EditText) f.getView().findViewById(R.id.et_new_message)).setText("Wait");
        // Typing alone, without sending, must notify the peer; the peer's long poll is then asked
        // directly.
        idle();
        assertTrue(typingSeenByMaria(1));
    }

    @Test
    public void typingInTheComposerIsShownToTheChat() throws Exception {
        NewMessageActivity a = open(NewMessageActivity.class, new Intent().putExtra("com.elvaza.kate.chat_id", 1L).putExtra("com.elvaza.kate.user_id", "0"));
        ((EditText) a.findViewById(R.id.tb_new_message_text)).setText("Wait");
        idle();
        // The composer for chat 1 reports typing with the peer 2000000001.
        assertTrue(typingSeenByMaria(2000000001L));
    }

    /** Whether Maria's long poll got user 1's typing in this peer (user 1 himself for their dialog). */
    static boolean typingSeenByMaria(long peer) throws Exception {
        // Asks for the peer session's long-poll server and key, then checks with ts 0 and wait 0.
        // The server answers at once with the updates it holds.
        JSONObject s = (JSONObject) call(cb -> MessageUpdatesTest.peer().getLongPollServer(cb, null));
        URL u = new URL("https://" + s.getString("server") + "?act=a_check&key=" + s.getString("key") + "&ts=0&wait=0");
        JSONArray updates = new JSONObject(new String(ProxyManager.getConnection(u).getInputStream().readAllBytes())).getJSONArray("updates");
        boolean typing = false;
        // Looks for any update whose first element is 63 and whose second equals the given peer.
        // Every entry is checked and the results ORed.
        for (int i = 0; i < updates.length(); i++) typing |= updates.getJSONArray(i).getInt(0) == 63 && updates.getJSONArray(i).getLong(1) == peer;
        return typing;
    }

    static MembersActivity pickDialog(MembersActivity members, long thread) {
        // The last MessagesFragment among the activity's fragments holds the dialog list.
        MessagesFragment dialogs = null;
        for (androidx.fragment.app.Fragment x : members.getSupportFragmentManager().getFragments())
            if (x instanceof MessagesFragment) dialogs = (MessagesFragment) x;
        ListView lv = dialogs.getView().findViewById(R.id.lv_message_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (Long.valueOf(thread).equals(row(lv, i).getTag())) lv.performItemClick(row(lv, i), i, lv.getAdapter().getItemId(i));
        return members;
    }

    @Test
    public void sharedTextIsSentToTheChosenDialog() {
        dialogList();
        // Plain text shared to the app, sent to user 3's dialog, which pickDialog chooses by its
        // thread id 3.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/article");
        MembersActivity members = pickDialog(open(MembersActivity.class, share), 3);
        NewMessageActivity compose = open(NewMessageActivity.class, shadowOf(members).getNextStartedActivity());
        compose.findViewById(R.id.btn_new_message_send).performClick();
        idle();
        assertEquals("https://example.com/article", history(3).get(0).body);
    }

    @Test
    public void sharedImageIsUploadedAndSentToTheChosenDialog() throws Exception {
        dialogList();
        // A 40 by 40 PNG is written to the cache directory and shared as a file Uri.
        File image = new File(list.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        MembersActivity members = pickDialog(open(MembersActivity.class, share), 3);
        NewMessageActivity compose = open(NewMessageActivity.class, shadowOf(members).getNextStartedActivity());
        // The composer first starts PhotoUploadOptionsActivity for a result. Saving there and
        // delivering the result back lets the photo upload before send is clicked.
        Intent options = shadowOf(compose).getNextStartedActivityForResult().intent;
        PhotoUploadOptionsActivity o = open(PhotoUploadOptionsActivity.class, options);
        o.findViewById(R.id.btn_save).performClick();
        shadowOf(compose).receiveResult(options, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
        idle();
        compose.findViewById(R.id.btn_new_message_send).performClick();
        idle();
        assertEquals("photo", history(3).get(0).attachments.get(0).type);
    }

    @Test
    public void botKeyboardButtonSendsItsCommand() {
        // Opens the dialog with peer -10, whose conversation shows a bot keyboard.
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", -10L);
        LinearLayout keys = f.getView().findViewById(R.id.ll_bot_buttons);
        assertEquals(View.VISIBLE, keys.getVisibility());
        // Buttons are tagged with their own objects, so the first button of the first row is found
        // with the object from f.botKeyboard.
        View button = keys.findViewWithTag(f.botKeyboard.buttons.get(0).get(0));
        assertEquals("Opening hours", ((TextView) button).getText().toString());
        button.performClick();
        idle();
        assertEquals("Opening hours", history(-10).get(0).body);
        // Sending the button's label must also hide the keyboard.
        assertEquals(View.GONE, keys.getVisibility());
    }

    @Test
    public void newMessageIsSentFromTheComposer() {
        // chat_id 0 and user_id as the string "3" address user 3's dialog from the composer.
        Intent i = new Intent().putExtra("com.elvaza.kate.chat_id", 0L).putExtra("com.elvaza.kate.user_id", "3");
        NewMessageActivity a = open(NewMessageActivity.class, i);
        ((EditText) a.findViewById(R.id.tb_new_message_text)).setText("Happy birthday!");
        a.findViewById(R.id.btn_new_message_send).performClick();
        idle();
        assertEquals("Happy birthday!", history(3).get(0).body);
        // The composer finishes once the message is sent.
        assertTrue(a.isFinishing());
    }

    @Test
    public void selectedMessageIsForwardedToAnotherDialog() {
        dialogList();
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        Message m = history(PEER).get(0);
        tap(list(f), m.mid);
        choose(R.string.label_forward);
        // After label_forward, btn_forward starts MembersActivity, where user 3's dialog is picked
        // as the target.
        f.getView().findViewById(R.id.btn_forward).performClick();
        MembersActivity members = pickDialog(open(MembersActivity.class, shadowOf(thread.get()).getNextStartedActivity()), 3);
        NewMessageActivity compose = open(NewMessageActivity.class, shadowOf(members).getNextStartedActivity());
        compose.findViewById(R.id.btn_new_message_send).performClick();
        idle();
        Message sent = history(3).get(0);
        // The sent message carries the forwarded one as an attachment of type message.
        assertEquals("message", sent.attachments.get(0).type);
        assertEquals(m.body, sent.attachments.get(0).message.body);
    }

    @Test
    public void stickerOfferedForATypedWordIsSent() {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        ((EditText) f.getView().findViewById(R.id.et_new_message)).setText("hi");
        // Typing "hi" opens a popup of hints; its emoticons_grid is taken from the latest popup
        // window.
        GridView hints = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.emoticons_grid);
        hints.getAdapter().getView(0, null, hints).performClick();
        idle();
        Message sent = history(PEER).get(0);
        assertEquals("sticker", sent.attachments.get(0).type);
        // Clicking the first hint sends it at once as a sticker; its id is checked against 101.
        assertEquals(101, sent.attachments.get(0).sticker.id);
    }

    /**
     * Picks the document item of the attach menu and answers the picker started for a result.
     * RESULT_OK and an intent with the doc id and owner 1 stand for the chosen document. thread
     * must already be set by conversation.
     */
    void attachDoc(MessageThreadFragment f, long doc_id) {
        f.getView().findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.str_document);
        Intent pick = shadowOf(thread.get()).getNextStartedActivityForResult().intent;
        shadowOf(thread.get()).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("doc_id", doc_id).putExtra("owner_id", 1L));
    }

    @Test
    public void photosFromMyAlbumsGoWithTheMessage() {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        f.getView().findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.photo_from_my_albums);
        Intent pick = shadowOf(thread.get()).getNextStartedActivityForResult().intent;
        // The album picker must be AlbumsActivity2; its answer lists two photo strings.
        assertEquals(AlbumsActivity2.class.getName(), pick.getComponent().getClassName());
        shadowOf(thread.get()).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("selected_photos", new ArrayList<>(List.of("photo1_1", "photo1_2"))));
        f.getView().findViewById(R.id.btn_new_message).performClick();
        idle();
        Message sent = history(PEER).get(0);
        assertEquals(2, sent.attachments.size());
        // Both photos go with the message, in the order given, so the second has pid 2.
        assertEquals(2, sent.attachments.get(1).photo.pid);
    }

    @Test
    public void attachmentRemovedFromTheListIsNotSent() {
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        // Documents 1 and 2 are attached in that order, so row 0 of the attachment list is
        // document 1.
        attachDoc(f, 1);
        attachDoc(f, 2);
        f.getView().findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.attachments_list);
        AttachmentsActivity a = open(AttachmentsActivity.class, shadowOf(thread.get()).getNextStartedActivity());
        ListView lv = a.findViewById(R.id.lv_attachments);
        lv.performItemClick(row(lv, 0), 0, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lv.getAdapter().getCount());
        ((EditText) f.getView().findViewById(R.id.et_new_message)).setText("The notes");
        f.getView().findViewById(R.id.btn_new_message).performClick();
        idle();
        Message sent = history(PEER).get(0);
        assertEquals(1, sent.attachments.size());
        // Only document 2 remains and is sent.
        assertEquals(2, sent.attachments.get(0).document.id);
    }

    @Test
    public void pollCreatedInAChatGoesWithTheMessage() {
        // The poll is created in chat 1, whose history is later read with peer 2000000001.
        MessageThreadFragment f = conversation("com.elvaza.kate.chat_id", 1L);
        f.getView().findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.label_add_poll);
        Intent create = shadowOf(thread.get()).getNextStartedActivityForResult().intent;
        PollCreateActivity c = open(PollCreateActivity.class, create);
        ((EditText) c.findViewById(R.id.et_question)).setText("Pizza or sushi?");
        LinearLayout answers = c.findViewById(R.id.answer_placeholder);
        ((EditText) answers.getChildAt(0).getTag()).setText("Pizza");
        ((EditText) answers.getChildAt(1).getTag()).setText("Sushi");
        c.findViewById(R.id.btn_done).performClick();
        idle();
        // PollCreateActivity's result is delivered back to the conversation before the message is
        // sent.
        shadowOf(thread.get()).receiveResult(create, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        ((EditText) f.getView().findViewById(R.id.et_new_message)).setText("Vote please");
        f.getView().findViewById(R.id.btn_new_message).performClick();
        idle();
        assertEquals("Pizza or sushi?", history(2000000001L).get(0).attachments.get(0).poll.question);
    }

    @Test
    public void currentPlaceGoesWithTheMessage() {
        // Permission and an enabled network provider let the geo attachment request a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        f.getView().findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.label_attach_geo);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.61);
        // The simulated fix reaches the listener only after the main looper is idled.
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) f.getView().findViewById(R.id.et_new_message)).setText("Meet here");
        f.getView().findViewById(R.id.btn_new_message).performClick();
        idle();
        Message sent = history(PEER).get(0);
        assertEquals("Meet here", sent.body);
        // The sent geo attachment keeps the latitude as the string "55.75".
        assertEquals("55.75", sent.attachments.get(0).geo.lat);
    }

    @Test
    public void recordedVoiceIsSentAsAVoiceMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        MessageThreadFragment f = conversation("com.elvaza.kate.message_uid", PEER);
        f.getView().findViewById(R.id.voice).performClick();
        // Pressing voice must show the recorder panel.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.voice_recorder).getVisibility());
        idle(); // a second of speech
        Files.write(new File(f.rec.filepath).toPath(), new byte[4096]); // what the microphone recorded
        // voice_send uploads the file at f.rec.filepath, here filled with 4096 zero bytes, and
        // sends it as an audio attachment.
        f.getView().findViewById(R.id.voice_send).performClick();
        idle();
        Message sent = history(PEER).get(0);
        assertEquals("audio", sent.attachments.get(0).type);
        assertTrue(sent.attachments.get(0).audio.aid < 0); // voice messages carry negated ids
    }
}
