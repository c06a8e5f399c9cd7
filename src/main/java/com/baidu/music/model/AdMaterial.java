package com.baidu.music.model;

/**
 * An ad material reply (the bare error code and message); AdManager keeps a slot for the current
 * one.
 */
public class AdMaterial extends BaseObject {

    /**
     * No fields of its own; only the base error code and message are read.
     */
    private static final long serialVersionUID = 1L;
}
