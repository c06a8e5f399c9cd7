/*
 * Sends three kinds of usage event (install, start and ad-tactics load) by building URLs through
 * the shared LogHelper and dispatching them. Start is always sent in the background. Install and
 * tactics are stored through saveToDb instead when no network is available. Install fires only
 * while LogHelper's first-launch marker is missing, and sendStart creates that marker through
 * firstLaunchParam. So sendInstall has to run before the first sendStart, or the install event is
 * skipped.
 */
package com.baidu.music.log;

import android.content.Context;

import com.baidu.music.util.Logger;
import com.baidu.music.util.NetworkUtils;

public class OnlineDataLog {

    private static OnlineDataLog instance = null;
    private static LogHelper logHelper = null;
    /**
     * Static and package-visible, holding the Context from the first getInstance call.
     */
    static Context appContext;
    private Counter counter = null;

    private OnlineDataLog(Context context) {
        appContext = context;
        logHelper = LogHelper.getInstance(appContext);
    }

    /**
     * The first Context wins; later calls return the same instance.
     */
    public static synchronized OnlineDataLog getInstance(Context context) {
        if (instance == null)
            instance = new OnlineDataLog(context);

        return instance;
    }

    public void sendInstall() {
        // Runs only while the marker file is missing, and creates it once the event is sent or
        // stored, so each marker lifetime yields at most one install event.
        if (logHelper.isFirstLaunch()) {
            String dataUrl = logHelper.buildUrl();
            dataUrl += "&action=install";
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                logHelper.sendInBackground(dataUrl, "install");
            } else {
                // Code 10 maps to "action=install" in the stored row.
                logHelper.saveToDb(10, dataUrl);
            }

            logHelper.markFirstLaunch(); // 首次安装并打开应用
        }
    }

    public void sendStart() {
        // Has no offline branch, so it is sent whatever the network state is.
        String dataUrl = logHelper.buildUrl();
        dataUrl += buildCommonParams();
        dataUrl += "&action=start";

        logHelper.sendInBackground(dataUrl, "start");
    }

    private String buildCommonParams() {
        // Starts with "&" so it can be appended directly to buildUrl output; its last call creates
        // the first-launch marker.
        StringBuilder sb = new StringBuilder();

        sb.append("&").append(logHelper.actionName(0)).append("&");
        sb.append(logHelper.systemVersionParam()).append("&");
        sb.append(logHelper.carrierParam()).append("&");
        sb.append(logHelper.networkParam()).append("&");
        sb.append(logHelper.mcParam()).append("&");
        sb.append(logHelper.firstLaunchParam());

        return sb.toString();
    }

    /**
     * s2lParam is read before reset, so the elapsed time is still present. Because of the reset at
     * the end, the next call reports empty timestamp and s2l unless markStartTime is called again.
     */
    public void sendAdTactics() {

        StringBuilder sb = new StringBuilder();
        sb.append(logHelper.buildLogUrl());
        sb.append("&");
        sb.append(logHelper.s2lParam());
        sb.append("&");
        sb.append(logHelper.netTypeParam());
        sb.append("&type=loadtactic");

        Logger.i("OnlineDataLog",
                "sendAdTactics:" + sb.toString());

        if (NetworkUtils.isNetworkAvailable(appContext)) {
            logHelper.sendInBackground(sb.toString(), "loadtactic");
        } else {
            // Code 13 has no mapping in actionName, so the row's action is "action=".
            logHelper.saveToDb(13, sb.toString());
        }
        logHelper.reset();

    }

    static class Counter {

        private static long value = 0;
    }
}
