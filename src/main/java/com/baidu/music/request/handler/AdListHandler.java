package com.baidu.music.request.handler;

/**
 * Handles the ad entries of a play list. The list managers hold one each; it declares no call of its own.
 */
public interface AdListHandler {
}
