/*
 * Builds the app's two kinds of dialog: a spinner shown while work runs, with a helper that closes
 * it, and a message dialog whose single button hands control back to the caller.
 */
package com.lormevex.minute;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    /**
     * A spinner that the user cannot cancel; callers set its message and show it.
     */
    public static ProgressDialog create(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Indeterminate and not cancelable, so the back button cannot close it; only
        // dismissProgressDialog or a direct dismiss does.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static void dismissProgressDialog(ProgressDialog progressDialog) {
        // Accepts null and a dialog that is already closed, so callers may call this more than
        // once.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the message; its only button runs onClose.
     */
    public static Dialog errorDialog(Context context, String message, final Runnable onClose) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onClose must not be null; the dialog closes itself after the click.
                        onClose.run();
                    }
                })
                .create();
    }
}
