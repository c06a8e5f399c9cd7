/*
 * Play categories, each with a fixed int code; RADIO and PLAYLIST share 1.
 */
package com.torvenia.o2player.model;

public enum PlayType {
	TRACK(0), RADIO(1), PLAYLIST(1), COLLECTION(2), STREAM(3), ALBUM(4), QUEUE(5);
	
	private int mAlbumtType;

	PlayType(int at) {
		mAlbumtType = at;
	}
}
