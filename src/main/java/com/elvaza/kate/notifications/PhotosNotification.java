/*
 * Posts the "new photos of me" notification, which opens the current account's photo screen, under
 * fixed id 18. When the silent flag is set, the ticker, sound, vibration and LED are all left out
 * and only the entry is updated. Otherwise it applies the same silent-mode, sleep-mode and
 * preference rules for alerts as the other notifications. FLAG_ONLY_ALERT_ONCE keeps a repost of
 * id 18 from alerting again while it is still showing.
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

import com.elvaza.kate.KApplication;
import com.elvaza.kate.PhotosActivity;
import com.elvaza.kate.Settings;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class PhotosNotification {
	static int id=18;
	public static void display(Context context, int latest_count, boolean silent){
        // Without a session there is no account id for the photo screen, so nothing is posted.
        if (KApplication.session==null)
            return;
		Intent intent=new Intent(context, PhotosActivity.class);
		intent.putExtra("com.elvaza.kate.uid", KApplication.session.getMid());
		// The album id extra is a fixed value passed through to PhotosActivity as given.
		intent.putExtra("com.elvaza.kate.aid", -10000L);

	    CharSequence text=context.getText(R.string.new_photos_me);
	    // A null ticker keeps a silent update from scrolling text in the status bar.
	    CharSequence notification_text=silent ? null : text;

        NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
        builder.setTicker(notification_text);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(text);
        builder.setSmallIcon((Utils.getIconId(context)));
        // FLAG_UPDATE_CURRENT refreshes the account extra on the reused PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        MessagesNotification.setColor(builder);
        builder.setCategory(Notification.CATEGORY_SOCIAL);

        boolean silent_mode = SilentMode.isEnabled();
        boolean sleepmode = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The caller's silent flag is folded in here too, so a silent update also picks the
        // non-sounding channel.
        boolean do_sound = !silent && !silent_mode && !sleepmode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    || sp.getBoolean(context.getString(R.string.key_notify_sound), true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Utils.getChannelId(CHANNEL, do_sound));
        }

        Notification notify = builder.build();
        Uri sound_uri = null;

        // All alerting fields are left unset for a silent update.
        if (!silent) {
            if (!silent_mode && !sleepmode && sp.getBoolean("key_notify_vibration", false)) {
                notify.vibrate = Utils.getVibratePattern(context, sp);
            }

            if (do_sound) {
                if (sp.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
                    sound_uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
                    notify.sound = sound_uri;
                } else {
                    String ringtone_path = sp.getString(context.getString(R.string.key_notify_ringtone), null);
                    ringtone_path = MessagesNotification.fileRingtoneFix(ringtone_path);
                    if (ringtone_path != null) {
                        sound_uri = Uri.parse(ringtone_path);
                        notify.sound = sound_uri;
                    } else {
                        notify.defaults = notify.defaults | Notification.DEFAULT_SOUND;
                    }
                }
            }
            if (sp.getBoolean("key_notify_led", true)) {
                notify.ledARGB = Settings.getLedColor(context);
                notify.ledOnMS = 300;
                notify.ledOffMS = 1000;
                notify.flags = notify.flags | Notification.FLAG_SHOW_LIGHTS;
            }
        }
        // Once shown, later posts under this id update the entry without sounding or vibrating
        // again.
        notify.flags = notify.flags | Notification.FLAG_ONLY_ALERT_ONCE;
        notify.flags = notify.flags | Notification.FLAG_AUTO_CANCEL;

	    // A zero count leaves number unset, so no count badge is shown.
	    if (latest_count!=0){
            notify.number=latest_count;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created or updated before notify, with sound only when do_sound is
            // true.
            Utils.createNotificationChannel(context, CHANNEL, R.string.new_photos_me, do_sound, sound_uri);
        }

	    NotificationManager nc=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nc.notify(id, notify);
	}

    static String CHANNEL = "photos";

    public static void cancel(Context context) {
		NotificationManager nc=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification under the same fixed id that display uses.
		nc.cancel(id);
	}
}
