/*
 * Model of one file entry; a song's list holds one per quality, each parsed separately by
 * BaseObject.parse(String).
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * One audio file of a song (a song may have several qualities): an entry of "songurl.url" or "bitrate".
 */
public class MusicFile extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mFileLink;
    public String mFileFormat;
    public String mFileBitrate;
    public String mFileSize;

    @Override
    protected void parse(JSONObject data) {
        // The "file_extension" key fills mFileFormat, and bitrate and size stay text, not numbers;
        // missing keys give "".
        mFileLink = data.optString("file_link");
        mFileFormat = data.optString("file_extension");
        mFileBitrate = data.optString("file_bitrate");
        mFileSize = data.optString("file_size");
    }

    @Override
    public long calculateMemSize() {
        // Total characters of the four text fields, e.g. format "mp3" and bitrate "128" with the
        // rest empty give 6; error text is left out.
        long total = 0;
        total += mFileLink == null ? 0 : mFileLink.length();
        total += mFileFormat == null ? 0 : mFileFormat.length();
        total += mFileBitrate == null ? 0 : mFileBitrate.length();
        total += mFileSize == null ? 0 : mFileSize.length();
        return total;
    }
}
