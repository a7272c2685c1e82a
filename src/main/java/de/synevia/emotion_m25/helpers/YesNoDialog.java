/*
 * Shows non-cancelable Yes/No dialogs and remembers the most recent one, so that code without a
 * reference to it can close it through dismissYesNoDialog.
 */
package de.synevia.emotion_m25.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.synevia.emotion_m25.R;

public class YesNoDialog {

    /**
     * The dialog shown last, kept so dismissYesNoDialog can close it from elsewhere.
     */
    private static AlertDialog mLastDialog;

    /**
     * Yes reports BUTTON_POSITIVE and No BUTTON_NEGATIVE to the listener. Not cancelable.
     */
    public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener listener)
    {
        // Passes a null title, so the dialog shows only the message.
        return show(context, null, message, listener);
    }

    public static AlertDialog show(Context context, String title, String message, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener);
        AlertDialog alert = builder.create();
        alert.show();
        // Each call overwrites the remembered dialog, so only the newest can be dismissed this
        // way; earlier ones stay open.
        mLastDialog = alert;

        return alert;
    }

    public static void dismissYesNoDialog()
    {
        // Does nothing when no dialog has been shown since the last dismiss.
        if (mLastDialog != null) {
            if (mLastDialog.isShowing())
                mLastDialog.dismiss();
            // Cleared even when the dialog was already closed, so the dialog is not kept
            // referenced.
            mLastDialog = null;
        }
    }
}
