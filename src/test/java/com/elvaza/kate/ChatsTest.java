/*
 * Drives the chat and poll screens under Robolectric on the account AppTest signs in. Each test
 * builds an activity with the intent its callers would build and clicks its views. It lets
 * requests finish with idle or settle, then checks the server's state through a Session call
 * rather than only the screen. Started activities and their results are passed along by hand with
 * getNextStartedActivity and receiveResult, since Robolectric only records them.
 */
package com.elvaza.kate;

import static com.elvaza.kate.MessagesTest.choose;
import static com.elvaza.kate.MessagesTest.confirm;
import static com.elvaza.kate.MessagesTest.history;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Chat;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.VkPoll;
import com.elvaza.kate.session.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import su.ynd.kate81.R;

/** Chats (create, edit, invite link, join), polls, and the screens over a dialog's messages. */
public class ChatsTest extends AppTest {
    /**
     * Asks the server for the dialog list through call and returns the first chat with the given
     * id, or the first chat of any kind when chat_id is null; it returns null when none matches.
     * Callers that pass null rely on the account already having a chat.
     */
    @SuppressWarnings("unchecked")
    Message chat(Long chat_id) {
        for (Message d : (ArrayList<Message>) call(cb -> session.getMessagesDialogs(0, 0, false, cb, null)))
            if (d.chat_id != null && (chat_id == null || d.chat_id.equals(chat_id))) return d;
        return null;
    }

    @Test
    public void createdChatHasItsTitleAndOpens() {
        ArrayList<String> members = new ArrayList<>();
        members.add("2");
        members.add("3");
        // The members travel in the same extra CreateChatActivity reads. Saving creates the chat
        // and starts the thread screen, whose chat_id the rest of the test checks against the
        // server.
        CreateChatActivity a = open(CreateChatActivity.class, new Intent().putExtra("com.elvaza.kate.chat_members", members));
        ((EditText) a.findViewById(R.id.et_chat_name)).setText("Weekend trip");
        a.findViewById(R.id.btn_save).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageThreadActivity.class.getName(), next.getComponent().getClassName());
        long chat_id = next.getLongExtra("com.elvaza.kate.chat_id", 0);
        assertEquals("Weekend trip", chat(chat_id).title);
        assertTrue(chat(chat_id).chat_members.containsAll(List.of(2L, 3L)));
        // The thread screen opened from that very intent must carry the chat's title.
        assertEquals("Weekend trip", open(MessageThreadActivity.class, next).getTitle().toString());
    }

    @Test
    public void chatOpenedFromTheDialogListShowsItsTitle() {
        DialogsActivity d = open(DialogsActivity.class, new Intent());
        // settle runs the delayed list refresh, so the rows exist before they are searched.
        settle();
        Message c = chat(null);
        ListView lv = d.findViewById(R.id.lv_message_list);
        // Chat rows carry the peer id 2000000000 + chat_id under the tag key R.id.btn_add, so chat
        // 7 is tagged 2000000007; clicking that row starts the thread screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (Long.valueOf(2000000000L + c.chat_id).equals(MessagesTest.row(lv, i).getTag(R.id.btn_add))) lv.performItemClick(MessagesTest.row(lv, i), i, lv.getAdapter().getItemId(i));
        assertEquals(c.title, open(MessageThreadActivity.class, shadowOf(d).getNextStartedActivity()).getTitle().toString());
    }

    @Test
    public void chatSettingsListMembersRenameAndGiveAnInviteLink() {
        EditChatActivity a = chatSettings();
        long chat_id = chat(null).chat_id;
        ListView lv = a.findViewById(R.id.lv_members_list);
        // One row for each member the server lists.
        assertEquals(chat(chat_id).chat_members.size(), lv.getAdapter().getCount());

        a.findViewById(R.id.btn_chat_edit).performClick();
        ((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.et_chat_name)).setText("Renamed chat");
        confirm();
        assertEquals("Renamed chat", chat(chat_id).title);

        // Menu item 1 copies the chat's invite link, which is read back from the clipboard.
        shadowOf(a).clickMenuItem(1);
        idle();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
        assertTrue(link, link.startsWith("http"));
    }

    /** The way to a chat's settings leads through the dialog list. */
    EditChatActivity chatSettings() {
        open(DialogsActivity.class, new Intent());
        // The dialog list is opened and given time to refresh first; then the settings screen gets
        // the chat id from the server.
        settle();
        return open(EditChatActivity.class, new Intent().putExtra("com.elvaza.kate.chat_id", chat(null).chat_id).putExtra("com.elvaza.kate.group_id", 0L));
    }

    @Test
    public void memberIsRemovedFromTheChatAndAddedBack() {
        EditChatActivity a = chatSettings();
        long chat_id = chat(null).chat_id;
        ListView lv = a.findViewById(R.id.lv_members_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (Long.valueOf(3).equals(MessagesTest.row(lv, i).getTag())) lv.getOnItemLongClickListener().onItemLongClick(lv, MessagesTest.row(lv, i), i, i);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(chat(chat_id).chat_members.contains(3L));

        a.findViewById(R.id.btn_add_member).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The calling activity is set because the picker was started for a result from
        // EditChatActivity; its result is handed back by hand with receiveResult.
        ActivityController<MembersActivity> c = Robolectric.buildActivity(MembersActivity.class, pick);
        shadowOf(c.get()).setCallingActivity(new ComponentName(a, EditChatActivity.class));
        MembersActivity m = c.setup().get();
        idle();
        ListView friends = m.findViewById(R.id.list);
        for (int i = 0; i < friends.getAdapter().getCount(); i++)
            if ("3".equals(MessagesTest.row(friends, i).getTag())) friends.performItemClick(MessagesTest.row(friends, i), i, i);
        shadowOf(a).receiveResult(pick, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        idle();
        assertTrue(chat(chat_id).chat_members.contains(3L));
    }

    @Test
    public void chatPhotoIsUploadedFromTheGallery() throws Exception {
        EditChatActivity a = chatSettings();
        a.findViewById(R.id.btn_change_photo).performClick();
        choose(R.string.from_gallery);
        // A 40x40 PNG in the cache dir serves as the picked gallery image and is returned as the
        // gallery's answer.
        File image = new File(a.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked image leads to the upload options screen, and returning its save result to
        // the settings screen starts the upload.
        Intent options = shadowOf(a).getNextStartedActivityForResult().intent;
        PhotoUploadOptionsActivity o = open(PhotoUploadOptionsActivity.class, options);
        o.findViewById(R.id.btn_save).performClick();
        shadowOf(a).receiveResult(options, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
        idle();
        // The server's own copy of the chat must now have a photo.
        Chat chat = (Chat) call(cb -> session.getChat(chat(null).chat_id, null, cb, null));
        assertNotNull(chat.photo_100);
    }

    @Test
    public void inviteLinkPreviewsTheChatAndJoinsIt() {
        // A second session creates the chat with member 3 only, so the signed-in user can join
        // solely through the link.
        Session maria = MessageUpdatesTest.peer();
        ArrayList<Long> members = new ArrayList<>(List.of(3L));
        long chat_id = (Long) call(cb -> maria.chatCreate(members, "Book club", cb, null));
        // Invite links are requested by peer id, which is the chat id plus 2000000000.
        String link = (String) call(cb -> maria.getInviteLinkForChat(chat_id + 2000000000, cb, null));
        ChatInviteActivity a = open(ChatInviteActivity.class, new Intent().putExtra("link", link));
        assertEquals("Book club", ((TextView) a.findViewById(R.id.title)).getText().toString());
        a.findViewById(R.id.btn_add).performClick();
        idle();
        // Joining opens the chat, and the signed-in user's dialog list now includes it.
        assertEquals(chat_id, shadowOf(a).getNextStartedActivity().getLongExtra("com.elvaza.kate.chat_id", 0));
        assertEquals("Book club", chat(chat_id).title);
    }

    @Test
    public void pollIsCreatedVotedAndShowsItsVoters() {
        // With save set, finishing the screen returns poll_id and owner_id in its result.
        PollCreateActivity c = open(PollCreateActivity.class, new Intent().putExtra("save", true));
        ((EditText) c.findViewById(R.id.et_question)).setText("Pizza or sushi?");
        // Each answer row keeps its EditText as the row's tag, and the first two rows are there
        // when the screen opens.
        LinearLayout answers = c.findViewById(R.id.answer_placeholder);
        ((EditText) answers.getChildAt(0).getTag()).setText("Pizza");
        ((EditText) answers.getChildAt(1).getTag()).setText("Sushi");
        c.findViewById(R.id.btn_done).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        long poll_id = shadowOf(c).getResultIntent().getLongExtra("poll_id", 0);
        long owner_id = shadowOf(c).getResultIntent().getLongExtra("owner_id", 0);
        // The poll belongs to the signed-in user, MID.
        assertEquals(Long.parseLong(MID), owner_id);
        VkPoll poll = (VkPoll) call(cb -> session.getPoll(owner_id, poll_id, false, cb, null));
        assertEquals("Pizza or sushi?", poll.question);
        // No end date was entered, so end_date stays 0.
        assertEquals(0, poll.end_date);

        VoteActivity v = open(VoteActivity.class, new Intent().putExtra("com.elvaza.kate.poll", poll_id)
                .putExtra("com.elvaza.kate.owner_id", owner_id).putExtra("com.elvaza.kate.is_board", false));
        ListView lv = v.findViewById(R.id.lv_answers);
        assertEquals(2, lv.getAdapter().getCount());
        // Answer 1 is Sushi; after the vote its row text ends with the count (1).
        lv.setItemChecked(1, true);
        v.findViewById(R.id.btn_vote).performClick();
        idle();
        assertTrue(String.valueOf(lv.getAdapter().getItem(1)).endsWith("(1)"));

        // A long press on an answer opens its voters, and the one vote cast is listed.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        PollVotersActivity voters = open(PollVotersActivity.class, shadowOf(v).getNextStartedActivity());
        assertEquals(1, ((ListView) voters.findViewById(R.id.lv_user_list)).getAdapter().getCount());
    }

    @Test
    public void forwardedMessagesAreListed() {
        // The peer's whole history is passed in the messages extra, and each row must show its
        // message's body in the same order.
        ArrayList<Message> messages = history(MessagesTest.PEER);
        ForwardedMessagesActivity a = open(ForwardedMessagesActivity.class, new Intent().putExtra("messages", messages));
        ListView lv = a.findViewById(R.id.lv_wall_message_list);
        assertEquals(messages.size(), lv.getAdapter().getCount());
        for (int i = 0; i < messages.size(); i++)
            assertEquals(messages.get(i).body, ((TextView) MessagesTest.row(lv, i).findViewById(R.id.tv_message_body)).getText().toString());
    }

    @Test
    public void dialogAttachmentsListsTheMessagesWithAttachments() {
        // Sends one message with a doc attachment. The single-row assertion expects no other
        // message in this dialog to have attachments.
        call(cb -> session.sendMessage(MessagesTest.PEER, 0, "The report", null, null, new ArrayList<>(List.of("doc1_1")), null, null, null, null, null, cb, null));
        DialogAttachmentsActivity a = open(DialogAttachmentsActivity.class, new Intent().putExtra("chat_id", 0L).putExtra("user_id", MessagesTest.PEER));
        ListView lv = a.findViewById(R.id.lv_wall_message_list);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("The report", ((Message) lv.getAdapter().getItem(0)).body);
    }

    @Test
    public void messagesUpToAChosenDayAreListed() {
        ArrayList<Message> all = history(MessagesTest.PEER);
        // Sent after the history is read, so the listed messages must match that earlier history
        // exactly and leave this one out.
        call(cb -> session.sendMessage(MessagesTest.PEER, 0, "Today", null, null, null, null, null, null, null, null, cb, null));
        Calendar day = Calendar.getInstance();
        // Message dates are in seconds. The day of the last history message is moved to its local
        // midnight, so 14:30:15 on that day becomes 00:00:00, and then turned back to seconds. The
        // milliseconds are left as they are, but the division by 1000 drops them.
        day.setTimeInMillis(all.get(all.size() - 1).date * 1000);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        DialogAttachmentsActivity a = open(DialogAttachmentsActivity.class, new Intent().putExtra("chat_id", 0L)
                .putExtra("user_id", MessagesTest.PEER).putExtra("date", day.getTimeInMillis() / 1000));
        ListView lv = a.findViewById(R.id.lv_wall_message_list);
        assertEquals(all.size(), lv.getAdapter().getCount());
        for (int i = 0; i < all.size(); i++) assertEquals(all.get(i).mid, ((Message) lv.getAdapter().getItem(i)).mid);
    }

    @Test
    public void dialogIsExportedToATextFile() throws Exception {
        MessageSaveActivity a = open(MessageSaveActivity.class, new Intent().putExtra("chat_id", 0L).putExtra("user_id", MessagesTest.PEER));
        // The export goes to a folder in the app's cache dir, given through the path field.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export");
        ((EditText) a.findViewById(R.id.path)).setText(dir.getPath());
        ((EditText) a.findViewById(R.id.filename)).setText("dialog.txt");
        a.findViewById(R.id.start).performClick();
        idle();
        String text = new String(Files.readAllBytes(new File(dir, "dialog.txt").toPath()), StandardCharsets.UTF_8);
        // Only non-empty bodies are checked, since an empty one is contained in any text.
        for (Message m : history(MessagesTest.PEER))
            if (!m.body.isEmpty()) assertTrue(m.body, text.contains(m.body));
    }
}
