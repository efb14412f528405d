/*
 * Robolectric tests in which a second signed-in session (built by peer) sends, reads, types or
 * changes its online state, and the app's long poll, notifications, popup, update service and
 * widget factory must reflect it in the local database, the notification manager or the views.
 * PEER, history and row come from MessagesTest. Waiting is done by looping over idle() a bounded
 * number of times and checking after each round, not by sleeping. Each long-poll test first gets
 * KApplication.longPoll running (started directly or by opening a screen) and calls listening
 * before the peer acts.
 */
package com.elvaza.kate;

import static com.elvaza.kate.MessagesTest.PEER;
import static com.elvaza.kate.MessagesTest.history;
import static com.elvaza.kate.MessagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import com.elvaza.kate.account.Account;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.LoginLogic;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.notifications.MessagesNotification;
import com.elvaza.kate.session.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import su.ynd.kate81.R;

/** What reaches the app without being asked for: the long poll, the notifications and their actions, the popup, the widget. */
public class MessageUpdatesTest extends AppTest {
    /** User 2 (Maria) signed in on another device; her sign-in asks a captcha, whose answer the seed holds. */
    static Session peer() {
        // The first logInDirect runs without captcha data. The second repeats the sign-in with the
        // third element of the first result as the captcha id and "42" as the answer.
        LoginLogic login = new LoginLogic();
        Object[] res = login.logInDirect("captcha@example.com", PASSWORD, null, null, Api.user_agent);
        res = login.logInDirect("captcha@example.com", PASSWORD, (String) res[2], "42", Api.user_agent);
        // From the second result, the second element becomes the access token and the third the
        // member id. The account is wrapped in a Session whose first argument is null.
        Account a = new Account();
        a.access_token = (String) res[1];
        a.mid = (String) res[2];
        return new Session(null, a);
    }

    /**
     * The platform notification service, cast to NotificationManager; notification() scans its
     * active notifications.
     */
    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The message notification of a thread, waited for up to 5 s. */
    static Notification notification(long thread_id) {
        // Up to 50 rounds. Each scans every active notification for one tagged with the thread id
        // as a decimal string, for example String.valueOf(ThreadIdHelper.makeThreadId(0, PEER)),
        // then idles once. Null after the last round means no match, so callers wrap the result in
        // assertNotNull.
        for (int i = 0; i < 50; i++) {
            for (android.service.notification.StatusBarNotification n : notifications().getActiveNotifications())
                if (String.valueOf(thread_id).equals(n.getTag())) return n.getNotification();
            idle();
        }
        return null;
    }

    /** Waits until the long poll listens (its server and ts are asked), so that what the peer does next reaches it. */
    static void listening() {
        // The null check comes before isAlive so the first rounds do not throw while the poll
        // thread has not been created yet. The loop ends early as soon as the thread is alive, or
        // after 30 rounds.
        for (int i = 0; i < 30 && (KApplication.longPoll.pollThread == null || !KApplication.longPoll.pollThread.isAlive()); i++)
            idle();
        assertTrue(KApplication.longPoll.pollThread.isAlive());
    }

    @Test
    public void longPollStoresTheNewMessageAndNotifies() {
        // Starts the long poll directly, since no screen is opened in this test.
        KApplication.longPoll.start();
        listening();
        // The peer writes to user 1, the account the app is signed in with, so the message arrives
        // through the app's long poll rather than through a request of its own.
        call(cb -> peer().sendMessage(1L, 0, "Are you coming tonight?", null, null, null, null, null, null, null, null, cb, null));
        Notification n = notification(ThreadIdHelper.makeThreadId(0, PEER));
        assertNotNull(n);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Are you coming tonight?"));
        // Besides the notification, the message must be in the local database: the first entry
        // read back for PEER is expected to be the newest one.
        ArrayList<?> stored = MessageThreadFragment.getMessagesFromDb(PEER, 0, 0, false, 1);
        assertEquals("Are you coming tonight?", ((Message) stored.get(0)).body);
        // An outgoing message from the app's own session must also reach the local store. Up to
        // five idle rounds pass until it becomes the first entry, then the assert checks it once
        // more.
        call(cb -> session.sendMessage(PEER, 0, "Yes, at eight", null, null, null, null, null, null, null, null, cb, null));
        for (int t = 0; t < 5 && !"Yes, at eight".equals(((Message) MessageThreadFragment.getMessagesFromDb(PEER, 0, 0, false, 1).get(0)).body); t++)
            idle();
        assertEquals("Yes, at eight", ((Message) MessageThreadFragment.getMessagesFromDb(PEER, 0, 0, false, 1).get(0)).body);
    }

    @Test
    public void forwardedMessagesOfANewMessageShowInTheOpenDialog() {
        // The newest message of the dialog is forwarded by the peer, passed by its mid in the
        // forward-list argument of sendMessage.
        Message m = history(PEER).get(0);
        // Opens the conversation with PEER through the message_uid extra and takes the list of its
        // fragment, found by the tag "MessageThreadFragment".
        ListView lv = MessagesTest.list((MessageThreadFragment) open(MessageThreadActivity.class, new Intent().putExtra("com.elvaza.kate.message_uid", PEER))
                .getSupportFragmentManager().findFragmentByTag("MessageThreadFragment"));
        listening();
        call(cb -> peer().sendMessage(1L, 0, "Look at this", null, null, null, new ArrayList<>(List.of(m.mid)), null, null, null, null, cb, null));
        boolean shown = false;
        // A row counts only if its body is the new text and its fwd_messages container has at
        // least one child. The flag is ORed across all rows and rounds, so one match ends the
        // loop.
        for (int t = 0; t < 5 && !shown; t++) {
            idle();
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                shown |= "Look at this".equals(((Message) lv.getAdapter().getItem(i)).body) && ((ViewGroup) row(lv, i).findViewById(R.id.fwd_messages)).getChildCount() > 0;
        }
        assertTrue(shown);
    }

    @Test
    public void peerReadingMyMessageMarksItRead() {
        // Sends first so that the newest stored message of the dialog is outgoing and still unread
        // when the peer reads it.
        call(cb -> session.sendMessage(PEER, 0, "Did you get it?", null, null, null, null, null, null, null, null, cb, null));
        open(MessageThreadActivity.class, new Intent().putExtra("com.elvaza.kate.message_uid", PEER));
        listening();
        // Precondition: before the peer acts, the newest message is stored unread, so the later
        // true can only come from the long poll.
        assertFalse(((Message) MessageThreadFragment.getMessagesFromDb(PEER, 0, 0, false, 1).get(0)).read_state);
        // The peer marks its dialog with user 1 as read; only the long poll can carry that into
        // the local database.
        call(cb -> peer().markAsRead(1L, null, cb, null));
        boolean read = false;
        for (int t = 0; t < 5 && !read; t++) {
            idle();
            read = ((Message) MessageThreadFragment.getMessagesFromDb(PEER, 0, 0, false, 1).get(0)).read_state;
        }
        assertTrue(read);
    }

    /** Waits up to 5 s for the stored online state of the peer to become this one. */
    static boolean online(boolean expected) {
        for (int t = 0; t < 5; t++) {
            idle();
            // Boolean.valueOf(expected).equals(...) is false for a null online field as well as
            // for the other value, so an unknown state never passes.
            if (Boolean.valueOf(expected).equals(KApplication.db.fetchUser(PEER).online)) return true;
        }
        return false;
    }

    @Test
    public void peerGoingOfflineAndOnlineIsStored() {
        // Opening the conversation is what gets the long poll running here; listening then waits
        // for it.
        open(MessageThreadActivity.class, new Intent().putExtra("com.elvaza.kate.message_uid", PEER));
        listening();
        // One session is kept for both calls so that the offline and online changes come from the
        // same sign-in.
        Session maria = peer();
        call(cb -> maria.setOffline(cb, null));
        assertTrue(online(false));
        call(cb -> maria.setOnline(cb, null));
        assertTrue(online(true));
    }

    @Test
    public void typingOfThePeerShowsInTheDialogList() {
        // settle() after opening lets the dialog list fill before the peer starts typing, so there
        // are rows to update.
        DialogsActivity a = open(DialogsActivity.class, new Intent());
        settle();
        listening();
        call(cb -> peer().setMessageActivity(1L, null, true, cb, null));
        ListView lv = a.findViewById(R.id.lv_message_list);
        // The localized typing text is compared with contentEquals because a row's getText returns
        // a CharSequence, possibly spanned, not a String.
        String typing = a.getString(R.string.typing);
        boolean shown = false;
        for (int t = 0; t < 5 && !shown; t++) {
            idle();
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                shown |= typing.contentEquals(((TextView) row(lv, i).findViewById(R.id.tv_message_body)).getText());
        }
        assertTrue(shown);
    }

    Notification.Action action(Notification n, String title) {
        // Actions are matched by their title text. A missing one throws AssertionError, so the
        // test fails with the title in the message.
        for (Notification.Action x : n.actions) if (title.contentEquals(x.title)) return x;
        throw new AssertionError("no action " + title);
    }

    @Test
    public void notificationRepliesAndMarksRead() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The peer's message is put on the server first, then display is called directly rather
        // than through the long poll, so only the notification's actions are under test.
        call(cb -> peer().sendMessage(1L, 0, "Call me", null, null, null, null, null, null, null, null, cb, null));
        MessagesNotification.display(c, "Call me", PEER, null);
        Notification n = notification(ThreadIdHelper.makeThreadId(0, PEER));

        Intent typed = new Intent();
        Bundle answer = new Bundle();
        // addResultsToIntent copies into the intent only those results whose key matches one of
        // the action's RemoteInputs. The typed text is therefore put under "extra_voice_reply",
        // and the action's own RemoteInputs are passed.
        answer.putCharSequence("extra_voice_reply", "Calling in a minute");
        android.app.RemoteInput.addResultsToIntent(action(n, c.getString(R.string.label_replay)).getRemoteInputs(), typed, answer);
        // send with a fill-in intent merges the reply extras into the pending intent, as the
        // system does when the user sends an inline reply.
        action(n, c.getString(R.string.label_replay)).actionIntent.send(c, 0, typed);
        idle();
        assertEquals("Calling in a minute", history(PEER).get(0).body);

        // After the reply, the mark-as-read action must leave every incoming message of the
        // history read. The body is the failure message to show which one was not.
        action(n, c.getString(R.string.mark_as_read)).actionIntent.send();
        idle();
        for (Message m : history(PEER)) if (!m.is_out) assertTrue(m.body, m.read_state);
    }

    @Test
    public void popupAnswersTheMessage() {
        // The popup gets the message text, sender and chat 0 as extras, with nothing read from the
        // server.
        Intent i = new Intent().putExtra("text", "Lunch?").putExtra("from_id", PEER).putExtra("chat_id", 0L);
        PopupActivity p = open(PopupActivity.class, i);
        assertEquals("Lunch?", ((TextView) p.findViewById(R.id.tv_message_body)).getText().toString());
        ((EditText) p.findViewById(R.id.et_new_message)).setText("Sure");
        p.findViewById(R.id.btn_new_message_send).performClick();
        idle();
        assertEquals("Sure", history(PEER).get(0).body);
        // Sending from the popup finishes the activity.
        assertTrue(p.isFinishing());
    }

    @Test
    public void pushWithoutSenderIsFetchedAndNotified() {
        Message last = history(PEER).get(0);
        // from_id and chat_id are present but null. The service therefore has only message_id and
        // text to go on, and must fetch the message to learn which thread to notify.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MessageNotificationService.class)
                .putExtra("message_id", last.mid).putExtra("text", last.body).putExtra("from_id", (Long) null).putExtra("chat_id", (Long) null);
        // handleIntent runs the IntentService's work on the test thread, so the notification can
        // be looked up right after.
        Robolectric.buildIntentService(MessageNotificationService.class, i).create().handleIntent();
        assertNotNull(notification(ThreadIdHelper.makeThreadId(0, PEER)));
    }

    @Test
    public void widgetListsTheDialogs() {
        // The dialog list is opened and settled first, so the widget factory and the list read the
        // same data and can be compared row for row.
        ListView lv = (ListView) open(DialogsActivity.class, new Intent()).findViewById(R.id.lv_message_list);
        settle();
        RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(MessagesWidgetService.class).create().get()
                .onGetViewFactory(new Intent());
        // onCreate then onDataSetChanged, the order in which a widget host calls the factory
        // before asking for its count.
        f.onCreate();
        f.onDataSetChanged();
        assertEquals(lv.getAdapter().getCount(), f.getCount());
        // The first RemoteViews is inflated with apply and a null parent to read the name it
        // shows.
        TextView name = f.getViewAt(0).apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.tv_message_name);
        assertEquals(((TextView) row(lv, 0).findViewById(R.id.tv_message_name)).getText().toString(), name.getText().toString());
    }

    @Test
    public void periodicCheckNotifiesOfTheNewMessage() {
        Context app = RuntimeEnvironment.getApplication();
        // The autoupdate preference is committed synchronously before the service starts; commit,
        // unlike apply, has written the value when it returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_autoupdate), true).commit();
        call(cb -> peer().sendMessage(1L, 0, "Call me back", null, null, null, null, null, null, null, null, cb, null));
        // startCommand(0, 1) delivers a start with no flags and start id 1.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        idle();
        assertNotNull(notification(ThreadIdHelper.makeThreadId(0, PEER)));
    }

    @Test
    public void widgetRefreshShowsTheNewMessage() {
        KApplication.getMissingUsers(new ArrayList<>(List.of(1L))); // the account's name in the widget's header
        call(cb -> peer().sendMessage(1L, 0, "Call me back", null, null, null, null, null, null, null, null, cb, null));
        // Started services are cleared before the refresh click, so getNextStartedService
        // afterwards returns the intent the widget's refresh button started.
        AppWidgetManager wm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(wm).getViewFor(shadowOf(wm).createWidget(KateWidgetMessages.class, R.layout.widget_messages_provider)).findViewById(R.id.iv_refresh).performClick();
        idle();
        // The recorded intent is handed to a newly built UpdateService, which does the update the
        // click asked for.
        Robolectric.buildService(UpdateService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        idle();
        // A new factory reads the refreshed data. The newest dialog's body in its first row must
        // be the peer's message.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(MessagesWidgetService.class).create().get().onGetViewFactory(new Intent());
        f.onDataSetChanged();
        TextView body = f.getViewAt(0).apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.tv_message_body);
        assertEquals("Call me back", body.getText().toString());
    }
}
