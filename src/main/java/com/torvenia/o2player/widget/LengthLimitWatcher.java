package com.torvenia.o2player.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.torvenia.o2player.R;

/**
 * Keeps an EditText at no more than maxLength characters: longer input is cut back and a short
 * notice is shown. When a counter view is given it shows "length/maxLength".
 */
public class LengthLimitWatcher implements TextWatcher {
    private final EditText editText;
    private final Context context;
    private final O2FontTextView counterView;
    private final int maxLength;

    public LengthLimitWatcher(EditText editText, Context context, O2FontTextView counterView, int maxLength) {
        this.editText = editText;
        this.context = context;
        this.counterView = counterView;
        this.maxLength = maxLength;
        // Shows the starting text at once, for example "0/20" for an empty field with a limit of
        // 20.
        updateCounter(editText.length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Characters from maxLength on are dropped. Pasting 25 characters with a limit of 20 keeps
        // the first 20.
        if (s.length() > maxLength) {
            // Changing the text calls this watcher again, now with an allowed length.
            s.delete(maxLength, s.length());
            // Puts the cursor at the end of the kept text.
            editText.setSelection(s.length());
            Toast.makeText(context, context.getString(R.string.length_limit_notice, maxLength), Toast.LENGTH_SHORT).show();
        }
        updateCounter(s.length());
    }

    private void updateCounter(int length) {
        if (counterView != null) {
            counterView.setText(length + "/" + maxLength);
        }
    }
}
