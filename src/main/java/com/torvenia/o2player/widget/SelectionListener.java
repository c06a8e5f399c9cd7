/*
 * Callback that receives the chosen value as a String when a selection is made.
 */
package com.torvenia.o2player.widget;

public interface SelectionListener {
    void onSelected(String selectionValue);
}
