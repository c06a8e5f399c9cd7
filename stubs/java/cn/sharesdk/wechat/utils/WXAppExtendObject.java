package cn.sharesdk.wechat.utils;

/**
 * Stand-in for the WeChat "app extend" payload, which carries a text for the app.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;
}
