/*
 * Keeps a long-poll session running for the user's account (group_id 0) or for one group, and
 * turns each batch of updates into database changes, broadcasts and notifications. start checks
 * the preference and the session, marks the state Started and asks for server parameters through a
 * new RequestServerThread. stop flags the worker threads, clears the inline keyboard cache and
 * shuts down the refresh executor. parseUpdates applies every update in order and collects flags
 * for the whole batch. After the loop it sends at most one messages broadcast and one new-message
 * notification. Messages whose content is not fully carried in the event are queued and fetched
 * again on a single-thread executor.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvaza.kate.api.BotKeyboard;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.notifications.MessagesNotification;
import com.elvaza.kate.notifications.RunningNotification;
import com.elvaza.kate.notifications.UserOnlineNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.OnlineNotificationsHelper;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.ynd.kate81.R;

public class LongPoll {

    /**
     * start sets Started and stop sets Stopped, but PollThread also sets Stopped on an unknown
     * failure, so isStarted can turn false without stop being called.
     */
    public enum PollState{Started, Stopped}
    PollState state = PollState.Stopped;
    /**
     * server, key and ts are read by PollThread to build each request URL. ts is advanced after
     * every successful response, so the next request returns only later events.
     */
    String server;
    String key;
    Long ts;
    /**
     * Account used for database writes and skipped when picking who is typing. It is not assigned
     * inside this class.
     */
    long account_id;
    /**
     * 0 means the user's own account. A nonzero value makes every incoming message play a sound
     * and suppresses the message notification; stop then leaves the running notification alone.
     */
    long group_id = 0;
    PollThread pollThread;
    /**
     * The no-argument Handler binds to the constructing thread's Looper. requestServer and
     * stopRequestServerThread cancel any pending requestServerRunnable on it.
     */
    Handler handler = new Handler();
    RequestServerThread requestServerThread;
    /**
     * Created lazily by addToRefreshQueue, then shut down and nulled by stop, so the next queued
     * refresh after a stop builds a new one.
     */
    ExecutorService executor;	 

    //thread safe
    List messages_to_refresh = Collections.synchronizedList(new LinkedList());

    //                        message_id    keyboard
    LruCache<Long, BotKeyboard> inline_bot_buttons = new LruCache<>(50);

    public LongPoll(){}

    /**
     * Same as the default constructor, but binds every database call and session lookup to this
     * group.
     */
    public LongPoll(long group_id) {
        super();
        this.group_id = group_id;
    }

    /**
     * Returns early when the preference disables polling, no session exists or polling already
     * runs. Started is set before requestServer, so a repeated start is ignored from then on.
     */
    public void start() {
        if (!this.isLongPullEnabled())
            return;
        if (KApplication.session == null)
            return;

        if (state==PollState.Started)
            return;

        Log.i("Kate.LongPoll", "Starting LongPoll");

        state = PollState.Started;
        requestServer();

        if (PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("running_notification", false)){
            RunningNotification.display();
        }
    }

    public boolean isStarted() {
        return state == PollState.Started;
    }

    /**
     * The previous RequestServerThread is only flagged through shouldStop and is not waited for. A
     * pending delayed retry is cancelled, then a fresh RequestServerThread bound to this LongPoll
     * is started on every call.
     */
    final void requestServer(){

        stopRequestServerThread();
        handler.removeCallbacks(requestServerRunnable);
        requestServerThread = new RequestServerThread(this);
        requestServerThread.start();
    }

    /**
     * Only a thread that has not terminated is flagged. The pending runnable is removed either
     * way.
     */
    private void stopRequestServerThread() {
        if (requestServerThread!=null && requestServerThread.getState() != Thread.State.TERMINATED){
            requestServerThread.shouldStop = true;
        }
        handler.removeCallbacks(requestServerRunnable);
    }

    /**
     * Lets requestServer be posted to handler and removed again by identity with removeCallbacks.
     */
    Runnable requestServerRunnable = new Runnable() {
        public void run() {
            requestServer();
        }
    };

    /**
     * Safe to call in either state, because start returns when already Started and stop only flags
     * threads that are still alive.
     */
    public void checkSettings(){
        if (this.isLongPullEnabled())
            start();
        else
            stop();
    }

    /**
     * The preference holds a number stored as a string. Polling is on for every value except 1. A
     * missing value falls back to "0", so polling is on by default. A non-numeric value makes
     * parseInt throw NumberFormatException.
     */
    private boolean isLongPullEnabled() {

        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext()).getString((String) KApplication.current.getApplicationContext().getText(R.string.key_long_pull), "0"))!=1;

    }

    /**
     * Both threads are flagged and the poll thread is interrupted, but neither is joined. An
     * update batch already being parsed may still finish after state becomes Stopped.
     */
    public void stop() {
        Log.i("Kate.LongPoll", "Stopping LongPoll");

        stopPollThread();
        stopRequestServerThread();
        state = PollState.Stopped;
        if (group_id == 0)
            RunningNotification.cancel();

        // Drops cached inline keyboards so none carry over into the next start.
        inline_bot_buttons.evictAll();

        // shutdownNow interrupts a running refresh and discards queued ones. Nulling the field
        // makes addToRefreshQueue create a new executor later.
        if (executor!=null){
            executor.shutdownNow();
        }
        executor = null;

    }

    /**
     * shouldStop is set before interrupt, so once the interrupt wakes the thread from a sleep or a
     * blocking call, the loop returns at its next check instead of retrying.
     */
    final void stopPollThread() {
        if (pollThread!=null && pollThread.getState() != Thread.State.TERMINATED){
            pollThread.shouldStop = true;
            pollThread.interrupt();
        }
    }    

    /**
     * Each update is a JSON array whose element 0 is the event type. Errors inside one update are
     * reported and skipped, so the rest of the batch still applies. The outer catch covers a
     * missing updates array and failures in the broadcast and notification steps.
     */
    final void parseUpdates(JSONObject response) {
        try{
            JSONArray updates = response.getJSONArray("updates");
            // These flags are set inside the loop and acted on once after it. A batch with many
            // changes therefore sends a single broadcast.
            boolean messages_changed = false;
            boolean notify_new_message = false;
            Long notify_user_id = null;
            Long notify_chat_id = null;
            boolean notify_user_online = false;
            Long online_user = null;
            // Holds the last incoming message that passed the open-dialog checks. Earlier ones in
            // the same batch are overwritten, so the notification shows only the latest.
            Message last_new_message = null;

            for(int i=0;i<updates.length();i++)
            {
                try{
                    JSONArray update = updates.getJSONArray(i);
                    int type = update.getInt(0);
                    switch(type)
                    {	
                    case 0:
                        //message deleted
                        Log.i("Kate.LongPoll", "message deleted");
                        break;		
                    case 1:
                        //message flags replaced
                        Log.i("Kate.LongPoll", "message flags replaced");
                        break;
                    case 2:
                        //message flags added
                        Log.i("Kate.LongPoll", "message flags changed");
                        // Element 1 is the message id and element 2 holds the flag bits that were
                        // set. A set Message.UNREAD bit stores the message with read state false.
                        // A set Message.DELETED bit removes it. Both can apply to one event.
                        int flags_added = update.getInt(2);
                        if ((flags_added & Message.UNREAD) != 0) {
                            ArrayList<Long> list = new ArrayList<>();
                            list.add(update.getLong(1));
                            KApplication.db.setMessageReadState(list, false, account_id, group_id);
                            messages_changed = true;
                        }
                        if ((flags_added & Message.DELETED) != 0){
                            KApplication.db.deleteMessage(update.getLong(1), account_id, group_id);
                            messages_changed = true;
                        }
                        break;
                    case 3:
                        //message flags deleted
                        Log.i("Kate.LongPoll", "message flags reset");
                        // Of the cleared bits, only Message.UNREAD is handled: it marks the
                        // message read. Every other cleared bit is ignored.
                        int flags_deleted = update.getInt(2);
                        if ((flags_deleted & Message.UNREAD) != 0) {
                            ArrayList<Long> list = new ArrayList<>();
                            list.add(update.getLong(1));
                            KApplication.db.setMessageReadState(list, true, account_id, group_id);
                            messages_changed = true;
                        }
                        break;
                    case 4:
                        //message added
                        Log.i("Kate.LongPoll", "message created");
                        // An event of exactly three elements has no text or date. Its id is stored
                        // in the static Message.broken_id before parsing.
                        if (update.length() == 3){
                            //broken message (without text, date)
                            Message.broken_id = update.getLong(1);
                        }
                        Message msg = Message.parse(update);
                        // Only incoming unread messages raise their thread's unread count. The
                        // count is raised before the message row is stored.
                        if (!msg.is_out && !msg.read_state) {
                            //Если сообщение не прочитано - увеличиваем счетчик непрочитанных
                            long thread_id = ThreadIdHelper.makeThreadId(msg.chat_id, msg.uid);
                            KApplication.db.increaseUnreadCountInChat(thread_id, account_id, 1, group_id);
                        }
                        // The unread counter above only counts incoming unread messages.
                        KApplication.db.createOrUpdateMessage(msg, account_id, true, group_id);

                        // hasAttachments also returns true when the extra fields fail to parse, so
                        // such a message is fetched again as well.
                        if (hasAttachments(update, msg)){
                            //В событии нет вложений, но по какой-то причине сообщение все таки с вложением.
                            //Запускаем тред, который получит это сообщение.
                            addToRefreshQueue(msg.mid);
                        }
                        messages_changed = true;
                        // A non-inline keyboard goes out at once as a local broadcast for the
                        // dialog. An inline one is kept by message id in the 50-entry LRU cache,
                        // so the least recently used entry is evicted once a 51st is added.
                        if (msg.keyboard != null){
                            if (!msg.keyboard.inline)
                                sendBotButtonsBroadcast(msg.uid, msg.chat_id, msg.keyboard);
                            else
                                inline_bot_buttons.put(msg.mid, msg.keyboard);
                        }
                        // Outgoing messages stop here: they are stored and counted as a change,
                        // but get no sound or notification.
                        if (msg.is_out) {
                            break;
                        }

                        // Group sessions pass true, which skips the open_dialog_notification
                        // preference check. Silent and sleep mode can still mute the sound.
                        if (group_id != 0) {
                            playDefaultNotificationSound(true);
                        }

                        if (KApplication.chat_in_dialog != 0  && msg.chat_id != null && KApplication.chat_in_dialog == msg.chat_id) {
                            //с этим чатом мы в настоящий момент общаемся. Уведомления не нужны.
                            playDefaultNotificationSound(false);
                            break;
                        }

                        // A user match also needs chat_id to be null, so a message from that user
                        // inside a group chat does not count as the open private dialog.
                        if (KApplication.user_in_dialog != 0 && KApplication.user_in_dialog == msg.uid && msg.chat_id == null) {
                            //с этим пользователем мы в настоящий момент общаемся. Уведомления не нужны.
                            playDefaultNotificationSound(false);
                            break;
                        }

                        // Group sessions never set notify_new_message, so the notification block
                        // after the loop is skipped for them.
                        if (group_id == 0)
                            notify_new_message = true;
                        last_new_message = msg;

                        // Attachments are parsed only for messages that reach the notification
                        // stage, after the row is already stored. They feed the attachment text in
                        // the notification body.
                        msg.attachments = Message.parseLongpollAttachments(update);
                        break;
                    case 5:
                        //message edited
                        Message msg2 = Message.parse(update);
                        // Only edits of incoming messages update the stored text. Outgoing edits
                        // change nothing and set no flag.
                        if ((msg2.is_out))
                            break;
                        KApplication.db.updateMessageText(msg2.mid, account_id, group_id, msg2.body);
                        messages_changed = true;
                        break;
                    case 7:
                        //Прочитали все сообщения в диалоге до read_id включительно
                        int peer_id1 = update.getInt(1);
                        long uid1 = 0;
                        long chat_id1 = 0;
                        if (peer_id1 > 2000000000){
                            chat_id1 = peer_id1 - 2000000000L;
                        }
                        else{
                            uid1 = peer_id1;
                        }
                        long thread_id1 = ThreadIdHelper.makeThreadId(chat_id1, uid1);
                        KApplication.db.setMessagesReadState(thread_id1, account_id, group_id);
                        messages_changed = true;
                        break;
                    case 8:
                        Log.i("Kate.LongPoll", "user online");
                        long userid = update.getLong(1);
                        // Negative ids are made positive, so -123 and 123 update the same user. If
                        // several users in one batch have online notifications enabled, only the
                        // last one is notified.
                        if (userid < 0)
                            userid = userid*-1;
                        KApplication.db.updateUserOnlineStatus(userid, true);
                        messages_changed = true;

                        if(OnlineNotificationsHelper.isEnabledUser(KApplication.current.getApplicationContext(), userid)) {
                            notify_user_online = true;
                            online_user = userid;
                        }
                        break;
                    case 9:
                        Log.i("Kate.LongPoll", "user offline");
                        int flags = update.getInt(2);
                        // Element 2 is a flag value. Only 0 and 1 mark the user offline; any other
                        // value leaves the stored status unchanged.
                        if (flags == 0 || flags == 1) {
                            long userid9 = update.getLong(1);
                            if (userid9 < 0)
                                userid9 = userid9*-1;

                            KApplication.db.updateUserOnlineStatus(userid9, false);
                            messages_changed = true;
                        }
                        break;
                    case 63:
                        //Пользователь что-то печатает.
                        //63,peer_id,[user_ids,...]
                        long peer_id_typing = update.getLong(1);
                        long user_id_typing = getFirstNotMe(update.getJSONArray(2));
                        // When only this account is typing, getFirstNotMe returns 0, and continue
                        // moves the for loop to the next update.
                        if (user_id_typing == 0) {
                            continue;//Печатает только текущий пользователь
                        }
                        Long chatId = null;
                        // Uses the same offset as event 7: 2000000010 gives chatId 10. For a
                        // private dialog chatId stays null, and the broadcast then carries no
                        // chat_id extra.
                        if (peer_id_typing>2000000000){
                            chatId = peer_id_typing - 2000000000L;
                        }

                        sendTypingBroadcast(user_id_typing, chatId, false);
                        break;
                    case 64:
                        //Пользователь записывает аудиомессагу.
                        //64,id_чата,[user_ids]
                        Log.i("Kate.LongPoll", "user start audiomessage in peer_id ");
                        int dialogId_audiomessage = update.getInt(1);
                        // Unlike event 63, this takes the first listed user without skipping the
                        // current account.
                        long user_id_audiomessage = update.getJSONArray(2).getInt(0);
                        Long chatId_audiomessage = null;
                        if (dialogId_audiomessage > 2000000000){
                            chatId_audiomessage = dialogId_audiomessage - 2000000000L;
                        }

                        sendTypingBroadcast(user_id_audiomessage, chatId_audiomessage, true);
                        break;
                    case 80:
                        //New counter value.
                        int unreadDialogsCount = update.getInt(1);
                        // The server's count replaces the stored counter instead of being added to
                        // it.
                        KApplication.newMessageCounter.setValue(unreadDialogsCount);
                        break;
                    }
                }
                catch(Throwable ex){
                    // Reports the whole response together with the error, then continues with the
                    // next update.
                    ex.printStackTrace();
                    Helper.reportError(ex, response.toString());
                }

            }

            if (messages_changed) {
                //Отправляем сообщение, реагируем только на изменения в сообщениях	
                sendMessagesBroadcast();
            }

            // The notification and popup need both a qualifying incoming message and the
            // longpoll_notifications preference, which defaults to true.
            if (notify_new_message && longPollNotificationsEnabled()) {
                //Есть сообщение для показа, показываем
                String body = "";
                if (last_new_message != null) {
                    body = last_new_message.body;
                    notify_user_id = last_new_message.uid;
                    notify_chat_id = last_new_message.chat_id;

                    // For example, body "hi" with attachments becomes "hi (" + attachment text +
                    // ")". An empty body yields just the parenthesised text.
                    if (last_new_message.attachments != null && last_new_message.attachments.size()>0){
                        //В сообщении есть вложения. Покажем их тип.
                        if (!TextUtils.isEmpty(body))
                            body += " ";
                        String attachments_text = DialogsAdapter.getAttachmnetsText(KApplication.current, last_new_message.attachments);
                        body += "(" + attachments_text + ")";
                    }
                }
                MessagesNotification.display(KApplication.current.getApplicationContext(), body, notify_user_id, notify_chat_id);
                PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), body, notify_user_id, notify_chat_id);
            }
            // The online notification does not depend on longpoll_notifications. It depends only
            // on the per-user setting checked in event 8.
            if (notify_user_online) {
                //Пользователь Х онлайн.
                UserOnlineNotification.display(KApplication.current.getApplicationContext(), online_user, false);
            }
        }
        catch(Throwable ex){
            Helper.reportError(ex, response.toString());
            ex.printStackTrace();
        }         	

    }

    /**
     * Returns the first id different from account_id, or 0 when the array is empty or holds only
     * account_id. For example, [account_id, 42, 7] gives 42.
     */
    private long getFirstNotMe(JSONArray jArray) throws JSONException {
        for(int i=0;i<jArray.length();i++) {
            long userid = jArray.getLong(i);
            if(userid!=account_id)
                return userid;
        }
        return 0;
    }

    /**
     * Checks element 7 for a non-empty attach1_type, reply or fwd, and element 6 for source_act. A
     * hit means the event does not carry the full content. msg is not read. Any error returns
     * true, so the message is fetched again.
     */
    private boolean hasAttachments(JSONArray update, Message msg) {
        try{
            JSONObject extra_fields = update.optJSONObject(7);
            if (extra_fields!=null){
                if (!TextUtils.isEmpty(extra_fields.optString("attach1_type")))
                    return true;
                if (!TextUtils.isEmpty(extra_fields.optString("reply")))
                    return true;
                if (!TextUtils.isEmpty(extra_fields.optString("fwd")))
                    return true;
            }
            JSONObject extra_fields6 = update.optJSONObject(6);
            if (extra_fields6!=null){
                if (!TextUtils.isEmpty(extra_fields6.optString("source_act")))
                    return true;
            }
            return false;
        }
        catch(Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex, update.toString());
            return true;
        }
    }

    /**
     * Static so other classes can check it too. The preference is missing until the user sets it,
     * and then this returns true.
     */
    public static boolean longPollNotificationsEnabled() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return settings.getBoolean("longpoll_notifications", true);
    }

    /**
     * always=true skips the open_dialog_notification check, which otherwise defaults to false.
     * Silent mode and an active sleep mode still suppress the sound. Any failure in building or
     * playing the ringtone from the app's resource URI is reported and swallowed, so update
     * parsing continues.
     */
    private void playDefaultNotificationSound(boolean always) {
        try{
            if (!always)
            if (!PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("open_dialog_notification", false))
                return;

            if (SilentMode.isEnabled())
                    return;

            if (SleepModeHelper.isActiveSleepMode(KApplication.current))
                return;

            RingtoneManager.getRingtone(KApplication.current,
                    Uri.parse("android.resource://" + KApplication.current.getPackageName()
                            + "/2131623939")).play();
        }
        catch(Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Each call submits a task, but each task drains the whole shared list. Ids queued in a burst
     * are therefore fetched together in one request, and later tasks find the list empty and
     * return.
     */
    private void addToRefreshQueue(long mid){

        messages_to_refresh.add(mid);
        if (executor == null){	
            executor = Executors.newSingleThreadExecutor();	
        }	
        executor.submit(() -> {
            if (messages_to_refresh.size()==0)
                return;
            ArrayList _messages_to_refresh;
            // The copy and the clear run under the list's own lock, which
            // Collections.synchronizedList also uses for add. An id added from the parse thread
            // cannot slip in between the copy and the clear and be lost.
            synchronized (messages_to_refresh) {
                _messages_to_refresh = new ArrayList(messages_to_refresh);
                messages_to_refresh.clear();
            }
            refreshMessageInThread(_messages_to_refresh);
        });
    }

    /**
     * Does nothing when no session exists for group_id. In the callback each usable message gets
     * read_state false and replaces its stored row by delete then create, and one broadcast
     * follows. Rows are keyed by the session's mid, not by account_id.
     */
    private void refreshMessageInThread(ArrayList _messages_to_refresh){
        if (KApplication.getSession(group_id)==null)
            return;	
        Callback callback=new Callback(null) {

            @Override
            public void ready(Object data) {
                ArrayList<Message> messages = (ArrayList<Message>)data;
                for (Message message : messages) {
                    if (isMessageBroken(message))
                        continue;
                    message.read_state = false;
                    KApplication.db.deleteMessage(message.mid, Long.parseLong(KApplication.session.getMid()), group_id);
                    KApplication.db.createOrUpdateMessage(message, Long.parseLong(KApplication.session.getMid()), true, group_id);
                }
                sendMessagesBroadcast();
            }
        };
        KApplication.getSession(group_id).getMessagesById(_messages_to_refresh,callback, null);
    }

    /**
     * Date 0, an empty body and uid 0 together mean the fetch returned no real content, so
     * refreshMessageInThread skips the message.
     */
    public static boolean isMessageBroken(Message message) {
        return message.date == 0 && TextUtils.isEmpty(message.body) && message.uid == 0;
    }

    /**
     * Sent through the application context as a normal broadcast, unlike the typing and keyboard
     * broadcasts, which use LocalBroadcastManager. It carries only the action and no extras.
     */
    final void sendMessagesBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvaza.kate.intent.action.new_messages");
        KApplication.current.getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * The chat_id extra is present only for chats. audiomessage is true for event 64 and false for
     * event 63.
     */
    private void sendTypingBroadcast(long user_id, Long chat_id, boolean audiomessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvaza.kate.intent.action.typing");
        broadcastIntent.putExtra("user_id", user_id);
        if (chat_id!=null)
            broadcastIntent.putExtra("chat_id", chat_id);
        broadcastIntent.putExtra("audiomessage", audiomessage);
        LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(broadcastIntent);
    }

    /**
     * Passing keyboard through putExtra requires BotKeyboard to be Parcelable or Serializable.
     */
    private void sendBotButtonsBroadcast(long user_id, Long chat_id, BotKeyboard keyboard) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvaza.kate.intent.action.bot_buttons");
        broadcastIntent.putExtra("user_id", user_id);
        if (chat_id!=null)
            broadcastIntent.putExtra("chat_id", chat_id);
        broadcastIntent.putExtra("keyboard", keyboard);
        LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(broadcastIntent);
    }
}
