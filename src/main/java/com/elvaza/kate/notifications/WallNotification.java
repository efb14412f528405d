/*
 * Posts a notification about a new post on a user's or group's wall; tapping it opens
 * WallActivity2 for that owner. Positive owner ids are treated as users and negative ones as
 * groups, and the title and large icon come from the local database and a bitmap cache. Sound,
 * vibration and LED follow default shared preferences, silent mode and sleep mode, with the
 * bundled replies sound as the default. The notification id and PendingIntent request code come
 * from the owner id, so a new post for the same wall replaces the earlier one.
 */
package com.elvaza.kate.notifications;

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
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.CommentListAdapter;
import com.elvaza.kate.DialogsAdapter;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.Settings;
import com.elvaza.kate.WallActivity2;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class WallNotification {
    static String CHANNEL = "wall";
    static int id = 17;
    public static void display(Context context, WallMessage reply, long owner_id, int show_suggested) {
        Intent intent = new Intent(context, WallActivity2.class);
        intent.putExtra("com.elvaza.kate.user_id", Long.toString(owner_id));
        // Only the value 1 turns on suggested posts.
        intent.putExtra("show_suggested", show_suggested == 1);
        // This runs before the text is built from reply's text and attachments below.
        DataHelper.repostCompatibilityHack(reply);
        String ticker = makeNotificationText();
        String title = getNotificationTitle(owner_id);
        CharSequence text = getNotificationMessage(reply);
        long time = System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(time);
        builder.setSmallIcon(Utils.getIconId(context));
        Bitmap icon = getLargeIcon(owner_id);
        if (icon != null)
            builder.setLargeIcon(icon);
        // The owner id, cast to int, is the request code, giving each wall its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras for the same wall.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) owner_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));
        MessagesNotification.setColor(builder);
        builder.setCategory(Notification.CATEGORY_SOCIAL);

        boolean silent_mode = SilentMode.isEnabled();
        boolean sleep_mode = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // As in ValidationNotification, O and later ignore the sound preference, and only silent
        // or sleep mode make the notification silent.
        boolean notify_sound = !silent_mode && !sleep_mode && (sp.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(Utils.getChannelId(CHANNEL, notify_sound));

        Notification notification = builder.build();

        // Unlike ValidationNotification, vibration here uses the pattern built from the
        // vibration-length preference.
        if (!silent_mode && !sleep_mode && sp.getBoolean("key_notify_vibration", false))
            notification.vibrate = Utils.getVibratePattern(context, sp);
        Uri sound = null;
        if (notify_sound) {
            // When the default-sound preference is on, which it is unless turned off, the bundled
            // replies sound is used. Otherwise the chosen ringtone is used, or the system default
            // if none is set.
            if (sp.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
                sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_replies_sound");
                notification.sound = sound;
            } else {
                String ringtone_path = sp.getString(context.getString(R.string.key_notify_ringtone), null);
                ringtone_path = MessagesNotification.fileRingtoneFix(ringtone_path);
                if (ringtone_path != null) {
                    sound = Uri.parse(ringtone_path);
                    notification.sound = sound;
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }
        }
        if (sp.getBoolean("key_notify_led", true)) {
            notification.ledARGB = Settings.getLedColor(context);
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Utils.createNotificationChannel(context, CHANNEL, R.string.title_wall_info, notify_sound, sound);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Math.abs keeps the remainder positive for group ids. For example, owner_id -123 gives
        // 17000000 + 123 = 17000123, and owner_id 1234567 gives 17000000 + 234567 = 17234567.
        notificationManager.notify(id * 1000000 + (int) Math.abs(owner_id % 1000000), notification);
    }

    private static CharSequence getNotificationMessage(WallMessage reply) {
        String text = CommentListAdapter.parseProfileLinks(reply.text);
        CharSequence prefix = KApplication.current.getText(R.string.title_wall_info);
        // Because the prefix is always added, the text is never empty at the check below, so a
        // space always comes before the attachment summary in parentheses.
        text = prefix + ": " + text;
        if (reply.attachments != null && reply.attachments.size() > 0) {
            if (!TextUtils.isEmpty(text))
                text += " ";
            text += "(" + DialogsAdapter.getAttachmnetsText(KApplication.current, reply.attachments) + ")";
        }
        return text;
    }

    private static String getNotificationTitle(long from_id) {
        return getUserName(from_id);
    }

    private static String makeNotificationText() {
        return KApplication.current.getString(R.string.new_wall_post);
    }

    private static Bitmap getLargeIcon(Long user_id) {
        if (user_id == null)
            return null;
        String url = null;
        // Users supply photo_medium_rec and groups supply photo_medium; a missing row or URL means
        // no large icon.
        if (user_id > 0) {
            User user = KApplication.db.fetchUser(user_id);
            if (user != null)
                url = user.photo_medium_rec;
        } else {
            Group group = KApplication.db.fetchGroup(-user_id);
            if (group != null)
                url = group.photo_medium;
        }

        if (url == null)
            return null;
        // The bitmap is looked up by URL through the cache helper in MessagesNotification.
        return MessagesNotification.getBitmapFromMemoryOrSdCache(url);
    }

    private static String getUserName(long user_id) {
        // The title stays empty when neither the user nor the group is in the database.
        String result = "";
        if (user_id > 0) {
            User user = KApplication.db.fetchUser(user_id);
            if (user != null) {
                // First and last name are joined by one space.
                result = user.first_name + " " + user.last_name;
            }
        } else {
            Group g = KApplication.db.fetchGroup(-user_id);
            if (g != null) {
                result = g.name;
            }
        }
        return result;
    }
}
