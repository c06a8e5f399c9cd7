/*
 * Drives a SearchBarView inside a Robolectric activity with real touch, key and editor-action
 * input, and records each listener callback as a string in one list. The single assertion then
 * checks which callbacks fire and their order. Setup and each tap drain the main looper, so posted
 * work has run before the next input.
 */
package com.veltarex.widget.searchbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.veltarex.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search bar tells its listener when it is touched open, when the text changes as the user
 * types, and when cancel is pressed: first the text is cleared, then the bar is hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchBarViewTest {

    /**
     * Sends a down and then an up 50 ms later at the centre of target, using its bounds relative
     * to its parent; a view at left 10 and width 100 is hit at x = 10 + 50 = 60.
     */
    private static void tap(View root, View target) {
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // Runs what the touch posted to the main looper, such as the click that a view's up event
        // posts, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typingAndCancellingAreReportedToTheListener() {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so the views are laid out and can take touches.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        SearchBarView bar = new SearchBarView(activity);
        // A fixed 320 by 60 size gives the bar's children nonzero bounds for tap to aim at.
        activity.setContentView(bar, new FrameLayout.LayoutParams(320, 60));
        shadowOf(Looper.getMainLooper()).idle();
        // Each callback appends one entry, so the list keeps both what was reported and in what
        // order.
        final List<String> events = new ArrayList<>();
        bar.setOnSearchBarStateChnagedListener(new SearchBarView.StateListener() {
            public void onShown(EditText edit) {
                events.add("shown");
            }

            public void onHidden(EditText edit) {
                events.add("hidden");
            }

            public boolean onSearch(EditText edit) {
                events.add("search " + edit.getText());
                return true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Records the whole text after each change, so typing h and then i gives "text
                // 'h'" and then "text 'hi'".
                events.add("text '" + s + "'");
            }
        });
        EditText edit = (EditText) bar.findViewById(R.Id.search_edit);
        View cancel = bar.findViewById(R.Id.cancel_btn);

        tap(bar, edit);
        // Each key is sent as a down and an up; the expected list has one text entry per key, not
        // one per event.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        // Stands in for the keyboard's search key; the assertion expects it to reach onSearch with
        // the text "hi".
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Cancel is tapped twice, and the assertion requires that together the two taps add
        // exactly "text ''" and then "hidden".
        tap(bar, cancel);
        tap(bar, cancel);

        assertEquals(Arrays.asList("shown", "text 'h'", "text 'hi'", "search hi", "text ''", "hidden"), events);
    }
}
