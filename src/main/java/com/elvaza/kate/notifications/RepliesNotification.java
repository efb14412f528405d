/*
 * Builds and posts the replies notification under one fixed id, so each new post replaces the one
 * already shown. display first decides whether to show details. If message preview is on and the
 * block flag is off, it resolves a sender name and avatar from the local database, falling back to
 * the passed first/last or screen name. Otherwise it uses generic strings. Alerts are then set
 * from the silent argument, global silent and sleep modes and the default shared preferences, and
 * on API 26+ the same soundSet value picks and creates the channel. cancel removes the
 * notification by the same id.
 */
package com.elvaza.kate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.BlockActivity;
import com.elvaza.kate.CommentListAdapter;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.NewsCommentsActivity;
import com.elvaza.kate.Settings;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.ynd.kate81.R;

public abstract class RepliesNotification {
    /**
     * Base channel name given to Utils.getChannelId and Utils.createNotificationChannel, each
     * called with soundSet, so the resulting channel id can depend on whether sound is on.
     */
    static String CHANNEL="replies";
    /**
     * Shared by display and cancel; reposting with this id updates the existing replies
     * notification instead of adding another.
     */
    static int id=6;
    /**
     * from_id is positive for a user and negative for a group, looked up by its negated value;
     * count_new becomes the badge number when nonzero; sound adds FLAG_ONLY_ALERT_ONCE; silent
     * suppresses ticker, vibration, sound and LED.
     */
    public static void display(
            Context context,
            int count_new,
            boolean sound,
            boolean silent,
            String text,
            Long from_id,
            String userFirstName,
            String userLastName,
            String userScreenName) {
        Intent intent = new Intent(context, NewsCommentsActivity.class);

        // Only the showMessage branch uses the rewritten text; the generic branch ignores it.
        text = CommentListAdapter.parseProfileLinks(text);
        CharSequence tickerText;
        String contentTitle;
        CharSequence contentText;
        boolean showMessage = getShowMessage(context);
        if (showMessage) {
            String userName=getUserName(from_id, userFirstName, userLastName, userScreenName);
            tickerText = makeNotificationText(text, userName);
            contentTitle = getNotificationTitle(context, userName);
            contentText=getNotificationMessage(context, text);
        } else {
            tickerText = context.getText(R.string.replies);
            contentTitle = context.getString(R.string.app_name);
            contentText = context.getText(R.string.replies);
        }
        // A silent update still refreshes the content but shows no ticker.
        if (silent)
            tickerText = null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());

        builder.setSmallIcon(Utils.getIconId(context));

        // The avatar is loaded only when details are shown, so hiding the preview or setting the
        // block flag also hides who wrote.
        if (showMessage) {
            Bitmap bitmap=getLargeIcon(from_id);
            //Set the large icon
            if(bitmap!=null)
                builder.setLargeIcon(bitmap);
        }
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        MessagesNotification.setColor(builder);
        builder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
        boolean silent_mode= SilentMode.isEnabled();
        boolean sleep_mode= SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // On API 26+ the sound preference is ignored, because sound then belongs to the channel.
        // Example: silent false, no silent or sleep mode, key_notify_sound false gives soundSet
        // false below 26 but true on 26+.
        boolean soundSet=
                !silent
                && !silent_mode
                && !sleep_mode
                && (mPrefs.getBoolean(context.getString(R.string.key_notify_sound),
                    true) || Build.VERSION.SDK_INT>=26);
        if(Build.VERSION.SDK_INT>=26)
            builder.setChannelId(Utils.getChannelId(CHANNEL,soundSet));
        // Vibration, sound and LED are set on the built Notification's legacy fields, so they must
        // follow build().
        Notification notification = builder.build();

        Uri ringtoneUri=null;

        if (!silent) {
            // Vibration depends on its own preference (default off), not on soundSet.
            if (!silent_mode && !sleep_mode && mPrefs.getBoolean("key_notify_vibration", false))
                notification.vibrate = Utils.getVibratePattern(context,mPrefs);
            if (soundSet) {
                // With the default-sound preference (default on) the bundled
                // notification_replies_sound resource is used. Otherwise the stored ringtone goes
                // through fileRingtoneFix, and a null result falls back to the system default
                // sound.
                if (mPrefs.getBoolean(context.getString(R.string.key_notify_sound_default),
                        true)) {
                    // Kept in ringtoneUri so the channel created on API 26+ gets the same sound.
                    ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_replies_sound");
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
            // LED defaults to on and blinks 300 ms on and 1000 ms off in the configured colour,
            // but only for non-silent posts.
            if (mPrefs.getBoolean("key_notify_led", true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }

        // Zero leaves number unset rather than showing a 0 badge.
        if (count_new != 0)
            notification.number = count_new;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // With the same id reused, FLAG_ONLY_ALERT_ONCE keeps an update of an already shown
        // notification from alerting again.
        if (sound) {
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        // Runs after the sound choice so the channel receives the final soundSet and ringtoneUri.
        if(Build.VERSION.SDK_INT>=26)
            Utils.createNotificationChannel(context,CHANNEL, R.string.replies, soundSet,ringtoneUri);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Prefixes the text with the replies label, e.g. text "ok" gives "<replies>: ok". For null or
     * empty text it gives only the label, with no trailing separator.
     */
    private static CharSequence getNotificationMessage(Context context, String text) {
        CharSequence notif_text=(context.getText(R.string.replies)+": "+text);
        if(TextUtils.isEmpty(text)){
            notif_text=context.getText(R.string.replies);
        }
        return notif_text;
    }

    /**
     * An empty resolved name falls back to the app name, so the title is never blank.
     */
    private static String getNotificationTitle(Context context, String curated_user_name) {
        String user_name;
        if(TextUtils.isEmpty(curated_user_name)){
            user_name=context.getString(R.string.app_name);
        }
        else{
            user_name=curated_user_name;
        }
        return user_name;
    }

    /**
     * Preview defaults to on; an active block flag forces it off regardless of the preference.
     */
    private static boolean getShowMessage(Context context) {
        boolean showMessage;
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        showMessage = pref.getBoolean(context.getString(R.string.key_message_in_notification),
                true);
        if(BlockActivity.getBlockFlag(context)){
            showMessage=false;
        }
        return showMessage;
    }

    /**
     * Name lookup falls back in this order: the database user or group for from_id, then first
     * plus last name (both must be non-empty), then screen name, else "". Example: from_id -5 with
     * no cached group and names "Ann","Lee" calls fetchGroup(5) and returns "Ann Lee".
     */
    private static String getUserName(Long from_id, String userFirstName, String userLastName, String userScreenName) {
        String curated_user_name="";
        if (from_id != null) {
            if (from_id > 0) {
                User user = KApplication.db.fetchUser(from_id);
                if (user != null) {
                    curated_user_name = user.first_name + " " + user.last_name;
                }
            } else {
                Group group = KApplication.db.fetchGroup(-from_id);
                if (group != null) {
                    curated_user_name = group.name;
                }
            }
        }
        if( TextUtils.isEmpty(curated_user_name)
                && !TextUtils.isEmpty(userFirstName)
                && !TextUtils.isEmpty(userLastName)){
            curated_user_name = userFirstName + " " + userLastName;
        }
        if(TextUtils.isEmpty(curated_user_name)
                && !TextUtils.isEmpty(userScreenName) ){
            curated_user_name = userScreenName;
        }
        return curated_user_name;
    }

    /**
     * Uses KApplication.current rather than a passed context. Example: name "Ann Lee" and text
     * "ok" give "<replies>: Ann Lee: ok"; each empty part is skipped along with its ": ".
     */
    private static String makeNotificationText(String text, String curated_user_name) {
        CharSequence txt=KApplication.current.getString(R.string.replies);
        if(!TextUtils.isEmpty(curated_user_name)){
            txt=txt+": "+curated_user_name;
        }
        if(!TextUtils.isEmpty(text))
            txt=txt+": "+text;
        return txt.toString();
    }

    /**
     * Returns null for a null from_id, a missing database record or a null photo URL. Otherwise
     * the bitmap comes from MessagesNotification.getBitmapFromMemoryOrSdCache using the user's
     * photo_medium_rec or the group's photo_medium.
     */
    private static Bitmap getLargeIcon(Long from_id){
        if(from_id==null) return null;
        String photo_uri=null;
        if (from_id > 0) {
            User user=KApplication.db.fetchUser(from_id);
            if (user != null) {
                photo_uri=user.photo_medium_rec;
            }
        } else{
            Group group=KApplication.db.fetchGroup(-from_id);
            if (group != null) {
                photo_uri=group.photo_medium;
            }
        }
        if(photo_uri==null) return null;
        Bitmap photo=MessagesNotification.getBitmapFromMemoryOrSdCache(photo_uri);
        return photo;
    }

    /**
     * Removes whatever display last posted, using the shared id.
     */
    public static void cancel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }
}
