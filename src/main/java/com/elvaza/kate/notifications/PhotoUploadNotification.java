/*
 * Shows the progress of a photo upload as an ongoing notification under fixed id 15. One instance
 * is created per upload with a title and an error text. display is then called repeatedly with
 * progress values and redraws at most once per second, and displayError swaps the progress bar for
 * the stored error text. The static cancel removes the notification no matter which instance
 * posted it.
 */
package com.elvaza.kate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elvaza.kate.KApplication;
import com.elvaza.utils.LeakDetector;

import su.ynd.kate81.R;

public class PhotoUploadNotification {
    private NotificationManager notifyManager;
    private NotificationCompat.Builder builder;
    /**
     * Minimum gap in milliseconds between two progress redraws; it is shared by all instances.
     */
    private static long max_display_period=1000;
    /**
     * Starts at 0, so the first display call always draws.
     */
    private long last_display=0;
    public String error_text;

    public PhotoUploadNotification(String title, String error){
        LeakDetector.getInstance().monitorObject(this);
        error_text=error;
        notifyManager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built straight on the non-sounding channel id, since progress updates must not make
        // noise.
        builder=new NotificationCompat.Builder(KApplication.current, Utils.getChannelId(CHANNEL, false));
        builder.setContentTitle(title)
                .setSmallIcon(android.R.drawable.ic_menu_upload);
        MessagesNotification.setColor(builder);
        builder.setCategory(Notification.CATEGORY_PROGRESS);

    }

    public void display(int max, int progress, boolean indeterminate){

        long chetime=System.currentTimeMillis();
        // Calls within one second of the last redraw are dropped, including the one carrying the
        // final progress. For example, a redraw at t=5000 drops calls up to t=5999 and draws again
        // at t=6000.
        if (chetime-last_display<max_display_period)
            return;
        last_display=chetime;

        builder.setProgress(max, progress, indeterminate);
        String text = getPercentText(max, progress, indeterminate);
        builder.setContentText(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The silent channel is created or updated before each notify on O and later.
            Utils.createNotificationChannelWithoutNoise(KApplication.current, CHANNEL, R.string.title_uploading_image);
        }
        notifyManager.notify(15, builder.build());
    }

    private String getPercentText(int max, int progress, boolean indeterminate) {
        String text = "";
        if (max!=0 && !indeterminate) {
            // Dividing by max/100.0 yields the percentage. For example, max=200 and progress=50
            // give 50/2.0=25, so "25%". Zero max or indeterminate mode gives an empty text.
            int percent = (int) (progress / (max / 100.0));
            text = percent + "%";
        }
        return text;
    }

    public static void cancel() {
        NotificationManager notifyManager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.cancel(15);
    }

public void displayError(){
        // Clears the progress bar and ignores the throttle, so the error is always drawn.
        builder.setContentText(error_text).setProgress(0,0, false);
        notifyManager.notify(15, builder.build());
    }

    static String CHANNEL = "photos_upload";
}
