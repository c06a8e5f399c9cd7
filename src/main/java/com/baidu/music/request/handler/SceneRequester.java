package com.baidu.music.request.handler;

/**
 * Requests scene data for SceneManager. The list managers hold one each; it declares no call of its own.
 */
public interface SceneRequester {
}
