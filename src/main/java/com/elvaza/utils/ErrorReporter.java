package com.elvaza.utils;

/**
 * Lets the app choose where errors from these helpers are reported.
 */
public abstract class ErrorReporter {
    public interface Callback {
        void reportError(Throwable throwable, String tag, boolean fatal);
    }

    static Callback callback;

    public static void setCallback(Callback c) {
        callback = c;
    }
}
