/*
 * EditText that takes the app's font from O2FontTextView.applyFont right after construction, in
 * both the code and the layout constructors.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's font (see {@link O2FontTextView}).
 */
public class O2FontEditText extends EditText {

    public O2FontEditText(Context context) {
        super(context);
        O2FontTextView.applyFont(this);
    }

    public O2FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        O2FontTextView.applyFont(this);
    }
}
