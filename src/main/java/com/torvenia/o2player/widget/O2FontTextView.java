package com.torvenia.o2player.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torvenia.o2player.common.ToastUtils;

/**
 * TextView in the app's font. The font comes from the shared cache in ToastUtils; when the font
 * asset is missing the view keeps the system font.
 */
public class O2FontTextView extends TextView {

    public O2FontTextView(Context context) {
        super(context);
        applyFont(this);
    }

    public O2FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this);
    }

    /**
     * Sets the app's font on the view, keeping its bold/italic style. Used by the whole O2Font
     * family.
     */
    static void applyFont(TextView view) {
        // In the layout editor preview the view keeps its default font.
        if (view.isInEditMode()) {
            return;
        }
        // Null when the font asset is missing; the view then keeps its current font.
        Typeface font = ToastUtils.getTypeface();
        if (font != null) {
            Typeface current = view.getTypeface();
            // Passing the current style keeps bold text bold. A view with no typeface gets NORMAL.
            view.setTypeface(font, current == null ? Typeface.NORMAL : current.getStyle());
        }
    }
}
