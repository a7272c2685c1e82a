/*
 * Shows the travel-functions screen, where the user can switch the wheels to flight mode or
 * discharge both wheel batteries to a target state of charge: 30 for flight and 65 for storage.
 * The click handlers do not change views to reflect the result; they call setters on the
 * M25Communication singleton after checking M25Wheelchair state. updateFragment then derives
 * button labels, colours, enabled states and remaining time from that state. A MyTimer calls
 * updateFragment periodically: onResume and onHiddenChanged(false) start it, and onPause and
 * onHiddenChanged(true) stop it.
 */
package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheel;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.YesNoDialog;

public class TravelFunctionsFragment extends Fragment {

    LayoutInflater mInflater;
    /**
     * Static single instance returned by getInstance, so the same fragment object and its view
     * fields are reused each time the screen is shown.
     */
    private static TravelFunctionsFragment mInstance;
    ViewGroup mContainer;
    TravelFunctionsFragment mTravelFunctionsFragment;
    private View mRootview;
    SharedPreferences sharedPreferences;
    /**
     * Non-null only while a periodic refresh is running; the pause and hide paths stop it and
     * reset it to null.
     */
    private MyTimer screenUpdateTimer;

    private TextView tvFlightMode;
    private TextView tvHeading;
    private TextView tvDrawnBattStorageHeading;
    private TextView tvDrawnBattFlightHeading;
    private TextView tvDrawnBattStorageRemTime;
    private TextView tvDrawnBattFlightRemTime;
    private TextView tvFlyWithEfix;
    private Button btnDrawnBattStorage;
    private Button btnDrawnBattFlight;
    private Button btnFlightMode;
    private ImageView ivArrow1;

    /**
     * The first call creates the fragment and every later call returns that same object.
     */
    public static TravelFunctionsFragment getInstance() {
        if (mInstance == null) {
            mInstance = new TravelFunctionsFragment();
        }
        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

        mInflater = inflater;
        mContainer = container;
        mTravelFunctionsFragment = TravelFunctionsFragment.this;
        mRootview = inflater.inflate(R.layout.fragment_travel_functions, container, false);

        tvFlightMode = mRootview.findViewById(R.id.tvFlightMode);
        tvHeading = mRootview.findViewById(R.id.tvTravelFunctionsHeading);
        tvDrawnBattStorageHeading = mRootview.findViewById(R.id.tvDrawnBatteryStorage);
        tvDrawnBattFlightHeading = mRootview.findViewById(R.id.tvDrawnBatteryFlight);
        tvDrawnBattStorageRemTime = mRootview.findViewById(R.id.tvStorageRemTime);
        tvDrawnBattFlightRemTime = mRootview.findViewById(R.id.tvFlightRemTime);

        btnDrawnBattStorage = mRootview.findViewById(R.id.btnDrawnBatteryStorage);
        btnDrawnBattFlight = mRootview.findViewById(R.id.btnDrawnBatteryFlight);
        tvFlyWithEfix = mRootview.findViewById(R.id.tvFlyWithEfix);
        ivArrow1 = mRootview.findViewById(R.id.ivArrow1);

        btnFlightMode = mRootview.findViewById(R.id.btnActivateFlightMode);
        // The button is disabled and greyed while the Yes/No dialog is open, so further taps
        // cannot open a second dialog; nothing happens unless the chair is out of standby and no
        // system mode change is already pending.
        btnFlightMode.setOnClickListener( (view) ->  {
            if(!M25Wheelchair.getInstance().isInStandbyMode() && !M25Communication.getInstance().isChangeSystemModePending()) {
                btnFlightMode.setEnabled(false);
                btnFlightMode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.sub_heading_units_grey));

                YesNoDialog.show(getContext(), getString(R.string.activateFlightMode), getString(R.string.activateFlightModeQuestion),
                        (dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        // On Yes the flight-mode change is requested and a progress dialog is
                        // shown; the button is re-enabled at once, so it is the pending check in
                        // the click handler that blocks a repeated request.
                        M25Communication.getInstance().setChangeSystemModePending(M25Wheel.SYSTEM_MODE.FLIGHT_MODE);
                        M25Application.getApplication().getMainActivity().showIndeterminateProgressDialog(getString(R.string.flightMode), getString(R.string.please_wait));
                        btnFlightMode.setEnabled(true);
                        btnFlightMode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.emotion_blue));
                    } else {
                        btnFlightMode.setEnabled(true);
                        btnFlightMode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.emotion_blue));
                        // Only the No path resets the button label; the Yes path keeps the current
                        // text.
                        btnFlightMode.setText(R.string.activate);
                    }
                });
            } else {
                HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
            }
        });

        // The text and the arrow below both open the checklist fragment with the same arguments.
        tvFlyWithEfix.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                M25MainActivity mainActivity = (M25MainActivity)getActivity();
                mainActivity.showFragment(M25MainActivity.FragmentIndex.CHECKLISTFRAGMENT, false);
            }
        });

        ivArrow1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                M25MainActivity mainActivity = (M25MainActivity)getActivity();
                mainActivity.showFragment(M25MainActivity.FragmentIndex.CHECKLISTFRAGMENT, false);
            }
        });

        // Each info icon shows an OK dialog with the explanation for its own section.
        mRootview.findViewById(R.id.ivInfoFlightMode).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OKDialog.show(TravelFunctionsFragment.this.getActivity(), getString(R.string.hint), getString(R.string.expl_travel_flightmode), null);
            }
        });

        mRootview.findViewById(R.id.ivInfoDrawnBattFlight).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OKDialog.show(TravelFunctionsFragment.this.getActivity(), getString(R.string.hint), getString(R.string.expl_travel_flight), null);
            }
        });

        mRootview.findViewById(R.id.ivInfoDrawnBattStorage).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OKDialog.show(TravelFunctionsFragment.this.getActivity(), getString(R.string.hint), getString(R.string.expl_travel_store), null);
            }
        });

        // Works as a toggle: if either wheel is already discharging to a target, a stop is
        // requested whatever that target is; otherwise a discharge to 30 is started. Taps while a
        // discharge change is pending do nothing and show no message.
        btnDrawnBattFlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!M25Wheelchair.getInstance().isInStandbyMode() && !M25Communication.getInstance().isChangeSystemModePending()) {
                    if (!M25Communication.getInstance().isChangeDischargingPending()) {
                        if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
                            // stop discharging
                            M25Communication.getInstance().setStopDischargingPending(true);
                        } else {
                            // start discharging
                            int leftWheelSoc = M25Wheelchair.getInstance().getLeftWheelData().getSoc();
                            int rightWheelSoc = M25Wheelchair.getInstance().getRightWheelData().getSoc();
                            // Discharge starts if either wheel is above 30; e.g. left 25 and right
                            // 40 starts it, while both at 30 or below gives the no-discharge hint.
                            // A connected charger also blocks the start.
                            if ((leftWheelSoc > 30) || (rightWheelSoc > 30)) {
                                if (!M25Wheelchair.getInstance().isCharging()) {
                                    M25Communication.getInstance().setDischargeTargetSOCPending(30);
                                } else {
                                    String message = getString(R.string.discharging_not_started_charger);
                                    OKDialog.show(getActivity(), getString(R.string.hint), message, null);
                                }
                            } else {
                                String message = getString(R.string.no_discharge_necessary);
                                OKDialog.show(getActivity(), getString(R.string.hint), message, null);
                            }
                        }
                    }
                } else {
                    HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
                }
            }
        });

        // Same toggle logic as the flight button, but with 65 as the target; updateFragment
        // disables whichever button does not belong to the running discharge, so the stop request
        // comes from the button labelled Cancel.
        btnDrawnBattStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!M25Wheelchair.getInstance().isInStandbyMode() && !M25Communication.getInstance().isChangeSystemModePending()) {
                    if (!M25Communication.getInstance().isChangeDischargingPending()) {
                        if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
                            // stop discharging
                            M25Communication.getInstance().setStopDischargingPending(true);
                        } else {
                            // start discharging
                            int leftWheelSoc = M25Wheelchair.getInstance().getLeftWheelData().getSoc();
                            int rightWheelSoc = M25Wheelchair.getInstance().getRightWheelData().getSoc();
                            // E.g. left 70 and right 50 starts a discharge to 65; both at 65 or
                            // below shows the no-discharge hint.
                            if ((leftWheelSoc > 65) || (rightWheelSoc > 65)) {
                                if (!M25Wheelchair.getInstance().isCharging()) {
                                    M25Communication.getInstance().setDischargeTargetSOCPending(65);
                                } else {
                                    String message = getString(R.string.discharging_not_started_charger);
                                    OKDialog.show(getActivity(), getString(R.string.hint), message, null);
                                }
                            } else {
                                String message = getString(R.string.no_discharge_necessary);
                                OKDialog.show(getActivity(), getString(R.string.hint), message, null);
                            }
                        }
                    }
                } else {
                    HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
                }
            }
        });

        return mRootview;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is stopped and dropped so no refresh runs while the fragment is paused;
        // onResume creates a fresh one.
        if(screenUpdateTimer != null) {
            screenUpdateTimer.stopTimer();
            screenUpdateTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes once right away instead of waiting for the first timer tick. setLocalizedTexts
        // runs afterwards and resets the labels to Start and the remaining times to empty, so the
        // state set by updateFragment only reappears on the next tick.
        updateFragment();
        setLocalizedTexts();

        // Each expiry calls updateFragment; a new timer is built on every resume because onPause
        // discards the old one.
        screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
            @Override
            public void timerExceeded() {
                updateFragment();
            }
        });
        screenUpdateTimer.start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When shown, the view is refreshed and the periodic timer restarted; when hidden, the
        // timer is stopped and cleared.
        if(!hidden) {
            updateFragment();
            setLocalizedTexts();

            // An earlier timer, e.g. one started in onResume, is stopped before the reference
            // is replaced.
            if(screenUpdateTimer != null) {
                screenUpdateTimer.stopTimer();
            }
            screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
                @Override
                public void timerExceeded() {
                    updateFragment();
                }
            });
            screenUpdateTimer.start();
        } else {
            if(screenUpdateTimer != null) {
                screenUpdateTimer.stopTimer();
                screenUpdateTimer = null;
            }
        }
    }

    private void updateFragment() {
        try {
            // The view is updated only when the main activity reports this fragment as the active
            // one. The cast assumes the host is M25MainActivity, and any exception, such as a null
            // activity after detaching, is caught and printed.
            if (((M25MainActivity) (getActivity())).getActiveFragment() == M25MainActivity.FragmentIndex.TRAVEL_FUNCTIONS_FRAGMENT ) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While a discharge change is pending, the views keep their last state
                        // until the request is no longer pending.
                        if (!M25Communication.getInstance().isChangeDischargingPending()) {
                            if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
                                // During Discharging
                                int targetSoC = M25Wheelchair.getInstance().getLeftWheelData().getDischargeTargetSOC();
                                if ((targetSoC <= 0) || (targetSoC > 65)) {
                                    targetSoC = M25Wheelchair.getInstance().getRightWheelData().getDischargeTargetSOC();
                                }

                                // The label is followed by a newline and the longer of the two
                                // wheels' discharge times, formatted by DataHelpers.formatHHMMSS.
                                String remainingTimeText = getString(R.string.finish_in) +
                                                           "\n" +
                                                           DataHelpers.formatHHMMSS(M25Wheelchair.getInstance().getMaximumDischargeTimeOfBothWheels());


                                // Any target other than 30 is shown as a storage discharge: the
                                // storage button becomes an enabled Cancel with the remaining
                                // time, and the flight button is disabled and greyed. A target of
                                // 30 mirrors this for the flight button.
                                if (targetSoC != 30) {
                                    btnDrawnBattFlight.setEnabled(false);
                                    btnDrawnBattStorage.setEnabled(true);

                                    btnDrawnBattFlight.setBackgroundColor(ContextCompat.getColor(TravelFunctionsFragment.this.getActivity(), R.color.sub_heading_units_grey));
                                    btnDrawnBattStorage.setBackgroundColor(ContextCompat.getColor(TravelFunctionsFragment.this.getActivity(), R.color.emotion_blue));

                                    btnDrawnBattFlight.setText(R.string.start);
                                    btnDrawnBattStorage.setText(R.string.cancel);
                                    tvDrawnBattStorageRemTime.setText(remainingTimeText);
                                    tvDrawnBattFlightRemTime.setText("");
                                } else {
                                    btnDrawnBattFlight.setEnabled(true);
                                    btnDrawnBattStorage.setEnabled(false);

                                    btnDrawnBattFlight.setBackgroundColor(ContextCompat.getColor(TravelFunctionsFragment.this.getActivity(), R.color.emotion_blue));
                                    btnDrawnBattStorage.setBackgroundColor(ContextCompat.getColor(TravelFunctionsFragment.this.getActivity(), R.color.sub_heading_units_grey));

                                    btnDrawnBattFlight.setText(R.string.cancel);
                                    btnDrawnBattStorage.setText(R.string.start);
                                    tvDrawnBattStorageRemTime.setText("");
                                    tvDrawnBattFlightRemTime.setText(remainingTimeText);
                                }
                            } else {
                                // Not during discharging
                                btnDrawnBattFlight.setText(R.string.start);
                                btnDrawnBattStorage.setText(R.string.start);
                                tvDrawnBattStorageRemTime.setText("");
                                tvDrawnBattFlightRemTime.setText("");

                                btnDrawnBattFlight.setEnabled(true);
                                btnDrawnBattStorage.setEnabled(true);

                                btnDrawnBattFlight.setBackgroundColor(ContextCompat.getColor(TravelFunctionsFragment.this.getActivity(), R.color.emotion_blue));
                                btnDrawnBattStorage.setBackgroundColor(ContextCompat.getColor(TravelFunctionsFragment.this.getActivity(), R.color.emotion_blue));
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLocalizedTexts() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The heading is upper-cased with the device's default locale.
                    tvHeading.setText(TravelFunctionsFragment.this.getString(R.string.travelFunctions).toUpperCase());

                    tvFlightMode.setText(R.string.flightMode);
                    tvDrawnBattStorageHeading.setText(R.string.drawnBattStorage);
                    tvDrawnBattFlightHeading.setText(R.string.drawnBattFlight);
                    tvDrawnBattStorageRemTime.setText("");
                    tvDrawnBattFlightRemTime.setText("");
                    btnDrawnBattStorage.setText(R.string.start);
                    btnDrawnBattFlight.setText(R.string.start);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
