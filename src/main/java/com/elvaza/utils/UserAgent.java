/*
 * Builds the User-Agent string once in init from the package name, app version, Android release,
 * SDK level, model and language; set stamps it on a connection.
 */
package com.elvaza.utils;

import android.os.Build;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;

import java.net.HttpURLConnection;
import java.util.Locale;

public abstract class UserAgent {
    public static String user_agent;

    /**
     * For example "su.ynd.kate81/81 (Android 14; SDK 34; Pixel 7; ru)".
     */
    public static void init() {
        user_agent = KApplication.current.getPackageName() + "/" + Helper.getVersion(KApplication.current)
                + " (Android " + Build.VERSION.RELEASE + "; SDK " + Build.VERSION.SDK_INT + "; " + Build.MODEL
                + "; " + Locale.getDefault().getLanguage() + ")";
    }

    /**
     * Sends whatever init stored, so init has to run before the first connection.
     */
    public static void set(HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", user_agent);
    }
}
