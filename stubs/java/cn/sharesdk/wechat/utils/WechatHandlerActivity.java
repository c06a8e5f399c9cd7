package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the share SDK's WeChat callback activity. WeChat is not reachable here, so no
 * message ever arrives: the activity closes at once without calling the handlers.
 */
public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    /** Called for a message that WeChat sends to the app. */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** Called for a message that WeChat asks the app to show. */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
