/*
 * Posts the birthday reminder with the given text under a fixed title; tapping it opens
 * BirthdaysActivity. After building, it applies vibration, ringtone and LED from the default
 * shared preferences, muting sound and vibration in silent or sleep mode. On Android 8.0 and later
 * it then registers the "birthday" channel with the same sound choice before posting. Any failure
 * is printed and reported instead of thrown.
 */
package com.elvaza.kate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.BirthdaysActivity;
import com.elvaza.kate.Helper;
import com.elvaza.kate.Settings;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class BirthdayNotification {

    static String CHANNEL = "birthday";

    public static void display(String text, Context context) {
        try {
            final Intent intent = new Intent(context, BirthdaysActivity.class);

            final String title = context.getString(R.string.birthday_today);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(text);

            int icon_id = Utils.getIconId(context);
            builder.setSmallIcon(icon_id);

            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));

            MessagesNotification.setColor(builder);

            builder.setCategory(Notification.CATEGORY_SOCIAL);

            boolean silentMode = SilentMode.isEnabled();
            boolean activeSleepMode = SleepModeHelper.isActiveSleepMode(context);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // On Android 8.0 and later the sound preference is bypassed, so only silent or sleep
            // mode mutes. Example: with the preference off, API 25 gives false but API 26 gives
            // true.
            boolean sound = !silentMode && !activeSleepMode && (pref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId(Utils.getChannelId(CHANNEL, sound));

            final Notification notification = builder.build();

            if (!silentMode && !activeSleepMode && pref.getBoolean("key_notify_vibration", false))
                notification.vibrate = Utils.getVibratePattern(context, pref);
            Uri uri = null;
            if (sound) {
                String path = pref.getString(context.getString(R.string.key_notify_ringtone), null);
                // The stored path goes through fileRingtoneFix first. When that yields null, the
                // system default sound is used instead of a custom uri.
                path = MessagesNotification.fileRingtoneFix(path);
                if(path != null) {
                    uri = Uri.parse(path);
                    notification.sound = uri;
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }

            if (pref.getBoolean("key_notify_led", true)) {
                // The LED blinks in the configured color, 300 ms on and 1000 ms off. The LED
                // preference defaults to on.
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Utils.createNotificationChannel(context, CHANNEL, R.string.label_birth_day,  sound, uri);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 5 means a newer birthday notification replaces one still on screen.
            nm.notify(5, notification);



        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }



}
