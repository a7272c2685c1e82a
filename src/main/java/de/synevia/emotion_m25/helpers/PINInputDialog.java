/*
 * Wraps an AlertDialog around an inflated layout holding the EditText strInput, with numbersOnly
 * choosing the numeric or the text variant. The constructor configures a builder, the setters
 * adjust the builder or the field, and show creates a new dialog from the builder each time. OK
 * and Cancel both call onClick, which passes the button code and the field to the listener, so the
 * listener must tell them apart by which.
 */
package de.synevia.emotion_m25.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import de.synevia.emotion_m25.R;

/**
 * Class to handle PINInput Dialog, which contains {@link EditText}
 *
 */

public class PINInputDialog implements DialogInterface.OnClickListener {

    /**
     * Null until show runs; dismiss checks for this, so calling it earlier does nothing.
     */
    public AlertDialog mAlert;
    private AlertDialog.Builder mBuilder;
    private PINInputListener mStringInputListener;
    private EditText mInput;
    private View myView;
    private Context mContext;

    public interface PINInputListener {
        void onStringInput(DialogInterface di, int which, EditText pInput);
    }

    public PINInputDialog(Context parent, String title, String question, PINInputListener listener, boolean numbersOnly){
        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(numbersOnly) myView = inflater.inflate(R.layout.dialogs_pin_input_numbers, null);
        else myView = inflater.inflate(R.layout.dialogs_pin_input_text, null);

        mContext = parent;
        mBuilder = new AlertDialog.Builder(parent);
        mBuilder.setTitle(title);
        mBuilder.setMessage(question);
        mBuilder.setCancelable(false);
        mBuilder.setView(myView);
        mBuilder.setPositiveButton(R.string.ok, this);
        mBuilder.setNegativeButton(R.string.cancel, this);
        mInput = myView.findViewById(R.id.strInput);
        mStringInputListener = listener;
    }

    public void dismiss() {
        if (mAlert != null) {
            mAlert.dismiss();
        }
    }

    /**
     * setInputType replaces the field's whole input type with this value, overriding whatever the
     * inflated layout declared.
     */
    public void setInputTypeNumbers()
    {
        EditText userInput = myView.findViewById(R.id.strInput);
        userInput.setInputType(0x00000002);
    }

    /**
     * Changes only the builder, so it affects only dialogs created by a later show.
     */
    public void setIcon(Drawable d){
        mBuilder.setIcon(d);
    }

    public void setHint(String h){
        EditText input = myView.findViewById(R.id.strInput);
        input.setHint((h));
    }

    public void show() {
        mAlert = mBuilder.create();
        // Asks for the soft keyboard to be shown when the dialog window gains focus.
        mAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mAlert.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mStringInputListener.onStringInput(dialog, which, mInput);
    }


}
