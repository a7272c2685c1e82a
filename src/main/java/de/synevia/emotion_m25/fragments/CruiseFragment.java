/*
 * Shows the cruise screen of the main activity: an on/off switch, the current cruise speed, and
 * +/- buttons that step the speed through Cruise. While the fragment is resumed or visible, a
 * MyTimer reruns updateFragment. updateFragment keeps the switch in line with M25Wheelchair's
 * cruise state and blanks the speed when cruise is off. Speed values arrive from outside through
 * updateCruiseValues. Touching the switch does not change the wheelchair directly:
 * onCheckedChanged checks the wheelchair's state and then only marks an enable or disable request
 * as pending in M25Communication.
 */
package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.cruise.Cruise;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.SegmentedGroup;
import de.synevia.emotion_m25.parameters.SWVersion;

public class CruiseFragment extends Fragment implements RadioGroup.OnCheckedChangeListener
{
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static CruiseFragment mInstance;
    /**
     * Reference to this fragment, kept so the anonymous Runnable in updateFragment can reattach
     * the fragment as the switch's listener.
     */
    CruiseFragment mCruiseFragment;
    SharedPreferences sharedPreferences;
    ViewGroup mContainer;
    LayoutInflater mInflater;
    private View mRootview;
    private SegmentedGroup sgCruiseState;
    private TextView tvCruiseHeading;
    private TextView tvCruiseWarn;
    private ImageView btnIncreaseSpeed;
    private ImageView btnDecreaseSpeed;
    private TextView tvCurrentCruiseSpeedUnit;
    private TextView tvCurrentCruiseSpeedValue;
    /**
     * Set when the fragment resumes or becomes visible, and stopped and nulled on pause or hide;
     * both stop paths null-check it first.
     */
    private MyTimer screenUpdateTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

        mInflater = inflater;
        mContainer = container;
        mCruiseFragment = this;
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mRootview = inflater.inflate(R.layout.fragment_cruise, container, false);

        sgCruiseState = mRootview.findViewById(R.id.sgCruise);
        // The fragment handles the switch itself; updateFragment removes this listener for a
        // moment while it sets the switch from code.
        sgCruiseState.setOnCheckedChangeListener(this);

        tvCruiseHeading = mRootview.findViewById(R.id.tvCruiseHeading);
        tvCruiseWarn = mRootview.findViewById(R.id.tvWarning);
        tvCurrentCruiseSpeedValue = mRootview.findViewById(R.id.tvCurrentCruiseSpeedValue);
        tvCurrentCruiseSpeedUnit = mRootview.findViewById(R.id.tvCurrentCruiseSpeedUnit);
        btnIncreaseSpeed = mRootview.findViewById(R.id.btnIncreaseSpeed);
        btnDecreaseSpeed = mRootview.findViewById(R.id.btnDecreaseSpeed);
        // Each tap changes the speed by one step via Cruise; the display only follows when new
        // values reach updateCruiseValues.
        btnIncreaseSpeed.setOnClickListener(view -> Cruise.getInstance().increaseSpeedBy0_1Step());
        btnDecreaseSpeed.setOnClickListener(view -> Cruise.getInstance().decreaseSpeedBy0_1Step());

        return mRootview;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The null check covers a pause after onHiddenChanged(true) has already stopped and
        // cleared the timer.
        if (screenUpdateTimer != null)
        {
            screenUpdateTimer.stopTimer();
            screenUpdateTimer = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes at once so the screen is current before the first timer tick.
        updateFragment();

        // The callback only calls updateFragment, which moves its view work onto the UI thread
        // itself.
        screenUpdateTimer = new MyTimer(1000, true, new MyTimer.MyTimerListener()
        {
            @Override
            public void timerExceeded()
            {
                updateFragment();
            }
        });
        screenUpdateTimer.start();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if (!hidden)
        {
            updateFragment();

            // Stops any timer left from onResume, so at most one timer keeps refreshing this
            // fragment.
            if (screenUpdateTimer != null)
                screenUpdateTimer.stopTimer();
            screenUpdateTimer = new MyTimer(1000, true, new MyTimer.MyTimerListener()
            {
                @Override
                public void timerExceeded()
                {
                    updateFragment();
                }
            });
            screenUpdateTimer.start();
        } else
        {
            if (screenUpdateTimer != null)
            {
                screenUpdateTimer.stopTimer();
                screenUpdateTimer = null;
            }
        }
    }

    public static CruiseFragment getInstance()
    {
        if (mInstance == null)
            mInstance = new CruiseFragment();

        return mInstance;
    }

    private void updateFragment()
    {
        try
        {
            // Does nothing unless the main activity reports this fragment as the active one. A
            // null activity or a host of another type throws here and ends in the catch below.
            if (((M25MainActivity) getActivity()).getActiveFragment() != M25MainActivity.FragmentIndex.CRUISEFRAGMENT)
                return;

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // setLocalizedTexts posts its own Runnable, so the texts are set on a later
                    // UI-thread pass than the switch below.
                    setLocalizedTexts();

                    // While a drive-mode change is pending, the switch is left as the user set it,
                    // so it does not flip back before the wheelchair reports the new state.
                    if (!M25Communication.getInstance().isChangeDriveModePending())
                    {
                        if (M25Wheelchair.getInstance().isCruiseActive())
                        {
                            // Cruise is active
                            if (sgCruiseState.getCheckedRadioButtonId() != R.id.rbCruiseOn)
                            {
                                // Detaching the listener keeps check() from calling
                                // onCheckedChanged, which would otherwise queue a new enable
                                // request just for mirroring the state.
                                sgCruiseState.setOnCheckedChangeListener(null);
                                sgCruiseState.check(R.id.rbCruiseOn);
                                sgCruiseState.setOnCheckedChangeListener(mCruiseFragment);
                            }
                        } else
                        {
                            // Cruise is deactivated
                            if (sgCruiseState.getCheckedRadioButtonId() != R.id.rbCruiseOff)
                            {
                                // Same detach as above, so mirroring "off" does not queue a
                                // disable request.
                                sgCruiseState.setOnCheckedChangeListener(null);
                                sgCruiseState.check(R.id.rbCruiseOff);
                                sgCruiseState.setOnCheckedChangeListener(mCruiseFragment);
                            }
                        }

                        // With speedValid false, the speed text becomes " - " next to the active
                        // unit.
                        if (!M25Wheelchair.getInstance().isCruiseActive())
                        {
                            // Cruise is off -> Reset values
                            updateCruiseValues(0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, false, false, 0, 0);
                        }
                    }
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Posts the display update to the UI thread and does nothing while the fragment has no
     * activity. When speedValid is true, linearVelocity is scaled by 0.001 and 3.6, so it is read
     * as millimetres per second. For example, 1000 gives 3.6 km/h, shown as "3.6", or 3.6 /
     * 1.609344 ≈ 2.24, shown as "2.2" in mph. Unit 0 of M25Application's active unit means km/h
     * and 1 means mph.
     */
    public void updateCruiseValues(final int linearVelocity, int activeAlgorithm, int slopeAngle,
                                   int CrossFlowVelLeft, int CrossFlowVelRight, int lateralSlopeAngle,
                                   int speedDemand, int steeringDemand, final boolean speedValid,
                                   boolean minSteeringAngle, boolean minSteeringVelocity, boolean maxSteeringAngle,
                                   boolean maxSteeringVelocity, boolean cruiseError, int prevObstacleDistance,
                                   int nextObstacleDistance)
    {
        if (getActivity() != null)
            getActivity().runOnUiThread(() ->
            {
                if (speedValid)
                {
                    double v_kmh = linearVelocity * 0.001 * 3.6;

                    String cruiseSpeedStr = "";

                    switch (M25Application.getApplication().getActiveUnit())
                    {
                        case 0: // km/h
                            cruiseSpeedStr = String.format("%.1f", v_kmh);
                            tvCurrentCruiseSpeedUnit.setText(getString(R.string.kmh));
                            break;
                        case 1: // mph
                            v_kmh /= 1.609344;
                            cruiseSpeedStr = String.format("%.1f", v_kmh);
                            tvCurrentCruiseSpeedUnit.setText(getString(R.string.mph));
                            break;
                    }

                    // String.format uses the default locale, which may write a comma as the
                    // decimal separator; this forces a point.
                    cruiseSpeedStr = cruiseSpeedStr.replace(",", ".");

                    SpannableString ss = new SpannableString(cruiseSpeedStr);
                    // "%.1f" ends in a point and one digit, so the span covers only the
                    // whole-number part: for "12.3" only "12" is drawn 2.1 times larger. 33 is
                    // Spanned.SPAN_EXCLUSIVE_INCLUSIVE.
                    ss.setSpan(new RelativeSizeSpan(2.1f), 0, cruiseSpeedStr.length() - 2, 33); // set size
                    tvCurrentCruiseSpeedValue.setText(ss);
                } else
                {
                    // An invalid speed shows a dash but still refreshes the unit text, so a unit
                    // change shows here too.
                    tvCurrentCruiseSpeedValue.setText(" - ");

                    switch (M25Application.getApplication().getActiveUnit())
                    {
                        case 0: // km/h
                            tvCurrentCruiseSpeedUnit.setText(getString(R.string.kmh));
                            break;
                        case 1: // mph
                            tvCurrentCruiseSpeedUnit.setText(getString(R.string.mph));
                            break;
                    }
                }
            });
    }

    private void setLocalizedTexts()
    {
        try
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Re-applied from string resources on every refresh.
                    tvCruiseHeading.setText(R.string.cruise_mode);
                    tvCruiseWarn.setText(R.string.cruiseWarn);
                    ((TextView) mRootview.findViewById(R.id.tvTitleCurrentCruiseSpeed)).setText(R.string.current_cruise_speed);
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        try
        {
            // Ignores the switch while a drive-mode change is pending; the timer's updateFragment
            // resyncs it once that clears.
            if (M25Communication.getInstance().isChangeDriveModePending())
                return;

            switch (group.getId())
            {
                case R.id.sgCruise:

                    switch (checkedId)
                    {
                        case R.id.rbCruiseOn:
                            // Checks run in this order, and the first that matches shows a hint
                            // and stops: charging, then standby or a pending system-mode change,
                            // then errors or warnings, then a wheel discharging to its target SOC.
                            // The switch still reads "on" until the next updateFragment call sets
                            // it back from isCruiseActive.
                            if (M25Wheelchair.getInstance().isCharging())
                            {
                                HintDialog.show(getContext(), getString(R.string.unplug_cruise), null);
                            } else if(M25Wheelchair.getInstance().isInStandbyMode() || M25Communication.getInstance().isChangeSystemModePending())
                            {
                                HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
                            } else if (M25Wheelchair.getInstance().errorOrWarningPresent())
                            {
                                OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.err_warn_no_cruise), null);
                            } else if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC())
                            {
                                OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.discharging_no_cruise), null);
                            } else
                            {
                                // The auto-hold notice only informs the user; the request below
                                // goes ahead anyway.
                                if (M25Wheelchair.getInstance().isAutoHoldActive())
                                    OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.autohold_off), null);

                                try
                                {
                                    SWVersion leftWheelSwVersion = M25Wheelchair.getInstance().getLeftWheelData().getSwVersion();
                                    SWVersion rightWheelSwVersion = M25Wheelchair.getInstance().getRightWheelData().getSwVersion();

                                    // Both wheels must report at least
                                    // Cruise.MIN_M25_SW_VERSION_CRUISE; otherwise a hint names
                                    // that minimum version.
                                    if (leftWheelSwVersion.compareTo(Cruise.MIN_M25_SW_VERSION_CRUISE) >= 0 && rightWheelSwVersion.compareTo(Cruise.MIN_M25_SW_VERSION_CRUISE) >= 0)
                                    {
                                        // Only marks the request pending; the switch stays in line
                                        // once M25Wheelchair reports cruise active and the timer
                                        // refreshes.
                                        M25Communication.getInstance().setEnableCruisePending();
                                        // Show wait hint
                                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.please_wait, Snackbar.LENGTH_SHORT).show();
                                    } else
                                        HintDialog.show(getActivity(), String.format(getString(R.string.cruise_na_sw_update), Cruise.MIN_M25_SW_VERSION_CRUISE.toString()), null);
                                } catch (Exception e)
                                {
                                    // At least one SWVersion not available
                                    ((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
                                }
                            }
                            break;

                        case R.id.rbCruiseOff:
                            // Turning cruise off is requested without any of the checks used for
                            // turning it on.
                            M25Communication.getInstance().setDisableCruisePending();
                            // Show wait hint
                            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.please_wait, Snackbar.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        } catch (Exception e)
        {}
    }
}
