/*
 * checkOnThread downloads the version JSON on a new thread and compares version_code with the
 * installed versionCode. A newer version either opens the update screen or posts a notification.
 * Messages to the user go through toast, which hops to the main thread. checkDaily throttles that
 * call with the update_checked timestamp kept in the default preferences.
 */
package com.elvaza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.notifications.UpdateNotification;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import su.ynd.kate81.R;

/**
 * Asks the update server for the latest version of this package. Its answer is a JSON object
 * {"version_code": int, "version_name": "...", "message": "...", "market_url": "..." (optional)}.
 */
public abstract class UpdateChecker {
    static final String URL = "https://update.example/version?package=";

    /**
     * A newer version opens the update screen (open_screen) or posts the update notification.
     * notify_no_update also tells the user when there is none or the check failed.
     */
    public static void checkOnThread(final Activity activity, final boolean notify_no_update, final boolean open_screen) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Context context = KApplication.current;
                    // Opened through ProxyManager; the query ends with this package's name.
                    HttpURLConnection conn = ProxyManager.getConnection(new URL(URL + context.getPackageName()));
                    InputStream in = null;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try {
                        in = conn.getInputStream();
                        Helper.CopyStream(in, bytes);
                    } finally {
                        // in stays null when getInputStream itself threw, for example on an error
                        // status; the connection is dropped in every case.
                        if (in != null)
                            in.close();
                        conn.disconnect();
                    }
                    JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                    int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // A missing or non-integer version_code throws here and ends in the catch, as
                    // does an answer that is not a JSON object.
                    if (o.getInt("version_code") > current) {
                        // optString with a null fallback leaves market_url null when the server
                        // leaves it out, while name and message fall back to an empty string.
                        String name = o.optString("version_name"), message = o.optString("message"), market_url = o.optString("market_url", null);
                        if (open_screen)
                            activity.startActivity(UpdateNotification.makeUpdateActivityIntent(name, message, activity, market_url));
                        else
                            UpdateNotification.display(name, message, context, market_url);
                    } else if (notify_no_update) {
                        toast(activity, R.string.no_updates);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (notify_no_update)
                        toast(activity, R.string.error);
                }
            }
        }.start();
    }

    /**
     * The check at the app's start, at most once a day: a newer version posts the update
     * notification.
     */
    public static void checkDaily(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        long now = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. With no stored stamp the default 0 lets the first
        // check run at once.
        if (now - sp.getLong("update_checked", 0) < 24 * 60 * 60 * 1000L)
            return;
        // The stamp is written before the request, so a failed check also waits a full day before
        // the next one.
        sp.edit().putLong("update_checked", now).apply();
        // Passes false for both flags, so there are no toasts and no screen: a newer version only
        // posts the notification.
        checkOnThread(activity, false, false);
    }

    private static void toast(final Activity activity, final int text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
