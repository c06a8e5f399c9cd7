package com.torvenia.o2player.widget;

import android.view.View;

/**
 * Shows and hides views; a null view is ignored.
 */
public class ViewVisibility {

    /**
     * Sets VISIBLE whatever the earlier state was, INVISIBLE or GONE.
     */
    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the view without keeping its space (GONE).
     */
    public static void hide(View view) {
        // A null view is skipped, so callers need no check.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
