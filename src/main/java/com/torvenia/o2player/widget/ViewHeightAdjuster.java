/*
 * Keeps a view's layout height equal to the height of its window's visible display frame, checking
 * again after every global layout pass; attach is the only entry point.
 */
package com.torvenia.o2player.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class ViewHeightAdjuster {

    public static void attach(View contentView) {
        // No reference is kept here; the layout listener registered in the constructor holds the
        // new object.
        new ViewHeightAdjuster(contentView);
    }

    private View contentView;
    private ViewGroup.LayoutParams layoutParams;
    private int lastHeight;

    private ViewHeightAdjuster(View contentView) {
        this.contentView = contentView;
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        adjustHeight();
                    }
                });
        // Read once, so the view must already have layout params or adjustHeight fails.
        layoutParams = this.contentView.getLayoutParams();
    }

    // main logic - adjust contentView's height based on the size of
    // visible window
    private void adjustHeight() {
        int visibleHeight = computeVisibleHeight();

        // requestLayout triggers another layout pass, so only a change is applied; for example a
        // frame with top 75 and bottom 1200 gives 1125, which is set once.
        if (visibleHeight != lastHeight) {
            layoutParams.height = visibleHeight;
            contentView.requestLayout();
            lastHeight = visibleHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
