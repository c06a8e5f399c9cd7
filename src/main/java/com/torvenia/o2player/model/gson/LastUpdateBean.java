/*
 * Pairs a playlist id with an update id, plus a type. The no-argument constructor leaves all three
 * null; the two-argument constructor leaves only type null.
 */
package com.torvenia.o2player.model.gson;

public class LastUpdateBean {
    /**
     * These two fields have package access, so classes in this package can read or write them
     * without the accessors.
     */
    String playlist_id;
    String update_id;
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPlaylist_id() {
        return playlist_id;
    }

    public LastUpdateBean() {
    }

    public LastUpdateBean(String playlist_id, String update_id) {
        this.playlist_id = playlist_id;
        this.update_id = update_id;
    }

    public String getUpdate_id() {
        return update_id;
    }

    public void setUpdate_id(String update_id) {
        this.update_id = update_id;
    }

    public void setPlaylist_id(String playlist_id) {
        this.playlist_id = playlist_id;
    }
}
