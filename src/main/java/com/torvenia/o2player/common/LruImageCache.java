package com.torvenia.o2player.common;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images for Volley's ImageLoader. It holds up to an eighth of the
 * heap, counted in bitmap bytes, and drops the least recently used images first.
 */
public class LruImageCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> cache;

    public LruImageCache() {
        // maxMemory is a long, and the cap keeps the cast in int range. For example, a 256 MB heap
        // gives a cache of 32 MB.
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in bytes to match maxSize; a 100×100 ARGB_8888 bitmap counts as 40,000.
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
