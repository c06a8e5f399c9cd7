/*
 * Search categories with fixed int codes; MusicService maps each to a search key.
 */
package com.torvenia.o2player.model;

public enum SearchType {
	TRACK(0), RADIO(1), ARTIST(2), ALBUM(4), PLAYLIST(8);

	private int mSearchType;

	SearchType(int j) {
		mSearchType = j;
	}
}
