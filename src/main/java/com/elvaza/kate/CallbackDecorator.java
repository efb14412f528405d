package com.elvaza.kate;

import android.app.Activity;

import com.elvaza.kate.session.Callback;

/** A Callback whose success receives the result already cast to T. */
public class CallbackDecorator<T> extends Callback<T> {
    public CallbackDecorator(Activity activity) {
        super(activity);
    }
}
