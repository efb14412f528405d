/*
 * Tells the user an update is available; tapping opens UpdateActivity carrying the version name,
 * message and market URL as extras. Sound follows the pattern used elsewhere: silent and sleep
 * modes turn it off, and the sound preference counts only below API 26. Unlike the others,
 * vibration uses the system default pattern rather than Utils.getVibratePattern. The notification
 * is posted under the literal id 3.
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

import com.elvaza.kate.Settings;
import com.elvaza.kate.UpdateActivity;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class UpdateNotification {
    static String CHANNEL="update";
    public static void display(
            String version_name,
            String version_message,
            Context context,
            String market_uri) {
        // Built by the public helper below so other code can create the same intent without a
        // notification.
        Intent intent = makeUpdateActivityIntent(version_name, version_message, context, market_uri);

        CharSequence tickerText = context.getText(R.string.update_available);
        CharSequence contentTitle = context.getString(R.string.app_name);
        CharSequence contentText =  context.getText(R.string.update_available);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        builder.setSmallIcon(Utils.getIconId(context));

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent take the new version extras, so
        // tapping shows the latest update info.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        MessagesNotification.setColor(builder);
        boolean silent_mode= SilentMode.isEnabled();
        boolean sleep_mode= SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // There is no silent argument, so only silent mode, sleep mode and, below API 26, the
        // sound preference can turn sound off.
        boolean soundSet=
                !silent_mode
                        && !sleep_mode
                        && (mPrefs.getBoolean(context.getString(R.string.key_notify_sound),
                        true) || Build.VERSION.SDK_INT>=26);
        if(Build.VERSION.SDK_INT>=26)
            builder.setChannelId(Utils.getChannelId(CHANNEL,soundSet));
        Notification notification = builder.build();

        //Sound and vibration

        if (!silent_mode && !sleep_mode && mPrefs.getBoolean("key_notify_vibration", false))
        {
            // DEFAULT_VIBRATE uses the system pattern instead of the user's configured one.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        Uri ringtoneUri = null;
        if(soundSet) {
            if (mPrefs.getBoolean(context.getString(R.string.key_notify_sound_default),
                    true)) {
                // The default choice uses the bundled notification_sound resource; the URI is also
                // passed to the channel on API 26+.
                ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
                notification.sound = ringtoneUri;
            } else {
                String ringtone = mPrefs.getString(
                        context.getString(R.string.key_notify_ringtone), null);
                // A null result from fileRingtoneFix leads to the system default sound.
                ringtone = MessagesNotification.fileRingtoneFix(ringtone);
                if (ringtone != null) {
                    ringtoneUri = Uri.parse(ringtone);
                    notification.sound = ringtoneUri;
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }
        }

        // LED (default on) blinks 300 ms on and 1000 ms off, even in silent or sleep mode.
        if(mPrefs.getBoolean("key_notify_led", true))
        {
            notification.ledARGB = Settings.getLedColor(context);
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if(Build.VERSION.SDK_INT>=26)
            Utils.createNotificationChannel(context,CHANNEL, R.string.update_available, soundSet,ringtoneUri);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Literal id 3; a later update notice replaces this one.
        notificationManager.notify(3, notification);
    }

    /**
     * Extras are keyed "com.elvaza.kate.version_name", "com.elvaza.kate.version_message" and
     * "com.elvaza.kate.market_url". Values are stored as given, including null.
     */
    public static Intent makeUpdateActivityIntent(String version_name, String version_message, Context context, String market_uri) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra("com.elvaza.kate.version_name", version_name);
        intent.putExtra("com.elvaza.kate.version_message", version_message);
        intent.putExtra("com.elvaza.kate.market_url", market_uri);
        return intent;
    }
}
