/*
 * Posts the authorization-required notice, titled with the app name; tapping it opens the activity
 * returned by Helper.getLoginActivity(). Sound, vibration and LED follow the default shared
 * preferences and are muted in silent or sleep mode. On Android 8.0 and later the "authorization"
 * channel is registered with the same sound choice. display and cancel share the private id 4.
 * Errors while posting are printed and reported instead of thrown.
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

public abstract class LoginNotification {

    static String CHANNEL = "authorization";
    private static int id = 4;

    public static void display(Context context) {
        try {
            // The target activity class is resolved at call time from Helper.
            final Intent intent = new Intent(context, Helper.getLoginActivity());

            final CharSequence text = context.getText(R.string.authorization_required);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(text);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(text);

            int icon_id = Utils.getIconId(context);
            builder.setSmallIcon(icon_id);

            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));

            MessagesNotification.setColor(builder);

            builder.setCategory(Notification.CATEGORY_ERROR);

            boolean silentMode = SilentMode.isEnabled();
            boolean activeSleepMode = SleepModeHelper.isActiveSleepMode(context);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Silent or sleep mode always mutes. Otherwise, on Android 8.0 and later sound is on
            // whatever the preference says, while before that the preference (default on) decides.
            boolean sound = !silentMode && !activeSleepMode && (pref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId(Utils.getChannelId(CHANNEL, sound));

            final Notification notification = builder.build();

            if (!silentMode && !activeSleepMode && pref.getBoolean("key_notify_vibration", false))
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            Uri uri = null;
            if (sound) {
                String path = pref.getString(context.getString(R.string.key_notify_ringtone), null);
                // The stored ringtone path is passed through fileRingtoneFix. A null result leaves
                // the system default sound.
                path = MessagesNotification.fileRingtoneFix(path);
                if(path != null) {
                    uri = Uri.parse(path);
                    notification.sound = uri;
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }


            if (pref.getBoolean("key_notify_led", true)) {
                // The LED blinks in the configured color, 300 ms on and 1000 ms off, unless the
                // LED preference is turned off.
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Posting again while the notice is still shown updates it silently instead of
            // alerting a second time.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Utils.createNotificationChannel(context, CHANNEL, R.string.authorization_required, sound, uri);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id means at most one authorization notice is shown, and cancel can remove
            // it.
            nm.notify(id, notification);



        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }



    /**
     * Removes the notice posted by display under the shared id, for example once authorization is
     * no longer needed.
     */
    public static void cancel(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
