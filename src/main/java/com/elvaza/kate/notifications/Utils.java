/*
 * Builds Android notification channel ids and channels, and reads the notification preferences
 * they share. A channel id joins a base name, an optional number kept in default shared
 * preferences under "ch_sfx", and a "noise_" prefix for channels that play sound, so posters and
 * channel creators must both use getChannelId to get matching ids. Each channel creator first
 * makes sure the two channel groups exist. It then registers a channel whose importance, group and
 * sound depend on whether it makes noise. resetChannels deletes every channel, raises the number
 * and re-creates the messages and replies channels under the new ids.
 */
package com.elvaza.kate.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.Settings;

import java.util.ArrayList;
import java.util.List;

import su.ynd.kate81.R;

public abstract class Utils {
    static long[] getVibratePattern(Context context, SharedPreferences sp) {
        // Default length in milliseconds. It is kept when the stored preference is absent or is
        // not a number, since the parse exception is swallowed.
        long vibrate_length = 300;
        try {
            vibrate_length = Long.parseLong(sp.getString(context.getString(R.string.key_vibration_length), Long.toString(vibrate_length)));
        } catch (Exception ignored) {
        }
        // Zero or negative values, such as a stored "-5", also fall back to 300.
        if (vibrate_length <= 0)
            vibrate_length = 300;
        // The pattern is {delay, on}: no initial delay, then one buzz. For example, a stored "500"
        // gives {0, 500}.
        return new long[]{0, vibrate_length};
    }

    static int getIconId(Context context) {
        // With the old-icon preference off, which is the default, this returns icon_mini2.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_old_notifications_icon", false) ? R.drawable.icon_mini : R.drawable.icon_mini2;
    }

    static int getMessagesIconId(Context context) {
        // This inverts getIconId's test: the default picks message_notification_icon, and the
        // old-icon preference picks icon_mini.
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_old_notifications_icon", false) ? R.drawable.message_notification_icon : R.drawable.icon_mini;
    }
    public static String getChannelId(String channel, boolean noise) {
        // For example, channel "wall" with suffix 0 and noise false gives "wall_channel_id", and
        // with suffix 2 and noise true it gives "noise_wall_channel_id2".
        String res = channel + "_channel_id";
        int n = getChannelSuffix();
        if (n != 0) res += n;
        return noise ? "noise_" + res : res;
    }

    @TargetApi(Build.VERSION_CODES.O)
    static void createNotificationChannelHigh(Context context, String channel, int text_res, Uri sound) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The groups must exist before setGroup can place the channel in one.
        createNotificationChannelGroups(context, nm);

        String name = context.getString(text_res);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // This channel always gets the noise id, whether or not a sound is given.
        NotificationChannel ch = new NotificationChannel(getChannelId(channel, true), name, importance);
        if (sound != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            ch.setSound(sound, audioAttributes);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        }
        ch.setVibrationPattern(getVibratePattern(context, sp));
        ch.enableVibration(false);
        ch.enableLights(true);
        ch.setLightColor(Settings.getLedColor(context));
        ch.setGroup("noise_channels_group_id");
        // Re-creating an existing id only updates its name and a few fields, so sound, lights and
        // vibration apply only when an id is first created. resetChannels gives new ids so that
        // changed settings can take effect.
        nm.createNotificationChannel(ch);
    }

    @TargetApi(Build.VERSION_CODES.O)
    static void createNotificationChannel(Context context, String channel, int text_res, boolean noise, Uri sound) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannelGroups(context, nm);
        NotificationChannel ch;
        String name = context.getString(text_res);
        // The sounding variant goes in the noise group at default importance. The silent variant
        // goes in the silent group at low importance with the sleep-mode label added to its name,
        // so both can exist side by side under different ids.
        if (noise) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            ch = new NotificationChannel(getChannelId(channel, true), name, importance);
            if (sound != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                ch.setSound(sound, audioAttributes);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            ch.setGroup("noise_channels_group_id");
        } else {
            // For example, the name "Replies" becomes "Replies " followed by the sleep-mode label.
            name += " " + context.getString(R.string.label_sleep_mode);
            int importance = NotificationManager.IMPORTANCE_LOW;
            ch = new NotificationChannel(getChannelId(channel, false), name, importance);
            ch.setGroup("silent_channels_group_id");
        }
        ch.setVibrationPattern(getVibratePattern(context, sp));
        ch.enableVibration(false);
        ch.enableLights(true);
        ch.setLightColor(Settings.getLedColor(context));
        nm.createNotificationChannel(ch);
    }

    @TargetApi(Build.VERSION_CODES.O)
    static void createNotificationChannelWithoutNoise(Context context, String channel, int text_res) {
        // Unlike the other creators, this one neither creates the groups nor assigns one, and it
        // sets no sound, vibration or lights.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = context.getString(text_res);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel ch = new NotificationChannel(getChannelId(channel, false), name, importance);
        nm.createNotificationChannel(ch);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannelGroups(Context context, NotificationManager nm) {
        // Nothing is created if any group already exists, so the two groups are added only once.
        if (nm.getNotificationChannelGroups().size() > 0) return;
        List<NotificationChannelGroup> groups = new ArrayList<>();
        groups.add(new NotificationChannelGroup("noise_channels_group_id", context.getText(R.string.notifications_with_sound)));
        groups.add(new NotificationChannelGroup("silent_channels_group_id", context.getText(R.string.notifications_without_sound)));
        nm.createNotificationChannelGroups(groups);
    }

    public static void resetChannels() {
        // Every channel of the app is removed, whatever its suffix or group.
        deleteNotificationChannels();

        // The suffix is raised before createChannels so the re-created channels get fresh ids,
        // because a deleted channel re-created under its old id gets its old settings back.
        // apply() updates the in-memory preferences at once, so getChannelSuffix already sees the
        // new value.
        setChannelSuffix(getChannelSuffix() + 1);
        createChannels();
    }

    public static int getChannelSuffix() {
        // Zero until the first reset, and zero adds no digits to channel ids.
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("ch_sfx", 0);
    }

    private static void setChannelSuffix(int n) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sp.edit().putInt("ch_sfx", n).apply();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void deleteNotificationChannels() {
        NotificationManager nm = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = nm.getNotificationChannels();
        for (NotificationChannel ch : channels)
            nm.deleteNotificationChannel(ch.getId());
    }

    static void createChannels() {
        Context context = KApplication.current;
        // Points at a raw resource bundled in the app package.
        Uri mes_sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
        // Messages get the high-importance sounding channel, while replies get a sounding channel
        // at default importance.
        createNotificationChannelHigh(context, MessagesNotification.CHANNEL, R.string.label_menu_messages, mes_sound);

        Uri replies_sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_replies_sound");
        createNotificationChannel(context, RepliesNotification.CHANNEL, R.string.replies, true, replies_sound);
    }
}
