/*
 * Holds a playlist's header fields and track list, read from the "result" object of a response.
 * parse copies the header strings and converts the numeric fields with an empty-means-zero rule.
 * It then hands the "content" array to ListParser to build the Music items. calculateMemSize adds
 * a rough header estimate to each non-null track's own estimate, so its result also depends on
 * Music's calculation. mDesc has a getter but no setter, so only parse assigns it.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.util.StringUtils;
import com.baidu.music.data.ListParser;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistMusicList extends BaseObject {
	
	private String mListid;
	private int mListenum;
	private int mCollectnum;
	private String mTitle;
	private String mPic_300;
	private String mTag;
	private String mPic_w300;
	private int mWidth;

	private String mUrl;
	/**
	 * The track list is null until parse or setItems assigns it.
	 */
	private List<Music> mItems;

	private int mHeight;

	private String mDesc;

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

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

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

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		this.mTag = tag;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getPic_300() {
		return mPic_300;
	}

	public void setPic_300(String pic_300) {
		this.mPic_300 = pic_300;
	}

	public String getPic_w300() {
		return mPic_w300;
	}

	public void setPic_w300(String pic_w300) {
		this.mPic_w300 = pic_w300;
	}

	public String getDesc() {
		return mDesc;
	}

	@Override
	public long calculateMemSize() {
		long size = 0;

		// The 16 covers the four int fields at 4 bytes each, and each string adds its character
		// count. For example, a title "Hits" with other strings empty and two tracks estimated at
		// 50 each gives 16 + 4 + 100 = 120.
		size += 4 * 4;
		size += mTitle == null ? 0 : mTitle.length();
		size += mListid == null ? 0 : mListid.length();
		size += mPic_300 == null ? 0 : mPic_300.length();
		size += mTag == null ? 0 : mTag.length();
		size += mPic_w300 == null ? 0 : mPic_w300.length();	
		size += mUrl == null ? 0 : mUrl.length();
		size += mDesc == null ? 0 : mDesc.length();
		
		// Null entries in the track list are skipped rather than counted.
		if(!CollectionUtils.isEmpty(mItems))
		{
			Music music = null;
			for (Iterator iterator = mItems.iterator(); iterator.hasNext();)
			{
				music = (Music) iterator.next();
				if(music != null)
				{
					size += music.calculateMemSize();
				}
			}
		}
		
		return size;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mListid=" + mListid + ", mListenum="
				+ mListenum + ", mCollectnum=" + mCollectnum + ", mTitle="
				+ mTitle + ", mPic_300=" + mPic_300 + ", mTag=" + mTag
				+ ", mPic_w300=" + mPic_w300 + ", mWidth=" + mWidth + ", mUrl="
				+ mUrl + ", mItems=" + mItems + ", mHeight=" + mHeight
				+ ", mDesc=" + mDesc + "]";
	}

	@Override
	protected void parse(JSONObject propertyjson) 
	{
		try {
			// getJSONObject throws JSONException when "result" is missing or is not an object. The
			// catch below only prints it, so every field keeps its earlier value.
			JSONObject listinfo = propertyjson.getJSONObject("result");
			mListid = listinfo.optString("listid");
			// An empty "listenum" gives 0. Non-numeric text throws NumberFormatException, which
			// the JSONException catch does not handle, so it propagates out of parse.
			mListenum = StringUtils.isEmpty(listinfo.optString("listenum")) ? 0
					: Integer.parseInt(listinfo.optString("listenum"));
			mCollectnum = StringUtils.isEmpty(listinfo.optString("collectnum")) ? 0
					: Integer.parseInt(listinfo.optString("collectnum"));
			mTitle = listinfo.optString("title");
			mPic_300 = listinfo.optString("pic_300");
			mTag = listinfo.optString("tag");
			mPic_w300 = listinfo.optString("pic_w300");
			mWidth = StringUtils.isEmpty(listinfo.optString("width")) ? 0
					: Integer.parseInt(listinfo.optString("width"));
			mHeight = StringUtils.isEmpty(listinfo.optString("height")) ? 0
					: Integer.parseInt(listinfo.optString("height"));
			mUrl = listinfo.optString("url");
			mDesc = listinfo.optString("desc");
			// optJSONArray gives null when "content" is absent or is not an array, and that value
			// is passed to ListParser as is. Every parse replaces the items with whatever
			// parseList returns.
			JSONArray musicArray = listinfo.optJSONArray("content");
			ListParser<Music> musicsParser = new ListParser<Music>();
			setItems(musicsParser.parseList(musicArray, new Music()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setItems(List<Music> items) {
		this.mItems = items;
	}	
	
	public List<Music> getItems() {
		return mItems;
	}
}
