package cn.sharesdk.wechat.utils;

/**
 * Stand-in for the WeChat message that the share SDK hands to its handler activity.
 */
public class WXMediaMessage {

    /** The payload of a message. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
