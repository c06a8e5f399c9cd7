package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the share SDK's entry class. No share or sign-in platform is reachable here, so
 * initialising only logs that sharing is not available.
 */
public class ShareSDK {

    public static void initSDK(Context context) {
        Log.i("ShareSDK", "share SDK stand-in for " + context.getPackageName() + ": sharing is not available");
    }
}
