/*
 * Holds one playlist entry read from a flat JSON object. parse copies the string fields and
 * converts the two counters and the two dimensions to int. calculateMemSize gives a rough size
 * estimate from those same fields. toString prints them together with the error fields inherited
 * from BaseObject, and the setters let callers build or adjust an entry without JSON.
 */
package com.baidu.music.model;

import com.baidu.util.StringUtils;

import org.json.JSONObject;

public class PlaylistItems extends BaseObject {
	private String mListid;
	private int mListenum;
	private int mCollectnum;
	private String mTitle;
	private String mPic_300;
	private String mTag;
	private String mPic_w300;

	private int mWidth;

	private int mHeight;
		
	public int getListenum() {
		return mListenum;
	}
	public void setListenum(int listenum) {
		this.mListenum = listenum;
	}
	public int getCollectnum() {
		return mCollectnum;
	}
	public void setCollectnum(int collectnum) {
		this.mCollectnum = collectnum;
	}
	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int width) {
		this.mWidth = width;
	}
	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int height) {
		this.mHeight = height;
	}

	public String getListid() {
		return mListid;
	}
	public void setListid(String listid) {
		this.mListid = listid;
	}

	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getPic_300() {
		return mPic_300;
	}
	public void setPic_300(String pic_300) {
		this.mPic_300 = pic_300;
	}
	
	public String getTag() {
		return mTag;
	}
	public void setTag(String tag) {
		this.mTag = tag;
	}
	public String getPic_w300() {
		return mPic_w300;
	}
	public void setPic_w300(String pic_w300) {
		this.mPic_w300 = pic_w300;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mListid=" + mListid + ", mListenum="
				+ mListenum + ", mCollectnum=" + mCollectnum + ", mTitle=" + mTitle + ", mPic_300=" + mPic_300 + ", mTag=" + mTag + ", mPic_w300="
				+ mPic_w300 + ", mWidth=" + mWidth + ", mHeight=" + mHeight + "]";
	}		

	@Override
	public long calculateMemSize() 
	{
		long size = 0;
		
		// The four int fields (listen count, collect count, width, height) at 4 bytes each give
		// the fixed 16, and each string adds its character count. For example, a title "Pop" and a
		// listid "12" with all other strings empty give 16 + 3 + 2 = 21.
		size += 4*4;		
		size += (mListid == null ? 0 : mListid.length());
		size += (mTitle == null ? 0 : mTitle.length());
		size += (mPic_300 == null ? 0 : mPic_300.length());
		size += (mTag == null ? 0 : mTag.length());
		size += (mPic_w300 == null ? 0 : mPic_w300.length());
		return size;
	}	
	
	@Override
	protected void parse(JSONObject propertyjson)
	{
		// optString returns an empty string rather than null for a missing key, so after parse the
		// string fields are never null.
		mListid = propertyjson.optString("listid");
		// A missing or empty "listenum" becomes 0. Any other non-numeric text makes
		// Integer.parseInt throw NumberFormatException out of parse, and the fields assigned
		// before it keep their new values.
		mListenum = StringUtils.isEmpty(propertyjson.optString("listenum")) ? 0 : Integer.parseInt(propertyjson.optString("listenum"));;
		mCollectnum = StringUtils.isEmpty(propertyjson.optString("collectnum")) ? 0 : Integer.parseInt(propertyjson.optString("collectnum"));;
		mTitle = propertyjson.optString("title");
		mPic_300 = propertyjson.optString("pic_300");
		mTag = propertyjson.optString("tag");
		mPic_w300 = propertyjson.optString("pic_w300");
		// Width and height follow the same rule as the counters: an empty value means 0, and
		// non-numeric text throws.
		mWidth = StringUtils.isEmpty(propertyjson.optString("width")) ? 0 : Integer.parseInt(propertyjson.optString("width"));
		mHeight = StringUtils.isEmpty(propertyjson.optString("height")) ? 0 : Integer.parseInt(propertyjson.optString("height"));
	}
}
