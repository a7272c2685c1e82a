/*
 * Builds and shows non-cancelable confirmation dialogs whose two button labels come from the
 * caller, either as strings with a title or as resource ids without one.
 */
package de.synevia.emotion_m25.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Like YesNoDialog, but with caller-chosen texts: the first text is the positive button, the
 * second the negative one.
 */
public class TwoButtonDialog {

    public static AlertDialog show(Context context, String title, String message, DialogInterface.OnClickListener listener, String positiveTxt, String negativeTxt)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Because the dialog is not cancelable, only a button press closes it. The single listener
        // receives BUTTON_POSITIVE or BUTTON_NEGATIVE in its which argument.
        builder.setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton(positiveTxt, listener)
                .setNegativeButton(negativeTxt, listener);
        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    /**
     * Same dialog as above, but without a title and with string resource ids for the button
     * labels.
     */
    public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener listener, int positiveTxt, int negativeTxt)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(positiveTxt, listener)
                .setNegativeButton(negativeTxt, listener);
        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }
}
