package com.torvenia.o2player.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.Button;

import com.torvenia.o2player.R;

/**
 * AlertDialog builder in the app's dialog style. The dialog it creates is shown at once with the
 * app's button colour, so callers may end the chain with either create() or show().
 */
public class ThemedAlertDialog extends AlertDialog.Builder {

    /**
     * Wrapping the context applies the AlertDialogCustom style to every dialog this builder makes.
     */
    public ThemedAlertDialog(Context context) {
        super(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // The dialog is shown here, so create() already puts it on screen.
        styleButtons(getContext(), dialog);
        return dialog;
    }

    /**
     * Shows the dialog and paints its positive and negative buttons in the app's accent colour.
     */
    public static void styleButtons(Context context, AlertDialog dialog) {
        // getButton returns null until the dialog has been shown, so showing must come before
        // colouring.
        dialog.show();
        int color = context.getResources().getColor(R.color.yellow_special);
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < which.length; i++) {
            Button button = dialog.getButton(which[i]);
            // A dialog built without a positive or negative button simply skips that one.
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }
}
