/*
 * Receives WeChat requests through ShareSDK's WechatHandlerActivity: a get-message request
 * relaunches this app through its package launch intent, and a show-message request toasts the
 * extInfo text when the payload is a WXAppExtendObject, ignoring any other payload.
 */
package com.torvenia.o2player.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage message) {
        // bring the app to the foreground
        Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(launcherIntent);
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage message) {
        // show the text carried by the message payload
        if (message != null && message.mediaObject != null && message.mediaObject instanceof WXAppExtendObject) {
            WXAppExtendObject shareObj = (WXAppExtendObject) message.mediaObject;
            Toast.makeText(this, shareObj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
