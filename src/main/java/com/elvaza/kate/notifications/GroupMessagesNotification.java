/*
 * Posts one silent notification per group with unread messages; tapping it opens DialogsActivity
 * for that group. The title is fixed and the text is the group name stored in the local database.
 * Each group gets its own notification id, and each posted id is recorded in displayed_ids so
 * cancel can remove them all at once.
 */
package com.elvaza.kate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.DialogsActivity;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.theme.ColorTheme;

import java.util.ArrayList;

import su.ynd.kate81.R;

public abstract class GroupMessagesNotification {

    static String CHANNEL = "group_messages";
    private static int id = 19;

    /**
     * Ids posted since the last cancel. A group posted twice appears twice; cancel clears the
     * list.
     */
    static ArrayList<Integer> displayed_ids = new ArrayList<>();

    public static void display(Context context, int unread_dialogs_count, long group_id) {


        final CharSequence title = context.getString(R.string.messages_in_group);
        final CharSequence text = getNotificationMessage(group_id);


        final Intent intent = new Intent(context, DialogsActivity.class);
        intent . setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("group_id", group_id);

        // The builder always takes the no-sound channel id, matching the noiseless channel created
        // below; no vibration, sound or LED is set.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getChannelId(CHANNEL, false));
        builder.setTicker(null);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());

        int icon_id = Utils.getMessagesIconId(context);
        builder.setSmallIcon(icon_id);

        // Using the group id as the request code keeps a separate PendingIntent per group, so
        // FLAG_UPDATE_CURRENT does not overwrite another group's extra.
        builder.setContentIntent(PendingIntent.getActivity(context, (int)group_id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        setColor(builder);

        builder.setNumber(unread_dialogs_count);
        builder.setCategory(Notification.CATEGORY_MESSAGE);

        final Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Utils.createNotificationChannelWithoutNoise(context, CHANNEL, R.string.messages_in_group);

        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //uses to show notifications for separate groups simultaneously
        final int notifyId = id * 1000000 + (int) Math.abs(group_id % 1000000);

        // Example: group_id 123456789 leaves 456789 and gives id 19456789, while -42 gives
        // 19000042. Groups whose ids agree in the absolute value of their last six digits reuse
        // one slot and replace each other.
        nm.notify(notifyId, notification);
        displayed_ids.add(notifyId);
    }

    private static String getNotificationMessage(long group_id) {
        // Returns an empty string when the group is not stored locally.
        Group group = KApplication.db.fetchGroup(group_id);
        if(group != null) {
            return group.name;
        } else {
            return "";
        }
    }

    static void setColor(NotificationCompat.Builder builder) {
        int color = ColorTheme.getColorTheme().getHeaderBgColor();
        builder.setColor(color);
    }

    public static void cancel(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every recorded id, including repeats, then empties the list.
        for(int dismiss_id : displayed_ids) {
            nm.cancel(dismiss_id);
        }
        displayed_ids.clear();
    }


}
