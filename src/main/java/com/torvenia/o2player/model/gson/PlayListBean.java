/*
 * Describes a playlist: id, title, art URI, item type, update id, media and play counts, and its
 * tracks if given. The three constructors fill nothing, title and id, or id, title, art and
 * tracks. Counts stay 0 unless set. Equality compares playlist ids only.
 */
package com.torvenia.o2player.model.gson;

import com.torvenia.o2player.model.MediaMetadata;

import java.util.List;

public class PlayListBean {
    private List<MediaMetadata> tracks;
    private String title;
    private String playlist_id;
    private String albumArtURI;
    private String itemType;
    private String update_id;
    private int media_count;
    private int play_count;

    public String getUpdate_id() {
        return update_id;
    }

    public void setUpdate_id(String update_id) {
        this.update_id = update_id;
    }
    /**
     * setPlaylist_id and setId both write the same playlist_id field; getId is the only getter for
     * it.
     */
    public void setPlaylist_id(String playlistId) {
        this.playlist_id = playlistId;
    }


    public String getAlbumArtURI() {
        return albumArtURI;
    }

    public void setAlbumArtURI(String albumArtURI) {
        this.albumArtURI = albumArtURI;
    }

    public int getMedia_count() {
        return media_count;
    }

    public void setMedia_count(int media_count) {
        this.media_count = media_count;
    }

    public int getPlay_count() {
        return play_count;
    }

    public void setPlay_count(int play_count) {
        this.play_count = play_count;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public PlayListBean() {
    }
    /**
     * Takes the title first and the id second.
     */
    public PlayListBean(String title, String id) {
        this.title = title;
        this.playlist_id = id;
    }


    /**
     * The order here is id then title, the reverse of the two-argument constructor; both are
     * Strings, so swapping them still compiles.
     */
    public PlayListBean(String playlistId, String title, String albumArtURI, List<MediaMetadata> tracks) {
        this.tracks = tracks;
        this.title = title;
        this.playlist_id = playlistId;
        this.albumArtURI = albumArtURI;
    }

    public List<MediaMetadata> getTracks() {
        return tracks;
    }

    public void setTracks(List<MediaMetadata> tracks) {
        this.tracks = tracks;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return playlist_id;
    }

    public void setId(String id) {
        this.playlist_id = id;
    }
    /**
     * Passing null throws NullPointerException, and any non-PlayListBean gives false. Otherwise
     * the ids are compared, which throws if the other bean's id is null.
     */
    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == null)
            throw new NullPointerException();
        if (!(otherObj instanceof PlayListBean))
            return false;
        return ((PlayListBean) otherObj).getId().equals(this.getId());
    }
}
