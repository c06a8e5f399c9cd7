package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the share SDK's WeChat callback activity. WeChat is not reachable here; a message is whatever the
 * starting intent carries: the extra EXTRA_EXT_INFO becomes an app-extend payload, and the action ACTION_SHOW asks the
 * app to show it, any other action hands it over. The activity then closes, as the real one does.
 */
public class WechatHandlerActivity extends Activity {

    /** The text the message carries for the app. */
    public static final String EXTRA_EXT_INFO = "cn.sharesdk.wechat.extInfo";
    /** The action of a message that WeChat asks the app to show. */
    public static final String ACTION_SHOW = "cn.sharesdk.wechat.SHOW_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WXMediaMessage msg = new WXMediaMessage();
        if (intent.hasExtra(EXTRA_EXT_INFO)) {
            WXAppExtendObject payload = new WXAppExtendObject();
            payload.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
            msg.mediaObject = payload;
        }
        if (ACTION_SHOW.equals(intent.getAction())) {
            onShowMessageFromWXReq(msg);
        } else {
            onGetMessageFromWXReq(msg);
        }
        finish();
    }

    /** Called for a message that WeChat sends to the app. */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** Called for a message that WeChat asks the app to show. */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
