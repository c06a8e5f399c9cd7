/*
 * Shows short toasts. An instance reuses the single Toast made in its constructor and swaps in new
 * text on each showText call. showToast makes a one-off toast and skips null or empty messages.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.valdanor.common.Assertions;

public class ToastHelper {

	private Toast cancel;
	public ToastHelper(Context context) {
		cancel = Toast.makeText(context, "test", Toast.LENGTH_SHORT);
	}
	
	public void showText(int resId) {
		if (cancel != null) {
			cancel.setText(resId);
			cancel.show();
		}
	}
	
	public void cancel() {
		if (cancel!=null)
			cancel.cancel();
	}


	public static void showToast(final Context context, final String msg) {
		Assertions.assertNotNull(context);
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
