// Stand-in for the Flurry analytics SDK (no served version has onStartSession(Context, String)): events go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static String apiKey;
    private static int sessions;
    private static boolean reportLocation = true;
    private static boolean captureUncaughtExceptions = true;

    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        sessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> params) {
        // Events are only written to the Android log here, whereas Flurry itself records them and
        // sends them to its servers.
        Log.i(TAG, params == null ? event : event + " " + params);
    }

    public static void setReportLocation(boolean report) {
        reportLocation = report;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }
}
