/*
 * Sets the inherited brand fields to the O2 drawables and strings, and reads the text through the
 * inherited context when the object is constructed.
 */
package com.torvenia.o2player.brand;

import com.torvenia.o2player.R;

public class O2Brand extends BrandBase {

    public O2Brand() {
        logoRes = R.drawable.logo;
        launcherRes = R.drawable.launcher;
        appName = context.getString(R.string.app_name_o2);
        slogan = context.getString(R.string.slogan_o2);
        meName = context.getString(R.string.me_o2);
        aboutLogoRes = R.drawable.about_logo;
        // With versionName 1.2 and buildNumber 34, this gives "O2Player 1.2 (34)".
        versionText = "O2Player " + versionName + " (" + buildNumber + ")";

        noMoreDeviceText = context.getString(R.string.no_more_o2_device);
        changeDeviceText = context.getString(R.string.change_o2_device);
        aboutDeviceRes = R.string.about_o2_device;
        addServiceOrdersText = context.getString(R.string.sendding_addservice_orders_o2);

        searchingText = context.getString(R.string.searching_o2);
        electricQualityRes = R.string.electric_quality_o2;
        makeSureWifiText = context.getString(R.string.make_sure_same_wifi_o2);

        // 百度 notice
        baiduNoteText = context.getString(R.string.baidu_note_o2);
    }

}
