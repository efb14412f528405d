/*
 * Posts one notification telling the user that validation is needed; tapping it opens
 * LoginActivity with the given validation_uri. Sound, vibration and LED follow default shared
 * preferences, and silent mode or active sleep mode turns off sound and vibration. On Android O
 * and later the notification goes to the "validation" channel, sounding or silent as decided, and
 * that channel is created before posting. Any failure is printed and reported rather than thrown.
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
import com.elvaza.kate.KApplication;
import com.elvaza.kate.LoginActivity;
import com.elvaza.kate.Settings;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class ValidationNotification {
    static String CHANNEL = "validation";
    /**
     * The id is fixed, so each call replaces the previous validation notification instead of
     * adding another.
     */
    private static int id = 11;

    public static void display(String validation_uri) {
        try {
            Context context = KApplication.current;
            Intent validation = new Intent(context, LoginActivity.class);
            validation.putExtra("validation_uri", validation_uri);
            CharSequence ticker = context.getText(R.string.need_validation);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the latest validation_uri wins.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, validation, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(ticker);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(ticker);
            builder.setSmallIcon(Utils.getIconId(context));
            builder.setContentIntent(contentIntent);
            MessagesNotification.setColor(builder);
            builder.setCategory(Notification.CATEGORY_ERROR);
            boolean silent_mode = SilentMode.isEnabled();
            boolean sleep_mode = SleepModeHelper.isActiveSleepMode(context);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // On O and later the sound preference is ignored, and only silent or sleep mode turn
            // sound off. For example, with the sound preference off and neither mode active, this
            // is true on O and false below it.
            boolean notify_sound = !silent_mode && !sleep_mode && (sp.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId(Utils.getChannelId(CHANNEL, notify_sound));
            Notification notification = builder.build();
            // Vibration is off unless enabled in preferences, and when on it uses the system
            // default pattern.
            if (!silent_mode && !sleep_mode && sp.getBoolean("key_notify_vibration", false))
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            Uri sound = null;
            if (notify_sound) {
                String ringtone_path = sp.getString(context.getString(R.string.key_notify_ringtone), null);
                ringtone_path = MessagesNotification.fileRingtoneFix(ringtone_path);
                // A null path after fileRingtoneFix means no custom ringtone, so the system
                // default sound is requested instead.
                if (ringtone_path != null) {
                    sound = Uri.parse(ringtone_path);
                    notification.sound = sound;
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }
            if (sp.getBoolean("key_notify_led", true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // The channel is created after building but before notify, because on O a notification
            // posted to a channel id that does not exist yet is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Utils.createNotificationChannel(context, CHANNEL, R.string.need_validation, notify_sound, sound);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
}
