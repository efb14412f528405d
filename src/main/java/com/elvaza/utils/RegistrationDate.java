/*
 * Looks up when an account was registered and shows it. getAndShow turns on the progress bar and
 * runs get on a new thread, then hands the resulting text to the main thread for the dialog. get
 * downloads the profile document for the id and pulls the date out with CREATED. Any failure,
 * whether from the network or a missing element, goes to Helper.showError instead of the dialog.
 */
package com.elvaza.utils;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.BaseActivity;
import com.elvaza.kate.Helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.ynd.kate81.R;

/**
 * The date an account was created, read from the site's public profile document (its "created"
 * element's dc:date) and shown in a dialog.
 */
public class RegistrationDate {
    /**
     * Captures the day and the hours and minutes of the timestamp, so created
     * dc:date="2010-05-17T14:32:10" yields groups "2010-05-17" and "14:32"; seconds and the zone
     * are dropped.
     */
    private static final Pattern CREATED = Pattern.compile("created dc:date=\"(\\d{4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2})");

    public static void getAndShow(final BaseActivity activity, final String uid) {
        activity.showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    final String date = get(uid);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have closed while the request ran, so the dialog is
                            // built only for one that is still open.
                            if (!activity.isFinishing())
                                new AlertDialog.Builder(activity).setTitle(R.string.registration_date).setMessage(date)
                                        .setPositiveButton(R.string.ok, null).show();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.showError(activity, e.getMessage());
                }
                // Runs after both the success path and the error path, so the bar is turned off
                // either way.
                activity.showProgressBar(false);
            }
        }.start();
    }

    static String get(String uid) throws Exception {
        HttpURLConnection conn = ProxyManager.getConnection(new URL(Helper.VK_BASE_URL + "foaf.php?id=" + uid));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        // The whole answer is decoded as UTF-8 first, and only the first match in it counts.
        Matcher m = CREATED.matcher(bytes.toString("UTF-8"));
        if (!m.find())
            throw new Exception("no registration date");
        return m.group(1) + " " + m.group(2);
    }
}
