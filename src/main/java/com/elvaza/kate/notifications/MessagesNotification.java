/*
 * Builds and posts the notification for an incoming chat or private message, and supplies shared
 * helpers that the other notification classes reuse. display first checks mute and mention rules
 * and decides whether message text may be shown. It then picks the title and text, adds reply and
 * mark-as-read actions, chooses sound, vibration and LED from preferences, and posts under the
 * thread id as tag. On Android N and later it reads the thread's active notification back and
 * extends its MessagingStyle, so earlier messages stay visible. fileRingtoneFix and setColor are
 * also called by the news, photos and upload notifications.
 */
package com.elvaza.kate.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.elvaza.kate.BlockActivity;
import com.elvaza.kate.DialogsActivity;
import com.elvaza.kate.Helper;
import com.elvaza.kate.HiddenChats;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.MessageThreadActivity;
import com.elvaza.kate.Settings;
import com.elvaza.kate.ThreadIdHelper;
import com.elvaza.kate.WearReceiver;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.push.C2DMReceiver;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.utils.ChatNotificationsHelper;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import java.io.File;

import su.ynd.kate81.R;

public abstract class MessagesNotification {
	/**
	 * One notification id is shared by all message notifications. They are told apart by the
	 * thread-id tag passed to notify and cancel, so each thread keeps its own entry.
	 */
	private static int id=2;
    /**
     * Base channel name. Utils.getChannelId derives the real channel id from it and from whether
     * sound is wanted.
     */
    static String CHANNEL = "messages";

	@SuppressLint("InlinedApi")
	public static void display(Context context, String text, Long from_id, Long chat_id){
        // Goes on only if the text mentions the push account in "[id<account>|" form or contains
        // "@all", or if ChatNotificationsHelper does not report the chat as disabled. A disabled
        // chat therefore still notifies on a mention.
        if (!((text != null && (text.contains("[id" + C2DMReceiver.getPushAccount() + "|") || text.contains("@all")))
                || !ChatNotificationsHelper.isDisabledChat(context, from_id, chat_id))) {
            return;
        }

        // The thread id is both the notification tag and the source of the broadcast request codes
        // further down.
        long threadId = ThreadIdHelper.makeThreadId(chat_id, from_id);
        // When false (preference off, block flag set, or thread hidden), only a generic label is
        // shown: no sender, text or avatar.
        boolean show_message = getShowMessage(context, threadId);
        String ticker;
        String title;
        String subtext;
        if (show_message){
            ticker=makeNotificationText(text, from_id, context);
            CharSequence chat_title=getChatTitle(chat_id);
            // A private message, or a chat whose name lookup failed, uses the sender as title. A
            // chat with a name uses it as title and puts "Sender: text" in the body.
            if(TextUtils.isEmpty(chat_title)){
                title=getUserName(from_id);
                subtext=Api.unescape(text);
            } else {
                title=chat_title.toString();
                subtext=getUserName(from_id)+": "+Api.unescape(text);
            }
        } else {
            ticker=context.getString(R.string.label_menu_messages);
            title=context.getString(R.string.label_menu_messages);
            subtext="";
        }

        // In two-pane mode a tap opens the thread screen directly, and the separate in-app reply
        // action below is left out.
        boolean is_widescreen=KApplication.isTwoPaneMessages() && MessageThreadActivity.getShowLeftPane();
        Class activity_class = is_widescreen ? MessageThreadActivity.class : DialogsActivity.class;
        Intent intent = new Intent(context, activity_class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(subtext);
        builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(Utils.getMessagesIconId(context));

		Bitmap icon=null;
        if (show_message){
            icon=getLargeIcon(context, from_id);
            if (icon!=null){
                builder.setLargeIcon(icon);
            }
        }

        // Request code 1 with no flags, so every message notification shares one content
        // PendingIntent, and later calls keep the first one's extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 1, intent, 0));

        // Before N the whole body goes into BigTextStyle. From N on, MessagingStyle lets messages
        // pile up in one notification per thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(subtext);
            builder.setStyle(bigTextStyle);
        } else {
            // Looks for this thread's notification that is still showing. Its MessagingStyle is
            // reused, so the new message is appended after the old ones.
            Notification old = getActiveNotification(Long.toString(threadId), id);

            NotificationCompat.MessagingStyle msgStyle;
            if (old != null) {
                msgStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(old);
            } else {
                // A fresh style starts with a fixed display name for the device user.
                msgStyle = new NotificationCompat.MessagingStyle("Вы");
            }
            Person.Builder personBuilder = new Person.Builder().setName(title);
            if (icon != null )
                personBuilder.setIcon(IconCompat.createWithBitmap(icon));
            Person sender = personBuilder.build();
            // Each call adds exactly one message, stamped now and attributed to a Person built
            // from the title and avatar. In a group chat the Person name is the chat title, not
            // the sender.
            msgStyle.addMessage(subtext, System.currentTimeMillis(), sender);
            builder.setStyle(msgStyle);
        }

        // set notification priority
        if (PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("headsup_notifications", true)
                && ! PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_popup_reply", false) ) {
            // High priority allows a heads-up popup. It is skipped when the popup-reply preference
            // is on.
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // The extra names the conversation by chat id if there is one, else by sender.
        // MULTIPLE_TASK together with NEW_TASK opens the thread in a task of its own.
        if (!is_widescreen && (chat_id != null || from_id != null)) {
            Intent reply_intent = new Intent(context, MessageThreadActivity.class);
            reply_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            if (chat_id != null) {
                reply_intent.putExtra("com.elvaza.kate.chat_id", chat_id);
            } else if (from_id != null) {
                reply_intent.putExtra("com.elvaza.kate.message_uid", from_id);
            }

            // The request code comes from the conversation id, so each conversation keeps its own
            // PendingIntent. FLAG_CANCEL_CURRENT replaces an older one with the same code, along
            // with its extras.
            int requestCode = chat_id != null ? chat_id.intValue() : from_id.intValue();
            PendingIntent pIntent_reply = PendingIntent.getActivity(context, requestCode, reply_intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_reply_grey, context.getText(R.string.label_menu_messages), pIntent_reply);
        }

        setColor(builder);
        // The canned-choice wearable reply is added on every call, even before N, and it is
        // separate from the inline reply below.
        addWearableReplyAction(context, from_id, chat_id, builder);

        Intent readIntent;
        PendingIntent readPendingIntent;

        // Inline text reply from the notification shade. The typed text arrives at WearReceiver
        // under the "extra_voice_reply" key with action "reply".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (chat_id != null || from_id != null)) {
            String replyLabel = context.getResources().getString(R.string.label_replay);
            RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                    .setLabel(replyLabel)
                    .build();
            Intent receiverIntent = new Intent(context, WearReceiver.class);
            receiverIntent.setAction("reply");
            if (chat_id != null) {
                receiverIntent.putExtra("chat_id", chat_id);
            } else {
                receiverIntent.putExtra("from_id", from_id);
            }
            // Casting the thread id to int keeps its low 32 bits. The reply and read broadcasts
            // share this request code but differ in action, so Android keeps them as separate
            // PendingIntents.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, (int) threadId,
                                                    receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.ic_reply_grey,
                            context.getString(R.string.label_replay), replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();
            builder.addAction(action);
        }

        // The mark-as-read action goes to WearReceiver with action "read". The conversation is
        // named the same way as for the reply action.
        if (chat_id != null || from_id != null) {
            readIntent = new Intent(context, WearReceiver.class);
            readIntent.setAction("read");
            if (chat_id != null) {
                readIntent.putExtra("chat_id", chat_id);
            } else {
                readIntent.putExtra("from_id", from_id);
            }
            readPendingIntent = PendingIntent.getBroadcast(context, (int) threadId,
                                                    readIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.eye, context.getText(R.string.mark_as_read), readPendingIntent);
        }

        boolean silent = SilentMode.isEnabled();
        boolean sleepmode = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // From O on, sound is governed by the channel, so the old sound preference is ignored and
        // only silent and sleep mode turn sound off. Before O the key_notify_sound preference also
        // applies.
        boolean do_sound = !silent && !sleepmode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    || sp.getBoolean(context.getString(R.string.key_notify_sound), true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Sounding and silent notifications use different channels, because a channel's sound
            // cannot be changed once it has been created.
            builder.setChannelId(Utils.getChannelId(CHANNEL, do_sound));
        }

        builder.setCategory(Notification.CATEGORY_MESSAGE);

	    // The fields set after build (vibrate, sound, defaults, LED) are the pre-O
	    // per-notification settings. On O and later the channel's settings apply instead.
	    Notification notify = builder.build();

        if (!silent && !sleepmode && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_notify_vibration", false)) {
            notify.vibrate = Utils.getVibratePattern(context, sp);
        }

        Uri sound_uri = null;
        if (do_sound) {
            // The bundled raw sound is the default choice. Otherwise the user's ringtone is used,
            // or the system default sound when none is stored or fileRingtoneFix rejects it.
            if (sp.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
                sound_uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
                notify.sound = sound_uri;
            } else {
                String ringtone_path = sp.getString(context.getString(R.string.key_notify_ringtone), null);
                ringtone_path = fileRingtoneFix(ringtone_path);
                if (ringtone_path!=null){
                    sound_uri = Uri.parse(ringtone_path);
                    notify.sound = sound_uri;
                } else {
                    notify.defaults=notify.defaults | Notification.DEFAULT_SOUND;
                }
            }
        }
        // LED blinks 300 ms on and 1000 ms off in the configured color, unless key_notify_led is
        // turned off.
        if (sp.getBoolean("key_notify_led", true)){
            notify.ledARGB = Settings.getLedColor(context);
            notify.ledOnMS = 300;
            notify.ledOffMS = 1000;
            notify.flags = notify.flags | Notification.FLAG_SHOW_LIGHTS;
        }

        // The notification is dismissed when tapped.
        notify.flags = notify.flags | Notification.FLAG_AUTO_CANCEL;

        // The channel is created or updated on every display so that it exists before notify. A
        // sounding channel is created as high importance with the chosen sound URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (do_sound) {
                Utils.createNotificationChannelHigh(context, CHANNEL, R.string.label_menu_messages, sound_uri);
            } else {
                Utils.createNotificationChannel(context, CHANNEL, R.string.label_menu_messages, do_sound, sound_uri);
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag plus the shared id; cancel(Context, long) must build the same tag to remove it.
        manager.notify(Long.toString(threadId), id, notify);
    }

    private static CharSequence getChatTitle(Long chat_id) {
        if (chat_id == null)
            return "";
        try {
            // The own account id comes from the session while long polling runs, and otherwise
            // from the push account, so chat names resolve in both delivery modes.
            long my_id = KApplication.longPoll.isStarted() ? Long.parseLong(KApplication.session.getMid())
                                                                    : C2DMReceiver.getPushAccount();
            return KApplication.db.fetchChatName(chat_id, my_id);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            // Any failure is reported and gives an empty title, so display falls back to using the
            // sender as title.
            return "";
        }
    }

    // some device models can't play ringtones stored as files on these Android versions
    static String fileRingtoneFix(String ringtone_path) {
        if (ringtone_path!=null) {
            // Only applies to the listed model names or prefixes, and only on API levels N through
            // Q.
            if (Build.MODEL.startsWith("Redmi") || Build.MODEL.startsWith("Mi ") || Build.MODEL.startsWith("MI ")
                    || Build.MODEL.equals("DUA-L22") || Build.MODEL.equals("MIX")
                    || Build.MODEL.equals("Impress_Lion_4G") || Build.MODEL.equals("ZB633KL")
                    || Build.MODEL.equals("TECNO F4 Pro") || Build.MODEL.equals("POCOPHONE F1")
                    || Build.MODEL.equals("ZB602KL") || Build.MODEL.equals("CLT-L29")
                    || Build.MODEL.startsWith("Mi-") || Build.MODEL.equals("LLD-L31")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    boolean fileRingtone= ringtone_path.startsWith("file:///storage");
                    if (fileRingtone) {
                        return null;
                    }
                }
            }
        }
        return ringtone_path;
    }

    static void setColor(NotificationCompat.Builder builder) {
        ColorTheme colorTheme = ColorTheme.getColorTheme();
        // The accent color follows the current theme's header background. The news, photos and
        // upload notifications call this too.
        builder.setColor(colorTheme.getHeaderBgColor());
    }

    public static void cancel(Context context, long threadId){
		NotificationManager nc=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same tag and id as display, so only that thread's notification is removed.
		nc.cancel(Long.toString(threadId), id);
	}

	public static boolean getShowMessage(Context context, long threadId){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences (context);
        boolean showMessage = sp.getBoolean(context.getString(R.string.key_message_in_notification), true);
        // The block flag hides message content even when the preference allows it.
        if(BlockActivity.getBlockFlag(context)){
            showMessage = false;
        }

        // A hidden chat hides content regardless of the other settings.
        if (HiddenChats.isHiddenNow(threadId))
            return false;

        return showMessage;
	}

    public static void cancel(Context context) {
	}

    private static String makeNotificationText(String text, Long from_id, Context context) {
        try {
            String name = getUserName(from_id);
            String s_text = name != null ? name : "";
            // The ": " separator is added only when both name and text are non-empty. For example,
            // name "Ann Lee" and text "hi" give "Ann Lee: hi", while a missing name gives just
            // "hi".
            if (s_text.length() != 0 && text != null && text.length() != 0)
                s_text += ": ";
            if (text != null)
                s_text += Api.unescape(text);
            return s_text;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            // On any error the ticker falls back to the generic messages label.
            return context.getString(R.string.label_menu_messages);
        }
    }

    private static String getUserName(Long from_id) {
        if (from_id == null)
            return "";
        String name = "";
        // Virtual user ids stand for groups; they are converted to a group id and the group name
        // is used. A real user's name is first and last name joined by a space.
        if (!User.isVirtualUser(from_id)) {
            User user = KApplication.db.fetchUser(from_id);
            if (user != null)
                name = user.first_name + " " + user.last_name;
        } else {
            Group group = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(from_id));
            if (group != null)
                name = group.name;
        }
        // Returns "" when the user or group is not in the local database.
        return name;
    }

    private static Bitmap getLargeIcon(Context context, Long from_id) {
        if (from_id == null)
            return null;
        String icon_url = null;
        if (!User.isVirtualUser(from_id)) {
            User user = KApplication.db.fetchUser(from_id);
            if (user != null)
                icon_url = user.photo_medium_rec;
        } else {
            Group group = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(from_id));
            if (group != null)
                icon_url = group.photo_medium;
        }
        if (icon_url == null)
            return null;
        // The avatar is taken only from caches already filled; nothing is downloaded here, so an
        // uncached photo means no large icon.
        return getBitmapFromMemoryOrSdCache(icon_url);
    }

    public static Bitmap getBitmapFromMemoryOrSdCache(String url) {
        Bitmap icon;
        // The memory cache is checked first. If it misses, the disk cache file is decoded with
        // 300, 300 size arguments, and null is returned when no file exists.
        if (KApplication.getImageLoader().isCachedInMemory(url)) {
            icon = KApplication.getImageLoader().getFromMemoryCache(url);
        } else {
            File f = KApplication.getImageLoader().getCacheFile(url);
            if (f.exists()) {
                icon = KApplication.getImageLoader().decodeFile(f, 300, 300,
                        false, false);
            } else {
                icon = null;
            }
        }
        return icon;
    }

    /**
     * Adds a reply with canned choices that appears only on wearables, through WearableExtender.
     * It uses the thread id as request code with action "reply".
     */
    private static void addWearableReplyAction(Context context, Long from_id, Long chat_id, NotificationCompat.Builder builder) {
        String replyLabel = context.getResources().getString(R.string.label_replay);
        // The quick-reply choices come from the wear_replies array resource and are offered as
        // canned answers on the watch.
        String[] replyChoices = context.getResources().getStringArray(R.array.wear_replies);
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                .setLabel(replyLabel)
                .setChoices(replyChoices)
                .build();
        Intent receiverIntent = new Intent(context, WearReceiver.class);
        receiverIntent.setAction("reply");
        if (chat_id != null) {
            receiverIntent.putExtra("chat_id", chat_id);
        } else {
            receiverIntent.putExtra("from_id", from_id);
        }
        // Same request code and action as the phone inline reply, so with FLAG_UPDATE_CURRENT both
        // can resolve to the same PendingIntent, the latest extras winning.
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, (int) ThreadIdHelper.makeThreadId(chat_id, from_id),
                receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(R.drawable.ic_action_send_now_dark,
                        context.getString(R.string.label_replay), replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .build();
        // Actions added through WearableExtender show only on wearables, not on the phone.
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender().addAction(action);
        builder.extend(extender);
    }

    static Notification getActiveNotification(String tag, int id) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
            // getActiveNotifications returns only this app's notifications that are still showing.
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : activeNotifications) {
                // Matches on both id and tag. Entries without a tag make getTag() return null; the
                // resulting exception lands in the catch and gives null.
                if (notification.getId() == id && notification.getTag().equals(tag)) {
                    return notification.getNotification();
                }
            }
            // Null tells display to start a new MessagingStyle, both when nothing is found and
            // when the lookup fails.
            return null;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return null;
    }
}
