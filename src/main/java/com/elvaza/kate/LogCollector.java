package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.elvaza.utils.Utils;

import java.io.IOException;

import su.ynd.kate81.R;

/**
 * Joins the user's question, the app and device versions and the last 500 lines of the app's log,
 * and hands them to the user's choice of app to send.
 */
public class LogCollector extends AsyncTask<String, Void, String> {
    private final Activity activity;

    public LogCollector(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... text) {
        StringBuilder sb = new StringBuilder(text[0]).append("\n\n")
                .append(activity.getPackageName()).append(' ').append(Helper.getVersion(activity))
                .append(", ").append(Build.MODEL).append(", Android ").append(Build.VERSION.RELEASE).append("\n\n");
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-t", "500"});
            sb.append(Utils.convertStreamToString(process.getInputStream()));
        } catch (IOException e) {
            sb.append(e);
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(String log) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, log);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_logs)));
    }
}
