/*
 * Wraps a single int index that is set once at construction and is read-only afterwards.
 */
package com.torvenia.o2player.model;

public class IndexHolder {

    private int index;

    public IndexHolder(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
