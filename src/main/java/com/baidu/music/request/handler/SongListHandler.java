package com.baidu.music.request.handler;

/**
 * Handles a song list loaded by a list manager. The list managers hold one each; it declares no call of its own.
 */
public interface SongListHandler {
}
