/*
 * Holds one shared Volley queue and offers two ways to enqueue a request: one parses the response
 * as a JSON object and one yields the raw string. Both can swap in caller-supplied headers, turn
 * on caching, set a retry policy and add the request at once. Results therefore arrive only
 * through the listeners passed in.
 */
package com.torvenia.o2player.woker.cloud.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.torvenia.o2player.manager.RequestQueueManager;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CloudClient {

    private RequestQueue requestQueue;
    /**
     * Created eagerly when the class loads, so the queue is fetched from RequestQueueManager only
     * once.
     */
    private static CloudClient instance = new CloudClient();

    private CloudClient() {
        requestQueue = RequestQueueManager.getRequestQueue();
        Logger.debug("O2CloudWorker", "Volley sequence number: "  + requestQueue.getSequenceNumber());
    }

    public static CloudClient getInstance() {
        return instance;
    }

    /**
     * With null headers the request keeps Volley's default headers; otherwise every getHeaders
     * call returns the caller's map by reference.
     */
    public void sendJsonRequest(String url, final int method, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener,
                                final HashMap<String, String> headers) {
        Logger.debug("O2CloudWorker", "O2 Access: " + url);
        JsonObjectRequest request;
        if (headers == null) {
            request = new JsonObjectRequest(method, url, responseListener, errorListener);
        } else {
            request = new JsonObjectRequest(method, url, responseListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            };
        }
        // Lets Volley store the response and serve it from cache when its cache headers permit.
        request.setShouldCache(true); // enable cache
        // 8000 ms timeout and two retries; with the default backoff multiplier the attempts time
        // out at 8000, 16000 and 32000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Assertions.assertTrue(requestQueue != null);
        requestQueue.add(request); // add to request queue to send request
    }

    public void sendStringRequest(String url, final int method, Response.Listener<String> responseListener,
                                Response.ErrorListener errorListener, final HashMap<String, String> headers) {
        Logger.debug("O2CloudWorker", "O2 Access: " + url);
        StringRequest request;
        if (headers == null) {
            request = new StringRequest(method, url, responseListener , errorListener);
        } else {
            request = new StringRequest(method, url, responseListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            };
        }
        request.setShouldCache(true); // enable cache
        // Shorter than the JSON variant: the attempts time out at 5000, 10000 and 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Assertions.assertTrue(requestQueue != null);
        requestQueue.add(request); // add to request queue to send request
    }
}
