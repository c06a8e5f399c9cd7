/*
 * Wraps one POST call to a JSON endpoint as a Volley request and forwards its outcome to a
 * ResultCallBack. The constructor fixes the URL and raw body. setListener must be called before
 * the request completes. createRequest only builds the request, so the caller must add it to a
 * queue. The inner request reads the outer body when Volley asks for it, and this object acts as
 * both success and error listener.
 */
package com.torvenia.o2player.woker.channel;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChannelOperation implements Response.ErrorListener, Response.Listener<JSONObject> {

    private String url;

    /**
     * Receives every response and error; both handlers assert it is set, so it must be assigned
     * before the request finishes.
     */
    private ResultCallBack<JSONObject> listener;

    /**
     * Raw request body, sent as given; when null, the request falls back to JsonObjectRequest's
     * default body.
     */
    private String body;

    public ChannelOperation(String url, HashMap<String, String> param, String body) {
        super();
        this.url = url;
        this.body = body;
    }

    public void setListener(ResultCallBack<JSONObject> listener) {
        this.listener = listener;
    }

    /**
     * A non-static inner class, so getBody can read the enclosing operation's url and body.
     */
    class O2JSONObjectRequest extends JsonObjectRequest{

        public O2JSONObjectRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        /**
         * Replaces the whole header set with a single deviceId header carrying the device UUID.
         */
        @Override
        public Map<String, String> getHeaders() {
            HashMap<String, String> params = new HashMap<>();
            params.put("deviceId", DeviceInfo.getUuid());
            return params;
        }


        @Override
        public byte[] getBody() {
            // URL-decoding is only for the log line; a malformed escape throws
            // IllegalArgumentException, which is caught so the request is still sent.
            try {
                if (body != null) {
                    Logger.debug("O2ChannelOperation", "REQ:" + url+"\n" + URLDecoder.decode(body, "UTF-8"));
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            return body==null?super.getBody():body.getBytes();
        }

    }

    public JsonObjectRequest createRequest() {
        O2JSONObjectRequest request = new O2JSONObjectRequest(Request.Method.POST, url, this, this);
        request.setShouldCache(false); // disable cache
        // 5000 ms timeout and one retry; with the default backoff multiplier the retry waits 10000
        // ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    /**
     * Same setup as createRequest(), but the request reports HIGH priority to the queue when
     * highPriority is true, and the default priority otherwise.
     */
    public JsonObjectRequest createRequest(final boolean highPriority) {
        O2JSONObjectRequest request = new O2JSONObjectRequest(Request.Method.POST, url, this, this) {
            @Override
            public com.android.volley.Request.Priority getPriority() {
                if(highPriority) {
                    Logger.debug("O2ChannelOperation", "已设置请求优先级为 high");
                    return com.android.volley.Request.Priority.HIGH;
                }
                return super.getPriority();
            }

        };
        request.setShouldCache(false); // disable cache
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Assertions.assertNotNull(listener);
        Logger.error("O2ChannelOperation", "VolleyError:" + error.getMessage());
        if (error.networkResponse != null && error.networkResponse.data != null) {
            byte[] data = error.networkResponse.data;
            Logger.error("O2ChannelOperation", "VolleyError:" + new String(data));
        }
        // Exceptions thrown by the callback are logged and swallowed, so they do not escape into
        // Volley's delivery.
        try {
            listener.onException(error);
        } catch (Exception e) {
            Logger.error("O2ChannelOperation", e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(JSONObject result) {
        Assertions.assertNotNull(listener);
        Logger.debug("O2ChannelOperation", "onResponse: " + result.toString());
        // Callback exceptions are printed and then passed to Assertions.fail.
        try {
            listener.onResponse(result);
        } catch (Exception e) {
            e.printStackTrace();
            Assertions.fail("" + e.getLocalizedMessage());
        }
    }
}
