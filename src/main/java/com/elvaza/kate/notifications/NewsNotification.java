/*
 * Posts the "news" notification that opens the main screen on the news tab. It uses the same
 * silent and sleep checks, preferences and ringtone fallback for sound, vibration and LED as the
 * message notification, and borrows MessagesNotification's color and ringtone helpers. It always
 * posts under id 1 with no tag, so each call replaces the previous news notification.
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

import com.elvaza.kate.Helper;
import com.elvaza.kate.Settings;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class NewsNotification {
	public static void display(Context context){
	    Intent intent;
        intent=Helper.createMainIntent(context);
        // The extra chooses which tab the main activity opens on.
        intent.putExtra("current_tab", "PostsNewsActivityTab");

        CharSequence text=context.getText(R.string.news);

        NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
        builder.setTicker(text);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(text);
        builder.setSmallIcon((Utils.getIconId(context)));
        // Request code 0 with no flags: an existing matching PendingIntent is reused with its
        // first extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        MessagesNotification.setColor(builder);
        builder.setCategory(Notification.CATEGORY_SOCIAL);

        boolean silent = SilentMode.isEnabled();
        boolean sleepmode = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // On O and later only silent or sleep mode disables sound; before O the sound preference
        // also counts.
        boolean do_sound = !silent && !sleepmode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || sp.getBoolean(context.getString(R.string.key_notify_sound), true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // CHANNEL is declared at the bottom of this class, and the channel id varies with
            // do_sound so that sounding and silent posts use different channels.
            builder.setChannelId(Utils.getChannelId(NewsNotification.CHANNEL, do_sound));
        }

	    Notification notify = builder.build();

        // The vibration pattern from Utils is applied only when vibration is enabled and neither
        // silent nor sleep mode is on.
        if (!silent && !sleepmode && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_notify_vibration", false)) {
            notify.vibrate = Utils.getVibratePattern(context, sp);
        }

        Uri sound_uri = null;
        if (do_sound) {
            // Bundled sound by default. Otherwise the stored ringtone, which falls back to the
            // system default sound when absent or rejected by fileRingtoneFix.
            if (sp.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
                sound_uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
                notify.sound = sound_uri;
            } else {
                String ringtone_path = sp.getString(context.getString(R.string.key_notify_ringtone), null);
                ringtone_path = MessagesNotification.fileRingtoneFix(ringtone_path);
                if (ringtone_path!=null){
                    sound_uri = Uri.parse(ringtone_path);
                    notify.sound = sound_uri;
                } else {
                    notify.defaults=notify.defaults | Notification.DEFAULT_SOUND;
                }
            }
        }
        // LED blinks 300 ms on and 1000 ms off unless key_notify_led is turned off.
        if (sp.getBoolean("key_notify_led", true)) {
            notify.ledARGB = Settings.getLedColor(context);
            notify.ledOnMS = 300;
            notify.ledOffMS = 1000;
            notify.flags = notify.flags | Notification.FLAG_SHOW_LIGHTS;
        }

        notify.flags = notify.flags | Notification.FLAG_AUTO_CANCEL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created or updated before notify so the O+ channel exists with the
            // chosen sound.
            Utils.createNotificationChannel(context, CHANNEL, R.string.news, do_sound, sound_uri);
        }

	    NotificationManager nc=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 1 with no tag, so a newer news notification replaces the one already showing.
		nc.notify(1, notify);
	}

    static String CHANNEL = "news";
}
