/*
 * Models one song: its metadata strings, a list of MusicFile (one per quality or link), and the
 * bitrates it offers. parse first builds the file list from "songurl".url or "bitrate". It then
 * moves into a nested "songinfo" or "content" object, if there is one, and reads metadata there,
 * trying fallback keys for id, artist, picture and version. calculateMemSize sums character counts
 * plus each file's estimate. Two songs are equal when their ids are equal.
 */
package com.baidu.music.model;

import com.baidu.util.CollectionUtils;
import com.baidu.util.StringUtils;
import com.baidu.music.data.ListParser;
import com.baidu.music.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌曲
 * 
 * @Package com.baidu.music.model
 * @ClassName: Music
 * @Description: 歌曲model定义，一首歌可能包括品质不同的多个歌曲文件(参见 MusicFile)
 */
public class Music extends BaseObject implements Cloneable {

	/**
	 * Created in the constructor, so addItem works at once; parse may later replace the whole list
	 * through setItems.
	 */
	private List<MusicFile> mMusicFiles;

	public String mId;

	public String mLrcLink;

	public String mPicBig;

	public String mPicPremium;
	
	public String mPicHuge;

	public String mPicSmall;

	public String mUid;

	public String mTitle;

	public String mArtist;

	public String mArtistId;

	public String mAlbumId;

	public String mAlbumNo;

	public String mAlbumTitle;

	public String mLanguage;

	public String mCountry;

	public String mCompose;

	public String mPublishTime;

	public String mFileDuration;

	public String mCopyType;
	// 作词
	public String mLyricist;

	public String mArea;

	public String mVersion;
//	描述
	public String mDescription;
//	自动排序id
	public String mAutoId;
//	更新日期
	public String mUpdateDate;
//	是否新歌
	public String mIsNew;
//	排序榜单上升降
	public String mRank;
	
	public String mResouceType;
	public String mRelateStatus;
    /**
     * Every parse fills this, either from "all_rate" or with the single default "128".
     */
    public ArrayList<String> bitrates;
    public String bitrate;
    /**
     * Milliseconds since the epoch at construction; field initializers run before the constructor
     * body, so the log line below already sees this value.
     */
    public long timeStamp = System.currentTimeMillis();

	public void addItem(MusicFile item){
		mMusicFiles.add(item);
	}
	
	public List<MusicFile> getItems(){
		return mMusicFiles;
	}
	
	public Music(){
		Logger.info("BaiduMTJ", "Music() ...timeStamp = "+timeStamp);
		mMusicFiles = new ArrayList<MusicFile>();
	}
	
	public void setItems(List<MusicFile> musicFiles){
		mMusicFiles = musicFiles;
	}
	@Override
	public String toString() {
		return "Music [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mSongId="
				+ mId + ", mLrcLink=" + mLrcLink + ", mPicBig=" + mPicBig
				+ ", mPicSmall=" + mPicSmall + ", mUid=" + mUid + ", mTitle="
				+ mTitle + ", mArtist=" + mArtist + ", mArtistId=" + mArtistId
				+ ", mAlbumId=" + mAlbumId + ", mAlbumNo=" + mAlbumNo
				+ ", mAlbumTitle=" + mAlbumTitle + ", mLanguage=" + mLanguage
				+ ", mCountry=" + mCountry + ", mCompose=" + mCompose
				+ ", mPublishTime=" + mPublishTime + ", mFileDuration="
				+ mFileDuration + ", mCopyType=" + mCopyType
				+ ", mSongWriting=" + mLyricist + ", mArea=" + mArea
				+ ", mVersion=" + mVersion + ", mDescription=" + mDescription
				+ ", mAutoId=" + mAutoId + ", mUpdateDate=" + mUpdateDate
				+ ", mIsNew=" + mIsNew + ", mRank=" + mRank + ", mResouceType="
				+ mResouceType + ", mRelateStatus=" + mRelateStatus + ", mMusicFiles=" + mMusicFiles + "]";
	}

	@Override
	public long calculateMemSize() {
		long total = 0;
		// Counts characters only; mPicPremium, mPicHuge, bitrates and timeStamp add nothing.
		total += mId == null ? 0 : mId.length();
		total += mLrcLink == null ? 0 : mLrcLink.length();
		total += mPicBig == null ? 0 : mPicBig.length();
		total += mPicSmall == null ? 0 : mPicSmall.length();
		total += mUid == null ? 0 : mUid.length();
		total += mTitle == null ? 0 : mTitle.length();
		total += mArtist == null ? 0 : mArtist.length();
		total += mArtistId == null ? 0 : mArtistId.length();
		total += mAlbumId == null ? 0 : mAlbumId.length();
		total += mAlbumNo == null ? 0 : mAlbumNo.length();
		total += mAlbumTitle == null ? 0 : mAlbumTitle.length();
		total += mLanguage == null ? 0 : mLanguage.length();
		total += mCountry == null ? 0 : mCountry.length();
		total += mCompose == null ? 0 : mCompose.length();
		total += mPublishTime == null ? 0 : mPublishTime.length();
		total += mFileDuration == null ? 0 : mFileDuration.length();
		total += mCopyType == null ? 0 : mCopyType.length();
		total += mLyricist == null ? 0 : mLyricist.length();
		total += mArea == null ? 0 : mArea.length();
		total += mVersion == null ? 0 : mVersion.length();
		total += mDescription == null ? 0 : mDescription.length();
		total += mAutoId == null ? 0 : mAutoId.length();
		total += mUpdateDate == null ? 0 : mUpdateDate.length();
		total += mIsNew == null ? 0 : mIsNew.length();
		total += mRank == null ? 0 : mRank.length();
		total += mResouceType == null ? 0 : mResouceType.length();
		total += mRelateStatus != null ? mRelateStatus.length() : 0;
		if (!CollectionUtils.isEmpty(mMusicFiles)) {
			for (MusicFile item : mMusicFiles) {
				if (item != null) {
					total += item.calculateMemSize();
				}
			}
		}
		return total;
	}
	
	public long getTimeStamp(){
		return timeStamp;
	}

	@Override
	protected void parse(JSONObject data) {
		JSONObject songUrlObj;
		JSONArray urlArray;
		// The file list comes from songurl.url; ListParser gets a MusicFile to use for each entry.
		if (data.has("songurl")) {
			songUrlObj = data.optJSONObject("songurl");
			urlArray = songUrlObj == null ? null : songUrlObj.optJSONArray("url");
			ListParser<MusicFile> parser = new ListParser<MusicFile>();
			setItems(parser.parseList(urlArray, new MusicFile()));
		}
		// "bitrate" 可能是单个对象，也可能是数组
		if (data.has("bitrate")) {
			// "bitrate" is handled after "songurl". An array replaces the list built from songurl,
			// while a single object is parsed into one MusicFile and appended to it.
			songUrlObj = data.optJSONObject("bitrate");
			if (songUrlObj == null){
				urlArray = data.optJSONArray("bitrate");
				ListParser<MusicFile> parser = new ListParser<MusicFile>();
				setItems(parser.parseList(urlArray, new MusicFile()));
			}else {
				MusicFile musicFile = new MusicFile();
				musicFile.parse(songUrlObj);
				addItem(musicFile);
			}
		}
		
		// "songinfo" is preferred over "content"; with neither, metadata is read from the
		// top-level object itself.
		JSONObject songInfo = data.optJSONObject("songinfo");
		if (songInfo == null) {
			songInfo = data.optJSONObject("content");
		}
		if (songInfo != null) {
			// Every read below uses this reassigned object, not the one the file list came from.
			data = songInfo;
		}

		mId = data.optString("song_id");
		if(StringUtils.isEmpty(mId)){
			mId = data.optString("songid");
		}
		// Search highlight tags are stripped, and an empty title becomes null rather than "".
		mTitle = filterEmTag(data.optString("title"));
		mArtist = data.optString("artist_name");
		// Tries "artist_name", then "author", then "artist", and strips tags only once the final
		// value is chosen.
		if (StringUtils.isEmpty(mArtist)){
			mArtist = data.optString("author");
		}
		if(StringUtils.isEmpty(mArtist)){
			mArtist = data.optString("artist");
		}
		mArtist = filterEmTag(mArtist);
		mUid = data.optString("ting_uid");
		mArtistId = data.optString("artist_id");
		mAlbumId = data.optString("album_id");
		mLrcLink = data.optString("lrclink");
		mAlbumTitle = filterEmTag(data.optString("album_title"));
		mLanguage = data.optString("language");
		mPicBig = data.optString("pic_big");
		mPicPremium = data.optString("pic_premium");
		mPicHuge = data.optString("pic_huge");
		// "pic_s500" is used only when "pic_big" is empty.
		if(StringUtils.isEmpty(mPicBig)){
			mPicBig = data.optString("pic_s500");
		}
		mPicSmall = data.optString("pic_small");
		mCountry = data.optString("country");
		mCompose = data.optString("compose");
		mLyricist = data.optString("songwriting");
		mArea = data.optString("area");
		mPublishTime = data.optString("publishtime");
		mFileDuration = data.optString("file_duration");
		mAlbumNo = data.optString("album_no");
		mVersion = data.optString("versions");
		// "versions" is tried first, then "version".
		if(StringUtils.isEmpty(mVersion)){
			mVersion = data.optString("version");
		}
		mDescription = data.optString("song_desc");
		mCopyType = data.optString("copy_type");
		mAutoId = data.optString("auto_id");
		mUpdateDate = data.optString("update_date");
		mIsNew = data.optString("is_new");
		mRank = data.optString("rank_change");
		mResouceType = data.optString("resource_type");
		mRelateStatus = data.optString("relate_status");
		// 所有可用码率，以逗号分隔；缺省为 128
        String bitrates_sup = data.optString("all_rate");
        Logger.debug("music", " bitrates = "+bitrates_sup);
        if (!StringUtils.isEmpty(bitrates_sup)){
            ArrayList<String> br = new ArrayList<String>();
            // "128,320" gives ["128", "320"]. Items are not trimmed, so "128, 320" gives " 320",
            // and String.split drops trailing empty pieces, so "128," gives ["128"].
            String[] rates = bitrates_sup.split(",");
            for (String item : rates){
                br.add(item);
            }
            this.bitrates = br;
        }else {
            this.bitrates = new ArrayList<String>();
            this.bitrates.add("128");
        }

	}
	

	private String filterEmTag(String value) {
		if (StringUtils.isEmpty(value)){
			// An empty or missing value comes back as null, so a title, artist or album title with
			// no value is stored as null.
			return null;
		}
		// "<.em>" matches any one character before "em>", so "</em>" is covered twice;
		// "<em>Love</em> Song" becomes "Love Song".
		return value.replaceAll("(<.em>)|(<em>)|(</em>)", "");
	}
	
	public boolean isValid() {
		// Only the id counts, so a song with a title but no id is invalid.
		return !StringUtils.isEmpty(mId);
	}

	
	public static boolean isValidId(long id) {
		// Zero and negative ids are rejected.
		return id > 0;
	}
	
	@Override
	public boolean equals(Object o){
		// Equality uses mId only. A song whose mId is null equals nothing, not even itself.
		boolean result = false;
		if(o instanceof Music){
			if(mId != null){
				Music music = (Music)o;
				result = mId.equals(music.mId);
			}
		}
		return result;
	} 
}
