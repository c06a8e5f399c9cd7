/*
 * Search bar widget that inflates an edit field and a cancel button and reports their events
 * through a StateListener. The textWatcher field relays text changes and show, hide and search
 * events to whichever listener was set most recently, so callers may set or replace it at any
 * time. A touch-down outside the cancel button's padded area opens the field for editing and
 * brings up the keyboard. The cancel button first clears any text and then reports hidden. The
 * keyboard's search action ends in onSearch.
 */
package com.veltarex.widget.searchbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltarex.widget.R;

public class SearchBarView extends LinearLayout {

    StateListener stateListener;
    EditText searchEdit;
    Button cancelButton;
    // Forwards all callbacks to the externally set listener, if any
    StateListener textWatcher = new StateListener(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (stateListener != null) {
                stateListener.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (stateListener != null) {
                stateListener.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (stateListener != null) {
                stateListener.afterTextChanged(s);
            }
        }

        @Override
        public void onShown(EditText edit) {
            if (stateListener != null) {
                stateListener.onShown(edit);
            }
        }

        @Override
        public void onHidden(EditText edit) {
            if (stateListener != null) {
                stateListener.onHidden(edit);
            }
        }

        @Override
        public boolean onSearch(EditText edit) {
            if (stateListener != null) {
                return stateListener.onSearch(edit);
            }
            // With no listener set, false is returned, so the editor action is treated as
            // unhandled.
            return false;
        }
    };
    InputMethodManager inputMethodManager;
    Context context;

    public SearchBarView(Context context) {
        this(context, null);
    }

    public SearchBarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Inflation must come before the findViewById calls below, because both views come from
        // this layout attached to this view.
        inflate(context, R.Layout.widget_searchbar_edit, this);

        searchEdit = (EditText)findViewById(R.Id.search_edit);
        cancelButton = (Button)findViewById(R.Id.cancel_btn);

        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onCancel();
            }
        });

        // Text changes go through textWatcher rather than the listener itself, so a listener set
        // later still receives them.
        searchEdit.addTextChangedListener(textWatcher);
        // Requests a search key on the keyboard. The editor listener below reacts only to that
        // action id and returns false for any other id, so default handling continues.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return textWatcher.onSearch(searchEdit);
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent ev){
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Touches near the cancel button are handled normally
        if(x> (int) cancelButton.getLeft()-30 && x < (int) cancelButton.getRight()+30 &&
	    y > (int) cancelButton.getTop()-30 && y < (int) cancelButton.getBottom()+30){
            return super.dispatchTouchEvent(ev);
        }
        // Any other touch-down is consumed without calling super, so child views such as the edit
        // field never receive it. With the 30 px margin, a tap 40 px left of the button opens the
        // edit field, while a tap 20 px left reaches the button.
        if(ev.getAction()== MotionEvent.ACTION_DOWN){
            showEdit();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows the cancel button and enables and focuses the field each time a touch-down reaches it.
     * The keyboard toggle is posted 200 ms later, after the focus request.
     */
    private void showEdit() {
        textWatcher.onShown(searchEdit);
        cancelButton.setVisibility(VISIBLE);
        searchEdit.setEnabled(true);
        searchEdit.setFocusable(true);
        searchEdit.requestFocus();
        searchEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    /**
     * When the field has text, pressing cancel only clears it, which fires the text-change
     * callbacks. onHidden is reported only when the field is already empty, so hiding takes two
     * presses if text is present.
     */
    private void onCancel() {
        if (!TextUtils.isEmpty(searchEdit.getText())) {
            searchEdit.setText(null);
        } else {
            textWatcher.onHidden(searchEdit);
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops all forwarding.
     */
    public void setOnSearchBarStateChnagedListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * The value returned by onSearch becomes the result of onEditorAction, so true marks the
     * search action as handled.
     */
    public interface StateListener extends TextWatcher {
        void onShown(EditText edit);

        void onHidden(EditText edit);

        /**
         *
         * @param edit 搜索框
         * @return true 表示已处理搜索事件，其他继续进行搜索逻辑
         */
        boolean onSearch(EditText edit);
    }

}
