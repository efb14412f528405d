/*
 * Lets subclasses tell every registered listener that their content changed, calling the listeners
 * in the order they were added.
 */
package com.elvaza.kate.data;

import java.util.ArrayList;

/**
 * Tells its listeners when its content changed.
 */
public class NotifyObject {

    public interface EventsListener {
        void onChange();
    }

    private final ArrayList<EventsListener> listeners = new ArrayList<>();

    public void addEventsListener(EventsListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs on the caller's thread, and a listener added twice is called twice.
     */
    protected void notifyChange() {
        for (EventsListener listener : listeners)
            listener.onChange();
    }
}
