package com.elvaza.kate;

/**
 * The number of the app's screens now started, to tell whether the app is in the foreground.
 */
public abstract class ActivityCounter {
    private static int visible_count;

    public static synchronized void increment() {
        visible_count++;
    }

    public static synchronized void decrement() {
        visible_count--;
    }

    public static synchronized int getVisibleCount() {
        return visible_count;
    }
}
