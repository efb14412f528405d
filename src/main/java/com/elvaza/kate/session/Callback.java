package com.elvaza.kate.session;

import android.app.Activity;
import android.widget.Toast;

import com.elvaza.kate.api.KException;

import java.lang.ref.WeakReference;

/**
 * The outcome of a Session request. ready(result) goes on to success and then Result; error(ex)
 * goes on to fail(code, message) and then Error, which shows errorString on the activity.
 * Subclasses override the step that suits them. T is the result type of success.
 */
public class Callback<T> {
    private WeakReference<Activity> activity;
    protected String errorString;

    public Callback() {
    }

    public Callback(Activity activity) {
        setActivity(activity);
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void ready(Object result) {
        success((T) result);
    }

    public void success(T result) {
        Result(result);
    }

    public void Result(Object result) {
    }

    public void error(Throwable ex) {
        errorString = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        fail(ex instanceof KException ? ((KException) ex).error_code : 0, errorString);
    }

    public void fail(int code, String message) {
        Error();
    }

    public void Error() {
        final Activity a = activity != null ? activity.get() : null;
        if (a == null || a.isFinishing())
            return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(a, errorString, Toast.LENGTH_LONG).show();
            }
        });
    }
}
