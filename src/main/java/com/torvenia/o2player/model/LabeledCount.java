/*
 * Pairs a text label with an integer count in public mutable fields.
 */
package com.torvenia.o2player.model;

public class LabeledCount {
    public String label;
    public int count;

    public LabeledCount(String l, int c) {
        this.label = l;
        this.count = c;
    }
}
