/*
 * Posts an ongoing notification saying the app is running; tapping it opens the intent from
 * Helper.createMainIntent. Both methods use KApplication.current, so callers pass no context. The
 * channel id is always built with sound off, to match the no-noise channel created on API 26+.
 * cancel removes it by the same id.
 */
package com.elvaza.kate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;

import su.ynd.kate81.R;

public abstract class RunningNotification {
    static String CHANNEL = "running";
    /**
     * Shared by display and cancel.
     */
    static int id = 14;

    public static void display() {
        Context context = KApplication.current;
        Intent intent = Helper.createMainIntent(context);

        CharSequence contentTitle = context.getString(R.string.app_name);
        CharSequence contentText = context.getText(R.string.running_text);

        // Channel id built with sound false, consistent with createNotificationChannelWithoutNoise
        // below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getChannelId(CHANNEL, false));

        // No ticker, so posting it never scrolls text in the status bar.
        builder.setTicker(null);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        builder.setSmallIcon(Utils.getIconId(context));

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
        // intent's extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        MessagesNotification.setColor(builder);

        Notification notification = builder.build();

        // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user; only cancel
        // removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        if (Build.VERSION.SDK_INT >= 26) {
            Utils.createNotificationChannelWithoutNoise(context, CHANNEL, R.string.running_text);
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    public static void cancel() {
        NotificationManager notificationManager = (NotificationManager) KApplication.current
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }
}
