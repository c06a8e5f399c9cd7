/*
 * Request data for removing tracks from a playlist: a playlist id and a list of entries, each with
 * a sort position and a global media id. The list accessors are named getMedia_global_ids and
 * setMedia_global_ids, but they read and write the media_ids field.
 */
package com.torvenia.o2player.model.gson;

import java.util.List;

public class RemoveMediaBean {
    private String playlist_id;
    private List<Entity> media_ids;



    public RemoveMediaBean(String playlist_id, List<Entity> media_ids) {
        this.playlist_id = playlist_id;
        this.media_ids = media_ids;
    }

    public List<Entity> getMedia_global_ids() {
        return media_ids;
    }

    public void setMedia_global_ids(List<Entity> media_ids) {
        this.media_ids = media_ids;
    }

    public String getPlaylist_id() {
        return playlist_id;
    }

    public void setPlaylist_id(String playlist_id) {
        this.playlist_id = playlist_id;
    }

    /**
     * Static nested, so entries can be built without an outer bean. Its only constructor takes
     * both values, so every Entity is created with a sort id and a media id; the fields have
     * package access.
     */
    public static class Entity {
        int sort_id;
        String media_global_id;

        public Entity(int sort_id, String media_global_id) {
            this.sort_id = sort_id;
            this.media_global_id = media_global_id;
        }

        public String getMedia_global_id() {
            return media_global_id;
        }

        public void setMedia_global_id(String media_global_id) {
            this.media_global_id = media_global_id;
        }

        public int getSort_id() {
            return sort_id;
        }

        public void setSort_id(int sort_id) {
            this.sort_id = sort_id;
        }
    }
}
