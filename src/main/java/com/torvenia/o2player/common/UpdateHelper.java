/*
 * Checks whether a newer build of the app exists. fetchLatestVersion sends a GET through the
 * shared Volley request queue to a latest-release endpoint. It passes the parsed JSON to the
 * callback's handleInput, or an error text to handleResult. checkForUpdate drives that fetch on
 * devices where Device.isMp01 holds: it saves the reported versionShort through SettingsManager,
 * then shows either the update dialog or an up-to-date toast; any other device is sent to the
 * store page. isUpdateAvailable repeats only the comparison against the saved name.
 */
package com.torvenia.o2player.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvenia.o2player.R;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.manager.RequestQueueManager;
import com.torvenia.o2player.manager.SettingsManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.PlaylistDialogs;
import com.valdanor.common.file.DeviceUtil;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测更新的工具类
 */
public class UpdateHelper {

    /**
     * The app id goes into the request path and the token into the api_token query parameter.
     */
    private static final String FIR_APP_ID = "YOUR_FIR_APP_ID";
    private static final String FIR_API_TOKEN = "YOUR_FIR_API_TOKEN";

    /**
     * 获取最新的App信息
     */
    public static void fetchLatestVersion(final Callback<JSONObject, String> callback) {

        // The base can be replaced through the system property o2player.update.base; the URL has
        // the form base + /apps/latest/ + app id + ?api_token= + token.
        String url = System.getProperty("o2player.update.base", "http://api.fir.im") + "/apps/latest/" + FIR_APP_ID
                + "?api_token=" + FIR_API_TOKEN;
        RequestQueueManager.getRequestQueue().add(new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A body without a name key counts as a failed fetch, and a JSON parse error
                    // reports the exception message instead.
                    if (json.has("name")) {
                        if (json.has("versionShort")) {
                            callback.handleInput(json);
                        }
                    } else {
                        callback.handleResult("没有正确获取到数据");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.handleResult(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.handleResult(error.toString());
            }
        }) {
            // The overridden getHeaders() always returns an empty map.
            @Override
            public Map<String, String> getHeaders() {
                return new HashMap<String, String>();
            }
        });

    }

    /**
     * 是否有新版本
     */
    public static boolean isUpdateAvailable(Activity activity) {
        // Compares the name last saved by checkForUpdate with the installed version; no request is
        // made here.
        return isNewerVersion(SettingsManager.getLastVersionName(), activity);
    }

    /**
     * 给定版本号是否比当前版本更新
     *
     * @param newVersionName 新版本号
     */
    public static boolean isNewerVersion(String newVersionName, Context context) {
        // A null or empty candidate is never newer; otherwise it must compare strictly greater
        // than the installed version name, so an equal name gives false.
        if (!TextUtils.isEmpty(newVersionName)) {
            String currentVersionName = DeviceUtil.getVersionName(context);
            return compareVersionNames(newVersionName, currentVersionName) > 0;
        }
        return false;
    }

    /**
     * Compares dot-separated parts left to right and returns the first non-zero result, so only
     * the sign matters. Missing parts count as 0, so 1.0 equals 1. Parts that are both all digits
     * compare as numbers, so 1.10 beats 1.9; any other pair compares as text, so 2b against 2a is
     * decided by character order.
     */
    private static int compareVersionNames(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+")
                    ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public static void checkForUpdate(Device device, final Activity activity) {
        // Only this device type queries the release endpoint; every other device is sent to the
        // store listing.
        if (Device.isMp01(device)) {
            UpdateHelper.fetchLatestVersion(new SimpleCallback<JSONObject, String>() {
                @Override
                public void handleInput(JSONObject json) {
                    super.handleInput(json);
                    try {
                        String newVersionName = json.getString("versionShort");
                        // The reported name is saved before the comparison, so isUpdateAvailable
                        // later sees it even when no dialog is shown.
                        SettingsManager.setLastVersionName(newVersionName);
                        if (isNewerVersion(newVersionName, activity)) {
                            PlaylistDialogs.showUpdateDialog(activity, newVersionName);
                        } else {
                            Toast.makeText(activity, R.string.is_the_lastest, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void handleResult(String error) {
                    super.handleResult(error);
                    // Any fetch failure, network or parse, ends in the same generic toast.
                    Toast.makeText(activity, R.string.request_failed, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            //跳转到Google Play
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.torvenia.o2player");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
