/*
 * Shows or clears the community-invites notification, which opens GroupsInvitesActivity. noSound
 * drops the ticker and skips sound, vibration and LED. A non-zero count is shown as the
 * notification number. Sound is muted by silent or sleep mode, and on Android 8.0 and later the
 * "group_invites" channel is registered with the same sound choice before posting. display and
 * cancel share the fixed id 12.
 */
package com.elvaza.kate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.GroupsInvitesActivity;
import com.elvaza.kate.Settings;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class GroupsInvitesNotification {

    /**
     * Used by both display and cancel, so they always address the same notification.
     */
    static int id = 12;
    static String CHANNEL = "group_invites";

    public static void display(Context context, int count, boolean noSound) {
        final Intent intent = new Intent(context, GroupsInvitesActivity.class);

        final CharSequence text = context.getText(R.string.title_groups_invites);
        // Quiet updates get no ticker text.
        final CharSequence ticker = noSound ? null : text;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(ticker);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(text);

        int icon_id = Utils.getIconId(context);
        builder.setSmallIcon(icon_id);

        // Uses request code 0 with no flags, so an existing matching PendingIntent is returned
        // unchanged.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));

        MessagesNotification.setColor(builder);

        builder.setCategory(Notification.CATEGORY_SOCIAL);

        boolean silentMode = SilentMode.isEnabled();
        boolean activeSleepMode = SleepModeHelper.isActiveSleepMode(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // noSound forces false. Otherwise silent or sleep mode mutes, and on Android 8.0 and later
        // the sound preference is ignored. Example: with the preference off and no modes active,
        // API 25 gives false and API 26 gives true.
        boolean sound = !noSound && !silentMode && !activeSleepMode && (pref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(Utils.getChannelId(CHANNEL, sound));

        final Notification notification = builder.build();


        Uri uri = null;
        if (!noSound) {
            // Vibration ignores the sound preference and depends only on the modes and its own
            // preference, which defaults to off.
            if (!silentMode && !activeSleepMode && pref.getBoolean("key_notify_vibration", false))
                notification.vibrate = Utils.getVibratePattern(context, pref);

            if (sound) {
                boolean default_ringtone = pref.getBoolean(context.getString(R.string.key_notify_sound_default), true);

                // The default-sound preference, on by default, picks the bundled raw resource
                // notification_sound. Otherwise the stored path is used, and the system default
                // applies when fixing it yields null.
                if (default_ringtone) {
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/notification_sound");
                    notification.sound = uri;
                } else {
                    String path = pref.getString(context.getString(R.string.key_notify_ringtone), null);
                    path = MessagesNotification.fileRingtoneFix(path);
                    if(path != null) {
                        uri = Uri.parse(path);
                        notification.sound = uri;
                    } else {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                }
            }

            if (pref.getBoolean("key_notify_led", true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Repeated posts under id 12 while the notification is shown update it without alerting
        // again.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // A count of 0 leaves number as built instead of showing zero.
        if (count != 0) {
            notification.number = count;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Utils.createNotificationChannel(context, CHANNEL, R.string.title_groups_invites, sound, uri);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);


    }

    public static void cancel(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
