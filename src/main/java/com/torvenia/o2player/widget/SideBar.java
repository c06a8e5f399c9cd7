/*
 * Draws 27 index letters in equal horizontal bands down the view's height and maps a touch's y
 * position to one band. The chosen field links touch and drawing: onTouchEvent sets it and reports
 * a newly touched letter to the listener and the letter view, resets it to -1 on lift or cancel,
 * then invalidates so that onDraw paints the chosen letter white and bold.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Column of the letters A-Z and '#' beside an alphabetical list. Touching or sliding over a
 * letter tells the listener and shows the letter in the given text view until the finger lifts.
 */
public class SideBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView letterView;
    /**
     * Index into LETTERS of the letter under the finger, or -1 while nothing is touched.
     */
    private int chosen = -1;
    private final Paint paint = new Paint();

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view that shows the touched letter in large type; it is hidden when the touch ends.
     */
    public void setTextView(TextView textView) {
        letterView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Each letter gets an equal band; the text size is 80% of the band or of the width,
        // whichever is smaller, so letters fit both ways.
        float slot = height / (float) LETTERS.length;
        paint.setAntiAlias(true);
        paint.setTextSize(Math.min(slot * 0.8f, width * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.WHITE : Color.GRAY);
            paint.setFakeBoldText(i == chosen);
            float x = (width - paint.measureText(LETTERS[i])) / 2;
            // Baseline at the bottom of band i: with a height of 540 each band is 20, so letter 0
            // sits at y=20.
            float y = slot * i + slot;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The y position scaled to a band: with a height of 540, y=100 gives 100/540*27 = 5, the
        // letter F.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                if (letterView != null) {
                    letterView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // Only a change of band reports, so sliding within one letter doesn't repeat the
                // callback, and indexes past either end are dropped.
                if (index != chosen && index >= 0 && index < LETTERS.length) {
                    chosen = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (letterView != null) {
                        letterView.setText(LETTERS[index]);
                        letterView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        invalidate();
        // Returning true keeps the gesture's later move and up events coming to this view.
        return true;
    }
}
