package com.elvaza.kate;

import android.app.Activity;

import com.elvaza.kate.session.Callback;

/** A Callback whose failure arrives as failed(message); by default it is shown like any error. */
public class CallbackBase extends Callback {
    public CallbackBase(Activity activity) {
        super(activity);
    }

    @Override
    public void fail(int code, String message) {
        failed(message);
    }

    public void failed(String error_description) {
        super.fail(0, error_description);
    }
}
