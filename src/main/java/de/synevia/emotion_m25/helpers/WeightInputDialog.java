/*
 * Builds a weight dialog from a layout, converting the stored gram value into the active unit for
 * display. The text entered when either button is pressed is parsed and handed to the listener.
 * The value stays in the displayed unit and is not converted back to grams.
 */
package de.synevia.emotion_m25.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.tour.TourManager;

/**
 * Asks for the user's weight in the active unit (kg, or lb for unit 1), prefilled with the stored
 * weight. Both buttons report the entry; an empty or non-numeric entry reports nothing.
 */
public class WeightInputDialog implements DialogInterface.OnClickListener {

    /**
     * Null until show is called. Each call to show replaces it with a new dialog.
     */
    public AlertDialog mAlert;
    private AlertDialog.Builder mBuilder;
    private WeightInputListener mWeightInputListener;
    private EditText mInput;

    public interface WeightInputListener {
        void onWeightInput(DialogInterface dialog, int which, double value);
    }

    public WeightInputDialog(Context parent, WeightInputListener listener) {
        View myView = LayoutInflater.from(parent).inflate(R.layout.dialogs_weight_input, null);
        mInput = myView.findViewById(R.id.weightInput);
        // Active unit 1 means pounds; any other value is treated as kilograms.
        boolean pounds = M25Application.getApplication().getActiveUnit() == 1;
        ((TextView) myView.findViewById(R.id.weightUnit)).setText(pounds ? R.string.lb : R.string.kg);

        // stored in grams
        double weight = parent.getSharedPreferences(parent.getString(R.string.pref_key_filename), Context.MODE_PRIVATE)
                .getInt(parent.getString(R.string.pref_key_userWeight), TourManager.DEFAULT_WEIGHT) * 0.001;
        // Example: a stored 75000 g gives 75.0 kg, and 75.0 × 2.20462 gives 165.3 lb.
        if (pounds)
            weight *= 2.20462;
        // The default locale may format the decimal with a comma, so the comma is replaced to
        // match the parsing in onClick.
        mInput.setText(String.format("%.1f", weight).replace(",", "."));

        mBuilder = new AlertDialog.Builder(parent);
        mBuilder.setTitle(R.string.my_weight);
        mBuilder.setView(myView);
        mBuilder.setPositiveButton(R.string.ok, this);
        mBuilder.setNegativeButton(R.string.cancel, this);
        mWeightInputListener = listener;
    }

    public void show() {
        mAlert = mBuilder.create();
        mAlert.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        double value;
        try {
            // A comma typed by the user is accepted as the decimal point. An empty field throws
            // NumberFormatException, just like other text.
            value = Double.parseDouble(mInput.getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
            return;
        }
        // The listener tells OK from Cancel by which. Cancel still delivers the parsed value.
        mWeightInputListener.onWeightInput(dialog, which, value);
    }
}
