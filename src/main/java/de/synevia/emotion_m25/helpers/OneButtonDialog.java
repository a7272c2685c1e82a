/*
 * Shows at once a non-cancelable dialog whose only button, labelled by a string resource id, sits
 * in the negative slot and reports to listener. The overloads differ only in the optional title.
 * Back presses do not close the dialog, so the returned reference lets the caller dismiss it.
 */
package de.synevia.emotion_m25.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class OneButtonDialog {
    
    public static AlertDialog show(Context context, String message, int buttonTxt, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false).setNegativeButton(buttonTxt, listener);
        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    public static AlertDialog show(Context context, String title, String message, int buttonTxt, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setTitle(title).setCancelable(false).setNegativeButton(buttonTxt, listener);
        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }
}
