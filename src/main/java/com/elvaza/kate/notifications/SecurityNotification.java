/*
 * Shows a notification with the caller's title and text; tapping it brings MainActivity forward,
 * clearing activities above it and reusing the top instance. Sound here depends only on global
 * silent and sleep modes, not on the sound preferences, and always uses the system default sound.
 * The accent colour comes from the current theme through this class's own setColor.
 */
package com.elvaza.kate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.MainActivity;
import com.elvaza.kate.Settings;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class SecurityNotification {
    static String CHANNEL="security";
    /**
     * Fixed id, so a new security notification replaces the previous one.
     */
    private static int id=20;
    public static void display(Context context, String text, String title) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        CharSequence contentTitle = title;
        CharSequence tickerText = text;
        CharSequence contentText=text;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);

        builder.setContentText(contentText);

        builder.setSmallIcon(Utils.getIconId(context));

        // Request code 1 keeps this PendingIntent distinct from the ones other notifications
        // create with code 0.
        builder.setContentIntent(PendingIntent.getActivity(context, 1, intent, 0));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        setColor(builder);
        boolean silent_mode= SilentMode.isEnabled();
        boolean sleep_mode= SleepModeHelper.isActiveSleepMode(context);
        // No per-call silent flag and no sound preference: sound is off only in silent or sleep
        // mode.
        boolean soundSet=!silent_mode && !sleep_mode;

        if(Build.VERSION.SDK_INT>=26)
            builder.setChannelId(Utils.getChannelId(CHANNEL,soundSet));

        Notification notification = builder.build();

        //Sound and vibration
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Vibration (preference, default off) is also skipped in silent or sleep mode.
        if(soundSet) {
            if (mPrefs.getBoolean("key_notify_vibration", false)) {
                notification.vibrate = Utils.getVibratePattern(context, mPrefs);
            }
            // Always the system default sound; matching this, the channel below is created with a
            // null ringtone URI.
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // Unlike the sound, the LED applies even in silent or sleep mode when its preference
        // (default on) is set.
        if(mPrefs.getBoolean("key_notify_led", true))
        {
            notification.ledARGB = Settings.getLedColor(context);
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if(Build.VERSION.SDK_INT>=26)
            Utils.createNotificationChannel(context,CHANNEL, R.string.security_notification, soundSet,null);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id,notification);
    }

    /**
     * Sets the accent colour to the current theme's header background.
     */
    static void setColor(NotificationCompat.Builder builder) {
        ColorTheme theme=ColorTheme.getColorTheme();
        builder.setColor(theme.getHeaderBgColor());
    }
}
