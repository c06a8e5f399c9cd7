package com.torvenia.o2player.model;

/**
 * Title, artist and album art address of one track, as a device or album reports it.
 */
public class TrackInfo {
    /**
     * Plain public fields with no defaults; any field not set stays null.
     */
    public String title;
    public String artist;
    public String albumArtUrl;
}
