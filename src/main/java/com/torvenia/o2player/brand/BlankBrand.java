/*
 * Sets the inherited brand fields to the blank-brand drawables and strings, and reads the text
 * through the inherited context when the object is constructed.
 */
package com.torvenia.o2player.brand;

import com.torvenia.o2player.R;

public class BlankBrand extends BrandBase {

    public BlankBrand() {
        logoRes = R.drawable.logo_blank;
        launcherRes = R.drawable.launcher_blank;
        appName = context.getString(R.string.app_name_blank);
        slogan = context.getString(R.string.slogan_blank);
        meName = context.getString(R.string.me_blank);
        aboutLogoRes = R.drawable.about_logo_blank;
        // Unlike O2Brand, the version text has no product prefix: versionName 1.2 and buildNumber
        // 34 give "1.2 (34)".
        versionText = versionName + " (" + buildNumber + ")";

        noMoreDeviceText = context.getString(R.string.no_more_blank_device);
        changeDeviceText = context.getString(R.string.change_blank_device);
        aboutDeviceRes = R.string.about_blank_device;
        addServiceOrdersText = context.getString(R.string.sendding_addservice_orders_blank);

        searchingText = context.getString(R.string.searching_blank);
        electricQualityRes = R.string.electric_quality_blank;
        makeSureWifiText = context.getString(R.string.make_sure_same_wifi_blank);

        // 百度 notice
        baiduNoteText = context.getString(R.string.baidu_note_blank);
    }

}
