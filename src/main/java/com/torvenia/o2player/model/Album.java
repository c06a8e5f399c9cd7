/*
 * Holds one album's metadata and derives request keys from it. buildRequestKey hashes the base
 * URL, the id and a paging window with MD5. copy and clone produce a field-by-field duplicate, and
 * writeToParcel flattens the scalar fields for Parcelable transport.
 */
package com.torvenia.o2player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.common.file.StringUtil;

/**
 * 专辑信息
 */
public class Album implements Parcelable, Cloneable {

    public String albumId;
    public String baseUrl;
    public String title;
    public String artist;
    public String detailUrl;
    public String coverUrl;
    public String type;
    public int count;
    public int index;

    public TrackInfo playlist;

    /**
     * 构建请求Key(原始Key的MD5)
     */
    public static String buildRequestKey(Album album, int startIndex, int count) {
        // For example, baseUrl "base", albumId "42", startIndex 0 and count 20 give
        // "base?42&index=0&count=20" before hashing, so each paging window gets its own key. A
        // null baseUrl becomes the text "null".
        String rawKey = album.baseUrl + "?" + album.albumId + "&index=" + startIndex + "&count=" + count;
        com.valdanor.common.Logger.debug("Album", "RawKey: " + rawKey);
        String key = StringUtil.md5(rawKey);
        com.valdanor.common.Logger.debug("Album", "MD5: " + key);

        return key;
    }

    /**
     * 克隆一个副本
     */
    public Album copy() {
        Album copy = null;
        try {
            // Object.clone copies fields shallowly, so playlist is shared with the original.
            // Because Album implements Cloneable, the catch is not reached and the result is
            // non-null.
            copy = (Album) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return copy;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 将对象写入Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(baseUrl);
        dest.writeString(title);
        dest.writeString(albumId);
        dest.writeInt(index);
        dest.writeInt(count);
        dest.writeString(type);
        dest.writeString(artist);
        dest.writeString(coverUrl);
        dest.writeString(detailUrl);
    }

    // 构造函数
    public Album() {

    }

    // 解析器(用于恢复)
    public final static Parcelable.Creator<Album> CREATOR = new AlbumCreator();
}
