/*
 * Lets the user pick the automatic shutoff time in hours and minutes with two number pickers. On
 * each resume, while the dealer activity reports this fragment as active, the pickers show the
 * current time read from the left wheel data. Apply converts the selection to seconds and queues
 * it as a pending change in M25Communication. The Apply button starts disabled and grey, turns
 * enabled and blue after any picker change, and is disabled again once a value is queued. The
 * picker listeners hold the selection between 0:05 and 10:00.
 */
package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25DealerActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;

public class AutoOffEditFragment extends Fragment {



    LayoutInflater mInflater;

    ViewGroup mContainer;

    AutoOffEditFragment mDriveProfileEditFragment;

    private View mRootview;

    // Fragment UI elements
    private Button btnApply;

    private TextView tvLabelHeading;

    private TextView tvLabelHours;

    private TextView tvLabelMinutes;

    private NumberPicker npHours;

    private NumberPicker npMinutes;

    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        sharedPreferences = this.getActivity().getSharedPreferences(this.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

        mInflater = inflater;
        mContainer = container;
        mDriveProfileEditFragment = this;

        mRootview = inflater.inflate(R.layout.fragment_auto_off_edit, container, false);

        btnApply = mRootview.findViewById(R.id.btnApply);

        tvLabelHeading = mRootview.findViewById(R.id.tvAutoOffTime);
        tvLabelHours = mRootview.findViewById(R.id.tvLabelHours);
        tvLabelMinutes = mRootview.findViewById(R.id.tvLabelMinutes);


        npHours = mRootview.findViewById(R.id.npHours);
        // Blocking descendant focus keeps the picker's text field from gaining focus, so values
        // are chosen by scrolling rather than typing.
        npHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        npMinutes = mRootview.findViewById(R.id.npMinutes);
        npMinutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        // Builds the 60 labels matching the minute range 0..59 set below, padding single digits,
        // e.g. 7 becomes "07".
        String[] displayedValues = new String[60];
        for (int i = 0; i < 60; i++) {
            String label = Integer.toString(i);
            if(label.length() < 2) {
                label = "0" + label;
            }

            displayedValues[i] = label;
        }

        npMinutes.setDisplayedValues(displayedValues);


        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(59);

        npHours.setMinValue(0);
        // Ten hours is the upper limit of the selectable time.
        npHours.setMaxValue(10);

        npMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                btnApply.setEnabled(true);
                btnApply.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.emotion_blue));

                // Picking any nonzero minute while hours are at 10 lowers the hours to 9. For
                // example, 10:00 with minutes moved to 15 becomes 9:15, so the total never passes
                // ten hours.
                if(newVal > 0 && npHours.getValue() == npHours.getMaxValue()) {
                    npHours.setValue(npHours.getValue()-1);
                }
                // With zero hours, minutes below 5 snap to 5, giving the 0:05 minimum.
                if(newVal < 5 && npHours.getValue() == 0) {
                    npMinutes.setValue(5);
                }


            }
        });

        npHours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                btnApply.setEnabled(true);
                btnApply.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.emotion_blue));

                // Reaching 10 hours clears the minutes, so the maximum is exactly 10:00.
                if(newVal == npHours.getMaxValue()) {
                    npMinutes.setValue(npMinutes.getMinValue());
                }

                // Dropping to zero hours with fewer than 5 minutes raises the minutes to 5, e.g.
                // 1:02 becomes 0:05.
                if(newVal == 0 && npMinutes.getValue() < 5) {
                    npMinutes.setValue(5);
                }
            }
        });

        btnApply.setEnabled(false);
        btnApply.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sub_heading_units_grey));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The change is refused while the chair is in standby or a system-mode change is
                // pending. Only a hint is shown, and the button stays enabled so the user can
                // retry.
                if(M25Wheelchair.getInstance().isInStandbyMode() || (M25Communication.getInstance().isChangeSystemModePending()) ) {
                    HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
                } else {
                    // immediately disable the button
                    btnApply.setEnabled(false);
                    btnApply.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sub_heading_units_grey));

                    // read the current value
                    int hours = npHours.getValue();
                    int minutes = npMinutes.getValue();

                    // For example, 1 hour 30 minutes gives 3600 + 1800 = 5400 seconds, and the
                    // 10:00 maximum gives 36000.
                    Integer seconds = new Integer(hours*3600 + minutes*60);

                    // The value is only marked as pending here; sending it is left to the
                    // communication layer.
                    M25Communication.getInstance().setChangeAutoShutoffTimePending(seconds);

                }

            }
        });

        return mRootview;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the pickers and labels every time the fragment becomes visible again.
        updateFragment();
    }

    private void updateFragment() {
        try {
            // only execute when active
            if(((M25DealerActivity)this.getActivity()).getActiveFragment() == M25DealerActivity.FragmentIndex.AUTO_OFF_TIME) {

                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTimeValues();
                        setLocalizedTexts();
                    }
                });

            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setTimeValues() {
        int seconds = M25Wheelchair.getInstance().getLeftWheelData().getAutoShutoffTime();

        // Clamps to the picker limits. For example, 5400 seconds gives 1 hour and (5400 - 3600) /
        // 60 = 30 minutes, while leftover seconds under a minute are dropped.
        int hours = Math.min(seconds/3600, 10);
        int minutes = Math.min( (seconds-hours*3600) / 60, 59);

        npHours.setValue(hours);
        npMinutes.setValue(minutes);
    }

    private void setLocalizedTexts() {
        try {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Texts come from string resources, so they resolve in the device's current
                    // locale each time the fragment resumes.
                    tvLabelHeading.setText(R.string.autoOffTime);
                    btnApply.setText(R.string.apply);

                    tvLabelHours.setText(R.string.hours);
                    tvLabelMinutes.setText(R.string.minutes);
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }




}
