package com.baidu.mtjstatsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mobile statistics SDK that the music SDK's StatsConfig sets up (the real one
 * reports app sessions to its own servers and is not served by any registry). It only keeps the
 * settings made for each app key; nothing is sent.
 */
public class StatSDKService {

    private static final Map<String, Map<String, Object>> settings = new HashMap<String, Map<String, Object>>();

    private static synchronized void put(String appKey, String name, Object value) {
        Map<String, Object> map = settings.get(appKey);
        if (map == null) {
            map = new HashMap<String, Object>();
            settings.put(appKey, map);
        }
        map.put(name, value);
    }

    public static void setSendLogStrategy(Context context, int strategy, String appKey) {
        put(appKey, "sendLogStrategy", strategy);
    }

    public static void setOn(Context context, String appKey) {
        put(appKey, "on", Boolean.TRUE);
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel, String appKey) {
        put(appKey, "appChannel", channel);
        put(appKey, "saveChannel", saveChannel);
    }

    public static void setDebugOn(boolean debug, String appKey) {
        put(appKey, "debugOn", debug);
    }

    public static void setAppVersionName(String versionName, String appKey) {
        put(appKey, "appVersionName", versionName);
    }

    public static void setSessionTimeOut(int seconds, String appKey) {
        put(appKey, "sessionTimeOut", seconds);
    }
}
