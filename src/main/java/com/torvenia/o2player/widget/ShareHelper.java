/*
 * Opens the one-key share panel for a track, filling title, link, message text, image and site
 * from the current brand, the selected device and the given metadata.
 */
package com.torvenia.o2player.widget;

import android.content.Context;

import com.torvenia.o2player.R;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareHelper {

    public static void share(Context context, MediaMetadata metadata) {

	cn.sharesdk.onekeyshare.OnekeyShare oks = new cn.sharesdk.onekeyshare.OnekeyShare();
	// 关闭sso授权
	oks.disableSSOWhenAuthorize();

	oks.setTitle(BrandHolder.getBrand().shareTitle);
	// The link is the inland URL for an Mp01 device and the overseas URL otherwise, including when
	// no device is selected; the same choice is set again further down.
	if(DeviceManager.getSelectedDevice() != null && Device.isMp01(DeviceManager.getSelectedDevice())) {
	    oks.setTitleUrl(context.getString(R.string.o2_http_inland));
	}else {
	    oks.setTitleUrl(context.getString(R.string.o2_http_oversea));
	}

	Date date = new Date(System.currentTimeMillis());
	SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd HH:mm");
	String time = formatter.format(date);
	// The Chinese message joins the share title, a line break, artist, the title in double angle
	// brackets and the time as yy/MM/dd HH:mm; null metadata leaves both names empty and skips the
	// image.
	oks.setText(BrandHolder.getBrand().shareTitle + "\r\n分享 " + (metadata == null ? "" : (metadata.artist)) + " 的歌曲"+"<<" + (metadata == null ? "" : (metadata.title)) + ">> " + "（分享自@示例音箱--" + time + "）");

	if(metadata != null) {
	    oks.setImageUrl(metadata.albumArtURI);
	}
	if(DeviceManager.getSelectedDevice() != null && Device.isMp01(DeviceManager.getSelectedDevice())) {
	    oks.setTitleUrl(context.getString(R.string.o2_http_inland));
	}else {
	    oks.setTitleUrl(context.getString(R.string.o2_http_oversea));
	}

	oks.setComment("");
	oks.setSite(context.getString(R.string.app_name));
	if(DeviceManager.getSelectedDevice() != null && Device.isMp01(DeviceManager.getSelectedDevice())) {
	    oks.setTitleUrl(context.getString(R.string.o2_http_inland));
	}else {
	    oks.setTitleUrl(context.getString(R.string.o2_http_oversea));
	}

	oks.show(context);
    }
}
