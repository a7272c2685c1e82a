/*
 * Builds and shows at once a non-cancelable alert with a title, a message and a single positive OK
 * button routed to listener. It returns the dialog so the caller can dismiss it, since back
 * presses do not close it.
 */
package de.synevia.emotion_m25.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.synevia.emotion_m25.R;

public class OKDialog {

    public static AlertDialog show(Context context, String title, String message, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, listener);
        builder.setTitle(title);
        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }
}
