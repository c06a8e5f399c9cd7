package com.torvenia.o2player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the app's font (see {@link O2FontTextView}).
 */
public class O2FontButton extends Button {

    public O2FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font is set after super so the bold or italic style from the attributes is kept.
        O2FontTextView.applyFont(this);
    }
}
