package com.elvaza.kate.session;

import android.app.Activity;

import com.elvaza.kate.api.KException;

import java.lang.ref.WeakReference;

/**
 * One request run by Session.execute: run() stores the result in res. captcha_sid and captcha_key
 * are set by Session before a captcha repeat and sent by the Api.
 */
public abstract class Command {
    private final Callback callback;
    final WeakReference activity;
    public Object res;
    public int recursion_count;
    public boolean show_captcha = true;
    public String captcha_sid, captcha_key;

    public Command(Callback callback, Activity activity) {
        this.callback = callback;
        this.activity = new WeakReference(activity);
    }

    protected abstract void run() throws KException;

    public void reportSuccess(Object res) {
        if (callback != null)
            callback.ready(res);
    }

    public void reportError(Throwable ex) {
        if (callback != null)
            callback.error(ex);
    }
}
