/*
 * Holds a playlist id and the tracks to add to it. The list accessors are named getMedias and
 * setMedias, but the field they use is tracks, so field-based serialization emits the key tracks,
 * not medias.
 */
package com.torvenia.o2player.model.gson;

import com.torvenia.o2player.model.MediaMetadata;

import java.util.List;

public class AddMediaBean {
    private String playlist_id;
    private List<MediaMetadata> tracks;

    public AddMediaBean(String playlist_id, List<MediaMetadata> tracks) {
        this.playlist_id = playlist_id;
        this.tracks = tracks;
    }

    public String getPlaylist_id() {
        return playlist_id;
    }

    public void setPlaylist_id(String playlist_id) {
        this.playlist_id = playlist_id;
    }

    public List<MediaMetadata> getMedias() {
        return tracks;
    }

    public void setMedias(List<MediaMetadata> tracks) {
        this.tracks = tracks;
    }
}
