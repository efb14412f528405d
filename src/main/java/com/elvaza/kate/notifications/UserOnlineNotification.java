/*
 * Announces that a given user came online; tapping opens ProfileInfoActivity with the user id as a
 * string extra. Nothing is posted without a session. The text is built from the user's record in
 * the local database, and on a missing record or any thrown error it falls back to the messages
 * menu label. Alerts follow the same rules as the replies notification, using the bundled
 * notification_online_sound. A single fixed id means each new event replaces the previous one.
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
import com.elvaza.kate.ProfileInfoActivity;
import com.elvaza.kate.Settings;
import com.elvaza.kate.api.User;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class UserOnlineNotification {

    static String CHANNEL = "user_online";
    /**
     * Fixed id, so only the latest online event stays visible.
     */
    static int id = 13;

    public static void display(Context context, Long user_id, boolean silent) {
        // Without a session nothing is built or posted.
        if (KApplication.session == null) return;
        Intent intent = new Intent(context, ProfileInfoActivity.class);
        // String.valueOf on a null Long yields the text "null", not an exception.
        intent.putExtra("com.elvaza.kate.user_id", String.valueOf(user_id));

        CharSequence contentText = makeNotificationText(user_id, context);
        CharSequence tickerText = contentText;
        // silent keeps the content but drops the ticker, and below it skips vibration, sound and
        // LED.
        if (silent)
            tickerText = null;
        CharSequence contentTitle = context.getString(R.string.app_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        builder.setSmallIcon(Utils.getIconId(context));

        // Because the request code is always 0, FLAG_UPDATE_CURRENT puts the latest user id into
        // the shared PendingIntent, so tapping opens the most recent user.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        MessagesNotification.setColor(builder);
        builder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
        boolean silent_mode = SilentMode.isEnabled();
        boolean sleep_mode = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: silent false, no silent or sleep mode, key_notify_sound false gives soundSet
        // false below API 26 but true on 26+, where the channel owns the sound.
        boolean soundSet =
                !silent
                        && !silent_mode
                        && !sleep_mode
                        && (mPrefs.getBoolean(context.getString(R.string.key_notify_sound),
                        true) || Build.VERSION.SDK_INT >= 26);
        if (Build.VERSION.SDK_INT >= 26)
            builder.setChannelId(Utils.getChannelId(CHANNEL, soundSet));
        Notification notification = builder.build();

        //Sound and vibration
        Uri ringtoneUri = null;
        if (!silent) {
            // Vibration uses its own preference (default off) and the user's pattern; it ignores
            // soundSet.
            if (!silent_mode && !sleep_mode && mPrefs.getBoolean("key_notify_vibration", false))
                notification.vibrate = Utils.getVibratePattern(context, mPrefs);

            if (soundSet) {
                // Default-sound preference on selects the bundled online sound. Otherwise the
                // stored ringtone is used after fileRingtoneFix, and a null result falls back to
                // the system default sound.
                if (mPrefs.getBoolean(context.getString(R.string.key_notify_sound_default),
                        true)) {
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_online_sound");
                    notification.sound = ringtoneUri;
                } else {
                    String ringtone = mPrefs.getString(
                            context.getString(R.string.key_notify_ringtone), null);
                    ringtone = MessagesNotification.fileRingtoneFix(ringtone);
                    if (ringtone != null) {
                        ringtoneUri = Uri.parse(ringtone);
                        notification.sound = ringtoneUri;
                    } else {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                }
            }

            // LED (default on) blinks 300 ms on and 1000 ms off, for non-silent posts only.
            if (mPrefs.getBoolean("key_notify_led", true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (Build.VERSION.SDK_INT >= 26)
            Utils.createNotificationChannel(context, CHANNEL, R.string.online_title, soundSet,ringtoneUri);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Example: a stored user "Ann Lee" gives "Ann Lee <text_is_online>". A null name or any
     * Throwable from the lookup, which is reported through Helper.reportError, gives the messages
     * menu label instead.
     */
    private static CharSequence makeNotificationText(Long user_id, Context context) {
        CharSequence txt;
        try {
            String user_name=getUserName(user_id);
            if (user_name != null)
                txt = user_name+" "+context.getText(R.string.text_is_online);
            else
                txt = context.getString(R.string.label_menu_messages);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            txt = context.getString(R.string.label_menu_messages);
        }

        return txt;
    }

    /**
     * Returns null for a null id or a user missing from the database; otherwise first and last
     * name joined by one space.
     */
    private static String getUserName(Long user_id) {
        String user_name=null;
        User user=null;
        if (user_id != null) {
            user = KApplication.db.fetchUser(user_id);
        }
        if(user!=null){
            user_name=user.first_name + " " + user.last_name;
        }
        return user_name;
    }
}
