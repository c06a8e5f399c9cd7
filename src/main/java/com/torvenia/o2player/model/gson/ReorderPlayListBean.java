/*
 * Describes moving one track within a playlist: the playlist id, the track's global media id, its
 * old and new positions, and an update id. The fields are set either all at once by the
 * five-argument constructor or one by one through setters after the empty constructor.
 */
package com.torvenia.o2player.model.gson;

public class ReorderPlayListBean {
    String playlist_id;
    String media_global_id;
    /**
     * Positions are plain ints with no range check. After the empty constructor both start at 0,
     * so an unset position looks the same as position 0.
     */
    int old_position;
    int new_position;
    String update_id;


    public ReorderPlayListBean() {
    }

    /**
     * Argument order matters. Both positions are ints and both ids are Strings, so swapping old
     * and new positions, or the playlist and media ids, still compiles.
     */
    public ReorderPlayListBean(String playlist_id, String media_global_id, int old_position, int new_position, String update_id) {
        this.playlist_id = playlist_id;
        this.media_global_id = media_global_id;
        this.old_position = old_position;
        this.new_position = new_position;
        this.update_id = update_id;
    }

    public String getPlaylist_id() {
        return playlist_id;
    }

    public void setPlaylist_id(String playlist_id) {
        this.playlist_id = playlist_id;
    }

    public String getMedia_global_id() {
        return media_global_id;
    }

    public void setMedia_global_id(String media_global_id) {
        this.media_global_id = media_global_id;
    }

    public int getOld_position() {
        return old_position;
    }

    public void setOld_position(int old_position) {
        this.old_position = old_position;
    }

    public int getNew_position() {
        return new_position;
    }

    public void setNew_position(int new_position) {
        this.new_position = new_position;
    }

    public String getUpdate_id() {
        return update_id;
    }

    public void setUpdate_id(String update_id) {
        this.update_id = update_id;
    }
}
