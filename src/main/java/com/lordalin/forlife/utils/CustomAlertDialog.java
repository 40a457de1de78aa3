/*
 * Static helpers that build the app's AlertDialogs. One is a spinner that cannot be cancelled,
 * which the caller keeps and dismisses. The others are message dialogs, shown at once, with either
 * one neutral button or a positive and a negative button. The error shortcuts pass string
 * resources into the neutral form, so every error dialog looks the same.
 */
package com.lordalin.forlife.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import com.lordalin.forlife.R;

/**
 * The app's dialogs: a loading spinner, and message dialogs with one or two buttons.
 */
public class CustomAlertDialog {

    /**
     * A spinner that cannot be cancelled; the caller shows and dismisses it.
     */
    public static AlertDialog createLoadingDialog(Context context) {
        // The dialog has no message, only a ProgressBar view; the tests tell the spinner apart
        // from message dialogs by this.
        return new AlertDialog.Builder(context)
                .setView(new ProgressBar(context))
                .setCancelable(false)
                .create();
    }

    /**
     * Here the button labels are string resource ids, while the neutral forms take plain text.
     */
    public static void openDialog(Context context, String message, int positiveRes, int negativeRes,
                                  DialogInterface.OnClickListener positive,
                                  DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveRes, positive)
                .setNegativeButton(negativeRes, negative)
                .show();
    }

    public static void openNeutralDialog(Context context, String message, String button) {
        // A null listener gives a button that only closes the dialog.
        openNeutralDialogWithListener(context, message, button, null);
    }

    public static void openNeutralDialogWithListener(Context context, String message, String button,
                                                     DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(button, listener)
                .show();
    }

    public static void openDialogConnectionError(Context context) {
        openNeutralDialog(context, context.getString(R.string.err_connection), context.getString(R.string.txt_ok));
    }

    public static void openDialogUnknownError(Context context) {
        openNeutralDialog(context, context.getString(R.string.err_unknown), context.getString(R.string.txt_ok));
    }
}
