/*
 * Provides one process-wide Volley ImageLoader that fetches through the shared RequestQueueManager
 * queue and keeps decoded images in an LruImageCache.
 */
package com.torvenia.o2player.manager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.torvenia.o2player.common.LruImageCache;

public class ImageLoaderManager {

    private static final ImageLoaderManager instance = new ImageLoaderManager();

    private ImageLoader imageLoader;

    /**
     * Runs when the class is first used, so that first use also creates the shared request queue
     * if none exists yet.
     */
    private ImageLoaderManager() {
        RequestQueue requestQueue = RequestQueueManager.getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new LruImageCache());
    }

    public static ImageLoaderManager getInstance() {
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
