package com.torrofen;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Keeps crash and error reports as files and sends them; reports that could not be sent go out at
 * the next register.
 */
public abstract class ErrorAgent {
    public static void register(Context context, long project_id) {
        StaticVariables.FILES_PATH = new File(context.getFilesDir(), "error_reports");
        StaticVariables.APP_PACKAGE = context.getPackageName();
        try {
            StaticVariables.APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StaticVariables.PROJECT_ID = project_id;
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        Sender.sendInThread();
    }

    public static void reportError(Throwable ex, String info) {
        CustomExceptionHandler.addError(ex, false, info);
    }
}
