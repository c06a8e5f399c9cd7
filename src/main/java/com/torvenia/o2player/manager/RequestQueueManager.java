/*
 * Owns the app's single Volley RequestQueue. getRequestQueue builds one from the application
 * instance on first use. init replaces the current queue with one built from the given context.
 * stop ends the queue and clears the field, so the next getRequestQueue builds a fresh one.
 */
package com.torvenia.o2player.manager;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torvenia.o2player.O2PlayerApplication;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

public class RequestQueueManager {

    private static RequestQueue requestQueue;

    /**
     * synchronized so that concurrent first calls create only one queue.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            Assertions.assertNotNull(O2PlayerApplication.getInstance());
            requestQueue = Volley.newRequestQueue(O2PlayerApplication.getInstance());
        }
        Assertions.assertNotNull(requestQueue);
        return requestQueue;
    }

    public static void init(Context application) {
        requestQueue = Volley.newRequestQueue(application);
        Logger.error("mQueueProplem","init mQueue "+requestQueue.toString());
        requestQueue.start();
    }

    public static void stop() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }
}
