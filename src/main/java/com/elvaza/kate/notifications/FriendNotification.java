/*
 * Shows or clears the friend-request notification, which opens FriendsActivity2 on the "Requests"
 * tab for the signed-in user. display posts nothing when KApplication.session is null. noSound
 * drops the ticker and skips sound, vibration and LED. A non-zero count is shown as the
 * notification number. display and cancel share the id 8, so cancel removes whatever display last
 * posted.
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

import com.elvaza.kate.FriendsActivity2;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.Settings;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class FriendNotification {

    /**
     * Shared by display and cancel; both must use the same value.
     */
    static int id = 8;
    static String CHANNEL = "friend";

    public static void display(Context context, int count, boolean noSound) {
        if (KApplication.session == null)
            return;
        final Intent intent = new Intent(context, FriendsActivity2.class);
        intent.putExtra("com.elvaza.kate.user_id", KApplication.session.getMid());
        intent.putExtra("current_tab", "Requests");

        final CharSequence text = context.getText(R.string.friend_requests);
        // Quiet updates get no ticker text.
        final CharSequence ticker = noSound ? null : text;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(ticker);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(text);

        int icon_id = Utils.getIconId(context);
        builder.setSmallIcon(icon_id);

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0, so the user id and tab stay current.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        MessagesNotification.setColor(builder);

        builder.setCategory(Notification.CATEGORY_SOCIAL);

        boolean silentMode = SilentMode.isEnabled();
        boolean activeSleepMode = SleepModeHelper.isActiveSleepMode(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // noSound forces false. Otherwise silent or sleep mode mutes, and on Android 8.0 and later
        // the sound preference is bypassed.
        boolean sound = !noSound && !silentMode && !activeSleepMode && (pref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(Utils.getChannelId(CHANNEL, sound));

        final Notification notification = builder.build();


        Uri uri = null;
        if (!noSound) {
            // Vibration is checked separately from sound, so it can still apply when the sound
            // preference is off.
            if (!silentMode && !activeSleepMode && pref.getBoolean("key_notify_vibration", false))
                notification.vibrate = Utils.getVibratePattern(context, pref);
            if (sound) {
                boolean default_ringtone = pref.getBoolean(context.getString(R.string.key_notify_sound_default), true);
                // The default-sound preference defaults to true and picks the bundled raw resource
                // notification_sound. Otherwise the stored path is used, falling back to the
                // system default when fixing it yields null.
                if (default_ringtone) {
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/notification_sound");
                    notification.sound = uri;
                } else {
                    String path = pref.getString(context.getString(R.string.key_notify_ringtone), null);
                    path = MessagesNotification.fileRingtoneFix(path);
                    if (path != null) {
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
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // A count of 0 leaves number as built instead of showing zero.
        if (count != 0) {
            notification.number = count;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Utils.createNotificationChannel(context, CHANNEL, R.string.friend_requests, sound, uri);

        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);


    }

    public static void cancel(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
