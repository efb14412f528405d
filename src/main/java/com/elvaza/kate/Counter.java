package com.elvaza.kate;

import android.preference.PreferenceManager;

/**
 * A count kept in preferences under its key. The listener hears every change, from any thread.
 */
public class Counter {
    public interface CounterListener {
        void changed(int new_value);
    }

    public CounterListener listener;
    private final String key;
    private int value;

    public Counter(String key) {
        this.key = key;
        value = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt(key, 0);
    }

    public int getValue() {
        return value;
    }

    public synchronized void setValue(int new_value) {
        value = new_value;
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt(key, value).apply();
        CounterListener l = listener;
        if (l != null)
            l.changed(value);
    }

    /**
     * Never goes below 0.
     */
    public synchronized void decrease(int count) {
        setValue(Math.max(0, value - count));
    }
}
