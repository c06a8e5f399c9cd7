package com.torvenia.o2player.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.a;
import cn.sharesdk.wechat.utils.b;
import cn.sharesdk.wechat.utils.c;

public class WXEntryActivity extends c {

    @Override
    public void a(b message) {
        // bring the app to the foreground
        Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(launcherIntent);
    }

    @Override
    public void b(b message) {
        // show the text carried by the message payload
        if (message != null && message.e != null && message.e instanceof a) {
            a shareObj = (a) message.e;
            Toast.makeText(this, shareObj.a, Toast.LENGTH_SHORT).show();
        }
    }
}
