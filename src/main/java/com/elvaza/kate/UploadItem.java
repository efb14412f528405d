package com.elvaza.kate;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the photo uploads that have started and not yet ended.
 */
public class UploadItem {
    private static final AtomicInteger count = new AtomicInteger();

    public static void started() {
        count.incrementAndGet();
    }

    public static void finished() {
        count.decrementAndGet();
    }

    public static boolean isEmpty() {
        return count.get() <= 0;
    }
}
