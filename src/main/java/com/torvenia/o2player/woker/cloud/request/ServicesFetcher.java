/*
 * Fetches the list of available music services from one of two cloud bases, chosen by method and
 * overridable through system properties. Each method builds the same query from the app version
 * code and the current locale. It sends a GET through CloudClient with no extra headers and
 * decodes the string body with Gson. Success goes to callback.handleInput and any failure goes to
 * callback.handleResult.
 */
package com.torvenia.o2player.woker.cloud.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.common.AppUtils;
import com.torvenia.o2player.providers.ServicesListBean;
import com.valdanor.common.file.DeviceUtil;

import java.util.Locale;

public class ServicesFetcher {

    private static final String TAG = ServicesFetcher.class.getSimpleName();

    public static void fetchMediaServices(final Context context, final Callback<ServicesListBean, Exception> callback) {
        String url = buildServicesUrl(context, System.getProperty("o2player.cloud.base", "http://primary.cloud.example") + "/getAvailableServices?");
        requestServices(callback, url);
    }

    public static void fetchUsServices(final Context context, final Callback<ServicesListBean, Exception> callback) {
        String url = buildServicesUrl(context, System.getProperty("o2player.cloud.us.base", "http://secondary.cloud.example") + "/getAvailableServices?");
        requestServices(callback, url);
    }

    /**
     * Gson parse errors thrown in onResponse are caught here and passed to
     * callback.handleResult.
     */
    private static void requestServices(final Callback<ServicesListBean, Exception> callback, String url) {
        CloudClient.getInstance().sendStringRequest(url, Request.Method.GET,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Gson returns null for an empty body, and that null then reaches
                        // handleInput.
                        Gson g = new Gson();
                        ServicesListBean services;
                        try {
                            services = g.fromJson(s, ServicesListBean.class);
                        } catch (JsonParseException e) {
                            callback.handleResult(e);
                            return;
                        }
                        callback.handleInput(services);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The VolleyError is rewrapped as a plain Exception that carries only its
                        // message, which may be null.
                        callback.handleResult(new Exception(volleyError.getMessage()));
                    }
                }, null);
    }

    /**
     * The base already ends in '?', so the parameters are appended directly and unencoded.
     * Example: version code 42 with locale en_US gives buildID=42&local=US&lang=en, and a locale
     * without a country gives an empty local=.
     */
    private static String buildServicesUrl(Context context, String url) {
        int buildID = DeviceUtil.getVersionCode(context);
        Locale locale = AppUtils.getLocale();
        String combineUrl = url +
                "buildID=" + buildID
                + "&local=" + locale.getCountry()
                + "&lang=" + locale.getLanguage();
        return combineUrl;
    }

}
