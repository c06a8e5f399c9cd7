/*
 * Reports playlist creation: onSuccess receives the new playlist id, onFailure carries nothing.
 */
package com.torvenia.o2player.playlist;

public interface PlayListCallback {
    /**
     * 成功后回调 playListId
     */
    void onSuccess(String playListId);

    void onFailure();
}
