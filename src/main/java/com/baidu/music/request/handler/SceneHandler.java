package com.baidu.music.request.handler;

/**
 * Handles the songs of a scene for a list manager. The list managers hold one each; it declares no call of its own.
 */
public interface SceneHandler {
}
