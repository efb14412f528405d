package com.elvaza.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key, least recently used dropped first once their bytes pass an eighth of the heap.
 */
public class MemoryCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public boolean isCached(String key) {
        return cache.get(key) != null;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null)
            cache.put(key, bitmap);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void clear() {
        cache.evictAll();
    }
}
