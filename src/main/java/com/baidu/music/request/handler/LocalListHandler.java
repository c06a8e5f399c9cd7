package com.baidu.music.request.handler;

/**
 * Handles a local play list of a list manager. The list managers hold one each; it declares no call of its own.
 */
public interface LocalListHandler {
}
