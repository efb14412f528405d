// Stand-in for the ad SDK's StatSender: requests each stat's tracking url on a background thread.
package com.my.target;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class StatSender {

    public static void trackStats(List<dh> stats, Context context) {
        for (dh stat : stats) {
            trackStat(stat, context);
        }
    }

    public static void trackStat(final dh stat, Context context) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(stat.getUrl()).openConnection();
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                Log2.log("Stat not sent: " + e.getMessage());
            }
        }).start();
    }
}
