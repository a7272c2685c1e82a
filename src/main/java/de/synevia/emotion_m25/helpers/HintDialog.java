package de.synevia.emotion_m25.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.synevia.emotion_m25.R;

public class HintDialog {

    /**
     * Shows the message under the title "Hint" with one OK button. The listener may be null; the
     * OK button closes the dialog either way.
     */
    public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, listener);
        builder.setTitle(R.string.hint);
        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }
}
