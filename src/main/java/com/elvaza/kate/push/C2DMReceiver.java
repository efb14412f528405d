/*
 * Receives Firebase Cloud Messaging pushes and new registration tokens. onMessageReceived passes
 * the data map to handleMessage, which switches on its "type" key. Message and chat pushes go
 * through displayMessageNotification, which checks the setting, the long-poll state and the
 * accounts, drops duplicates already in the local database, then shows a notification and a popup
 * and stores the message. Other types go to the friend, reply or security notifications or are
 * ignored, and unknown types are reported. A new token is stored, the retry interval is reset,
 * every account is marked unregistered, and PushService is started with a wake lock.
 */
package com.elvaza.kate.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.MessageNotificationService;
import com.elvaza.kate.PopupActivity;
import com.elvaza.kate.account.Account;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.notifications.FriendNotification;
import com.elvaza.kate.notifications.MessagesNotification;
import com.elvaza.kate.notifications.RepliesNotification;
import com.elvaza.kate.notifications.SecurityNotification;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.TimeFix;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage intent) {
        // Declared outside the try so the error report can include the received payload, or an
        // empty string if getData itself threw.
        Map<String, String> intent_data = null;
        try {
            Log.i("Kate.C2DMReceiver", "onReceive");
            intent_data = intent.getData();
            handleMessage(this, intent_data);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex, getIntentValues(intent_data));
        }
    }

    static void handleRegistrationSuccess(Context context, String registration_id) {
        // The token value itself is kept out of the log.
        Log.i("Kate.C2DMReceiver", "registration_id=" + "...");

        Push.gotNewToken(registration_id);
        Push.resetRetryInterval();

        //Пометим все аккаунты как незарегистрированные
        synchronized (KApplication.accountManager) {
            for (Account acc : KApplication.accountManager.accounts) {
                acc.push_registered = false;
            }
        }

        // Если пушнотифы включены - зарегистрируем аккаунты
        if (Push.isEnabled()) {
            PushService.startWithWakeLock(context);
        }
    }

    //Обрабатываем сообщение c2dm
    private void handleMessage(Context context, Map<String, String> intent) {
        Log.i("Kate.C2DMReceiver", "handleMessage");
        if (KApplication.is_dev) {
            Log.i("Kate.C2DMReceiver", getIntentValues(intent));
        }
        // A RST_FULL command is dropped before the type is read.
        if ("RST_FULL".equals(intent.get("CMD"))) {
            return;
        }
        // A push with no "type" key throws a NullPointerException on the next line, which
        // onMessageReceived catches and reports together with the payload.
        String type = intent.get("type");
        if (type.equals("msg") || type.equals("chat")) {
            displayMessageNotification(intent, context);
        } else if (type.equals("friend")) {
            FriendNotification.display(context, 0, false);

        } else if (type.equals("reply") || type.equals("comment") || type.equals("mention") || type.equals("unifymention")) {
            // The text is taken from "body" and falls back to "text", and a missing or non-numeric
            // from_id becomes null instead of throwing.
            RepliesNotification.display(context, 0, false, false,
                    intent.containsKey("body") ? intent.get("body") : intent.get("text"),
                    safeParseLong(intent.get("from_id")), intent.get("first_name"), intent.get("last_name"),
                    intent.get("group_name"));
        } else if (type.equals("call") || type.equals("friend_found") || type.equals("event_soon")) {
            //ничего не делаем
        } else if (type.equals("show_message")) {
            SecurityNotification.display(context,
                    intent.containsKey("body") ? intent.get("body") : intent.get("text"),
                    intent.get("title"));
        } else if (type.equals("repost") || type.equals("open_url") ||
                type.equals("deleted_messages") || type.equals("erase") || type.equals("erase_messages") || type.equals("erase_message") ||
                type.equals("unifystory_long_time")) {
            //пока не поддерживаем
        } else {
            // Unknown types are reported with the type and the whole payload, so new server push
            // types show up in the reports.
            Map<String, String> vals = new TreeMap<>();
            vals.put("type", type);
            vals.put("values", getIntentValues(intent));
            Helper.reportEvent("NEW_PUSH_TYPE", vals, 10);
        }
    }

    /**
     * Joins the entries as "key=value, key=value" and returns an empty string for a null map; on
     * an error the part built so far is returned.
     */
    private String getIntentValues(Map<String, String> intent) {
        if (intent == null) {
            return "";
        }
        String values = "";
        try {
            Set<String> keys = intent.keySet();
            for (String key : keys) {
                if (values.length() != 0) {
                    values = values + ", ";
                }
                values = values + key + "=" + intent.get(key);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return values;
    }

    /**
     * Returns true only when the notification was shown and stored here; every early exit returns
     * false, and handleMessage ignores the result.
     */
    private boolean displayMessageNotification(Map<String, String> intent, Context context) {
        if (!Push.isEnabled()) {
            return false;
        }
        if (KApplication.longPoll.isStarted()) {
            return false;
        }
        if (KApplication.accountManager.accounts.size() == 0) {
            return false;
        }
        // "body" is preferred over "text", and if both are missing the text becomes empty, so the
        // unescape and the database lookup never get null.
        String message = "";
        if (intent.containsKey("body")) {
            message = intent.get("body");
        } else {
            message = intent.get("text");

        }
        if (message == null) {
            message = "";
        }
        JSONObject context_json = null;
        // Malformed context JSON is reported, and context_json then stays null.
        try {
            context_json = intent.containsKey("context") ? new JSONObject(intent.get("context")) : null;
        } catch (JSONException ex) {
            ex.printStackTrace();
            Helper.reportError(ex, getIntentValues(intent));
        }
        long message_id = 0;
        // A top-level msg_id that is not a number throws out of this method. When there is no
        // top-level msg_id and no context, getLong fails on the null object, the error is reported
        // and the id stays 0.
        if (intent.containsKey("msg_id")) {
            message_id = Long.parseLong(intent.get("msg_id"));
        } else {
            try {
                message_id = context_json.getLong("msg_id");
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex, getIntentValues(intent));
            }
        }
        //Если есть сообщение, которое уже пришло в push - не показываем его.
        long dur = System.nanoTime();
        // Duplicates are matched on the id and the unescaped text for the push account, and the
        // lookup time is reported.
        boolean message_exist = KApplication.db.doesMessageExist(message_id, Api.unescapeForPush(message), getPushAccount());
        Helper.reportDbReadDuration(dur, "c2_doesMessageExist", null);

        if (message_exist) {
            return false;
        }


        Long from_id = null;
        Long chat_id = null;
        // Chat peer ids carry an offset of 2000000000, so a context chat_id of 2000000005 means
        // chat 5. Without from_id, a uid above the offset is a chat and the sender is left null.
        if (intent.containsKey("from_id")) {
            from_id = safeParseLong(intent.get("from_id"));
            if (context_json != null) {
                long ch_id = context_json.optLong("chat_id");
                if (ch_id != 0 && ch_id > 2000000000) {
                    chat_id = ch_id - 2000000000;
                }
            }
        } else {
            from_id = safeParseLong(intent.get("uid"));
            if (from_id != null && from_id > 2000000000) {
                chat_id = from_id - 2000000000;
                from_id = null;
            }
        }
        // The text is unescaped once here, and that form is used for display, for the service
        // intent and for storage.
        message = Api.unescapeForPush(message);

        //Без отправителя показ уведомления передаём в MessageNotificationService
        if (from_id == null && KApplication.session != null && KApplication.session.account.push_registered) {
            Intent notify_service = new Intent(context, MessageNotificationService.class);
            notify_service.putExtra("message_id", message_id);
            notify_service.putExtra("text", message);
            notify_service.putExtra("from_id", from_id);
            notify_service.putExtra("chat_id", chat_id);
            context.startService(notify_service);
            return false;
        }

        // Uses the application context of KApplication.current rather than this service's context.
        MessagesNotification.display(KApplication.current.getApplicationContext(), message, from_id, chat_id);
        PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), message, from_id, chat_id);

        // The message is stored locally so that an identical later push is caught by the duplicate
        // check; uid is 0 when the sender is unknown, and the date goes through TimeFix.unfix.
        Message msg = new Message();
        msg.mid = message_id;
        msg.body = message;
        msg.uid = from_id != null ? from_id : 0;
        msg.chat_id = chat_id;
        msg.date = TimeFix.unfix(System.currentTimeMillis() / 1000);
        // Storage is skipped when no session is registered for push.
        long account_push = getPushAccount();
        if (account_push != 0) {
            KApplication.db.createOrUpdateMessage(msg, account_push, true, 0);
        }
        return true;
    }

    /**
     * Returns the mid, as a long, of the first session whose account is registered for push, or 0
     * when none is; a non-numeric mid throws.
     */
    public static long getPushAccount() {
        for (Session session : KApplication.sessions) {
            if (session.account.push_registered) {
                return Long.parseLong(session.getMid());
            }
        }
        return 0;
    }

    /**
     * Returns null instead of throwing for null or non-numeric input.
     */
    private Long safeParseLong(String str) {
        Long val = null;
        try {
            val = Long.parseLong(str);
        } catch (Throwable ex) {

        }
        return val;
    }

    @Override
    public void onNewToken(String token) {
        // A token refresh from Firebase follows the same path as a token obtained through
        // Push.requestToken.
        handleRegistrationSuccess(this, token);
    }
}
