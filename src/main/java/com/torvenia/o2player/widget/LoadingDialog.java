package com.torvenia.o2player.widget;

import android.content.Context;

/**
 * The waiting dialog of the screens that load data: a {@link WindowLayoutDialog} with show/hide
 * calls that do nothing when it is already in that state.
 */
public class LoadingDialog extends WindowLayoutDialog {

    public LoadingDialog(Context context, boolean cancelable) {
        // Whether a touch outside closes the dialog follows cancelable, as create shows.
        super(context, cancelable);
    }

    /**
     * A waiting dialog that a touch outside it closes.
     */
    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context, true);
    }

    public void showLoading() {
        showSafely();
    }

    public void hideLoading() {
        dismissSafely();
    }
}
