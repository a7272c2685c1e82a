/*
 * Reads a chosen number of entries from the wheels' error memory and shows them for one wheel at a
 * time, ordered by occurrence. The read button passes the current amount and this fragment as
 * callback to the read helper. When the helper reports success, displayErrors copies both wheels'
 * error lists from the wheelchair singleton, sorts them and writes the selected wheel's entries
 * into the text field on the UI thread. The wheel buttons and sort arrows change fragment state
 * and re-render at once. The amount steppers only change the count requested by the next read.
 */
package de.synevia.emotion_m25.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.parameters.M25ErrorMemoryReadHelper;
import de.synevia.emotion_m25.parameters.WheelError;

import java.util.ArrayList;
import java.util.Collections;

public class M25ErrorMemoryFragment extends Fragment implements M25ErrorMemoryReadHelper.ErrorMemoryReadCallback {

    /**
     * Created on the first getInstance call and reused afterwards, so the selected wheel, sort
     * order and amount persist between showings.
     */
    private static M25ErrorMemoryFragment mInstance;

    private Button btnReadErrors;
    private EditText etErrorHistory;
    private TextView tvAmount, tvDescr;
    private Button btnLeftWheel, btnRightWheel;
    /**
     * Chooses which wheel's list displayErrors renders; it starts true, so the left wheel is shown
     * until the right wheel button is pressed.
     */
    private boolean leftWheelSelected = true;
    /**
     * When false, the list sorted by getOccurance is reversed, so the largest occurrence value is
     * listed first.
     */
    private boolean ascending = false;

    private ImageView ivIncrement, ivDecrement, ivInfo, ivDescending, ivAscending;

    /**
     * Number of errors requested per read; the steppers keep it a multiple of 5 between 5 and 50.
     */
    private int selectedAmount = 5;
    private View mRootView;

    public static M25ErrorMemoryFragment getInstance(){
        if(mInstance == null) mInstance = new M25ErrorMemoryFragment();
        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_errmem, container, false);

        btnReadErrors = mRootView.findViewById(R.id.btnStart);
        btnReadErrors.setOnClickListener(view -> {

            // A read is refused while the chair is in standby or a system mode change is still
            // pending; the user only gets a hint.
            if(M25Wheelchair.getInstance().isInStandbyMode() || M25Communication.getInstance().isChangeSystemModePending()){

                HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
                return;
            }

            // Nothing is displayed here; the entries are rendered once the helper calls
            // onErrorMemoryReadSuccessful on this fragment.
            M25ErrorMemoryReadHelper.getInstance().startReadLastErrors(M25Application.getApplication(), selectedAmount, M25ErrorMemoryFragment.this);
            // The button stays disabled for one second, so taps in that time do nothing. The timer
            // re-enables it on the UI thread and skips this when the fragment has no activity.
            btnReadErrors.setEnabled(false);
            new MyTimer(1000, false, () -> {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {

                    btnReadErrors.setEnabled(true);
                });
            }).start();
        });

        tvDescr = mRootView.findViewById(R.id.tvDescription);

        ivDecrement = mRootView.findViewById(R.id.ivDecrement);
        ivIncrement = mRootView.findViewById(R.id.ivIncrement);
        btnLeftWheel = mRootView.findViewById(R.id.btnLeftWheel);
        btnRightWheel = mRootView.findViewById(R.id.btnRightWheel);
        ivInfo = mRootView.findViewById(R.id.ivInfo);

        ivAscending = mRootView.findViewById(R.id.ivAscending);
        ivDescending = mRootView.findViewById(R.id.ivDescending);

        ivAscending.setOnClickListener(view -> {

            ascending = true;
            displayErrors();
        });

        ivDescending.setOnClickListener(view -> {

            ascending = false;
            displayErrors();
        });

        ivInfo.setOnClickListener(view -> {

            HintDialog.show(getActivity(), getString(R.string.errormemHint), null);
        });


        etErrorHistory = mRootView.findViewById(R.id.editText);

        tvAmount = mRootView.findViewById(R.id.tvErrCount);

        ivDecrement.setOnClickListener(view -> {

            // Example: 10 becomes 5, while 5 becomes max(0, 5) = 5, so the amount never drops
            // below 5.
            selectedAmount = Math.max(selectedAmount - 5, 5);
            tvAmount.setText("" + selectedAmount);
        });

        ivIncrement.setOnClickListener(view -> {

            // Example: 45 becomes 50, while 50 becomes min(55, 50) = 50, so the amount never
            // exceeds 50.
            selectedAmount = Math.min(selectedAmount + 5, 50);
            tvAmount.setText("" + selectedAmount);
        });

        btnLeftWheel.setOnClickListener(view -> {
            leftWheelSelected = true;
            // The selected wheel's button is coloured blue and the other grey before the list is
            // re-rendered for that wheel.
            btnLeftWheel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.emotion_blue));
            btnRightWheel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.actionbar_bg_grey));
            displayErrors();
        });

        btnRightWheel.setOnClickListener(view -> {
            leftWheelSelected = false;
            btnLeftWheel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.actionbar_bg_grey));
            btnRightWheel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.emotion_blue));
            displayErrors();
        });

        setLocalizedTexts();

        // Missing wheel data makes one of these calls throw; the exception is swallowed and any
        // serial label not yet set keeps its layout text.
        try {
            TextView tvSerialLW = mRootView.findViewById(R.id.serialLW);
            String serial = M25Wheelchair.getInstance().getLeftWheelData().getSerial();
            tvSerialLW.setText(serial);

            TextView tvSerialRW = mRootView.findViewById(R.id.serialRW);
            serial = M25Wheelchair.getInstance().getRightWheelData().getSerial();
            tvSerialRW.setText(serial);
        }
        catch (Exception e){

            //show nothing
        }
        return mRootView;
    }

    /**
     * Restores the string resources and the current amount, and resets the history field to the
     * empty text. A list shown earlier is therefore cleared each time the fragment is unhidden,
     * until the next read or re-render.
     */
    private void setLocalizedTexts(){

        try {
            // With no activity attached, getActivity returns null and the resulting exception is
            // only printed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvAmount.setText("" + selectedAmount);
                    tvDescr.setText(R.string.readErrorMemory);
                    btnReadErrors.setText(R.string.read_out);
                    btnLeftWheel.setText(R.string.left_wheel);
                    btnRightWheel.setText(R.string.right_wheel);
                    etErrorHistory.setText(R.string.empty_text);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // Only showing the fragment again refreshes the texts; hiding it changes nothing.
        if(!hidden){

            setLocalizedTexts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onErrorMemoryReadSuccessful() {

        displayErrors();
    }

    /**
     * Builds one string from the selected wheel's errors, separating entries with a blank line,
     * and shows it. Sorting, reversing and wheel choice all happen here, so every state change
     * simply calls this again.
     */
    private void displayErrors(){

        String newErrString = "";
        ArrayList<WheelError> leftErrors = null, rightErrors = null;
        try{
            // Copying into new lists lets the sort and reverse below leave the wheel data's own
            // error lists in their original order.
            leftErrors = new ArrayList<WheelError>(M25Wheelchair.getInstance().getLeftWheelData().getErrorMemory());
            rightErrors = new ArrayList<WheelError>(M25Wheelchair.getInstance().getRightWheelData().getErrorMemory());

            // Example: occurrences 3, 1, 2 sort to 1, 2, 3; with ascending false they are then
            // reversed to 3, 2, 1.
            Collections.sort(leftErrors, (e1, e2) -> e1.getOccurance().compareTo(e2.getOccurance()));
            Collections.sort(rightErrors, (e1, e2) -> e1.getOccurance().compareTo(e2.getOccurance()));
            if(!ascending){

                Collections.reverse(leftErrors);
                Collections.reverse(rightErrors);
            }
        }
        catch (Exception e){

            //no errors yet...
        }

        if(leftWheelSelected){

            // When reading or sorting threw above, the list can still be null. In that case the
            // selected wheel shows an empty field.
            if(leftErrors != null) {
                for (WheelError err : leftErrors) {
                    // Entries whose text is empty are skipped, so they add no blank lines.
                    if (err.toString().length() > 0) {
                        newErrString += err.toString() + "\n\n";
                    }
                }
            }
        }
        else {
            if(rightErrors != null) {
                for (WheelError err : rightErrors) {
                    if (err.toString().length() > 0) {
                        newErrString += err.toString() + "\n\n";
                    }
                }
            }
        }
        String finalStr = newErrString;
        // The text is set on the UI thread because this method also runs from the read callback.
        getActivity().runOnUiThread(() -> {
            etErrorHistory.setText(finalStr);
        });
    }
}
