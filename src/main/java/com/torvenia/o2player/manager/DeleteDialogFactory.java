/*
 * Builds, without showing, a themed confirm/cancel dialog whose body comes from a layout resource;
 * only the confirm button runs the given listener, while cancel and back just dismiss it.
 */
package com.torvenia.o2player.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.torvenia.o2player.R;

public class DeleteDialogFactory {

    public static AlertDialog createDeleteDialog(Context context, DialogInterface.OnClickListener ok) {
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setView(R.layout.delete_dialog_view)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, ok)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
