/*
 * Shows and removes an ongoing notification for a video download; tapping it opens
 * VideoCacheActivity. The title is the download label, and the text is the video's title looked up
 * in the database by owner and video id. It always uses the silent "video_cache" channel id and
 * creates that channel on Android O and later. display and cancel share notification id 16.
 */
package com.elvaza.kate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.video_cache.VideoCacheActivity;

import su.ynd.kate81.R;

public abstract class VideoCacheNotification {
    static String CHANNEL = "video_cache";

    public static void display(Context context, long owner_id, long vid) {
        Intent intent = new Intent(context, VideoCacheActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CharSequence ticker = context.getText(R.string.label_video_download);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Video v = KApplication.db.fetchVideo(owner_id,vid);
        // If the database has no row for the video, the text is left empty instead of failing.
        String name = v != null ? v.title : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getChannelId(CHANNEL, false));
        builder.setContentTitle(ticker);
        builder.setContentText(name);
        builder.setSmallIcon(Utils.getIconId(context));
        builder.setContentIntent(contentIntent);
        MessagesNotification.setColor(builder);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        Notification notification = builder.build();
        // The ongoing flag stops the user from swiping the notification away, so it stays until
        // cancel removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Utils.createNotificationChannelWithoutNoise(KApplication.current, CHANNEL, R.string.title_video_cache);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(16, notification);
    }

    public static void cancel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This must use the same id, 16, that display posts under.
        notificationManager.cancel(16);
    }
}
