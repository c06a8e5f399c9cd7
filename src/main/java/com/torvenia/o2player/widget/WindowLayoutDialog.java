/*
 * Dialog with the window_layout content and alert theme; outside-touch dismissal follows the
 * cancelable argument, while back-key cancelling is always on.
 */
package com.torvenia.o2player.widget;

import android.app.Dialog;
import android.content.Context;

import com.torvenia.o2player.R;

public class WindowLayoutDialog extends Dialog {

    public WindowLayoutDialog(Context context, boolean cancelable) {
        super(context, R.style.theme_dialog_alert);
        setContentView(R.layout.window_layout);
        setCanceledOnTouchOutside(cancelable);
        setCancelable(true);
    }

    /**
     * Show and dismiss each check isShowing first, so repeated calls do nothing.
     */
    public void showSafely() {
        if (!isShowing()) {
            show();
        }
    }

    public void dismissSafely() {
        if (isShowing()) {
            dismiss();
        }
    }
}
