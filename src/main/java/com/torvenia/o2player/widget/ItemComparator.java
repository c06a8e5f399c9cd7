/*
 * Orders TrackInfo objects by their getAlbumArt string: equal strings tie, "@" sorts before every
 * other value, "#" sorts after every other value, and any other pair falls back to
 * String.compareTo.
 */
package com.torvenia.o2player.widget;

import java.util.Comparator;

/**
 * <p>按索引字母排序的比较器，"@"排在最前，"#"排在最后。</p>
 */
@SuppressWarnings("rawtypes")
public class ItemComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		// The raw Comparator receives Objects, so anything that is not a TrackInfo fails the cast
		// with ClassCastException.
		return compareItems((TrackInfo) o1, (TrackInfo) o2);
	}

	public int compareItems(TrackInfo item1, TrackInfo item2) {
		if (item1.getAlbumArt().equals(item2.getAlbumArt())) {
			return 0;
		} else if (item1.getAlbumArt().equals("@")
				|| item2.getAlbumArt().equals("#")) {
			return -1;
		} else if (item1.getAlbumArt().equals("#")
				|| item2.getAlbumArt().equals("@")) {
			return 1;
		}
		return item1.getAlbumArt().compareTo(item2.getAlbumArt());
	}

}
