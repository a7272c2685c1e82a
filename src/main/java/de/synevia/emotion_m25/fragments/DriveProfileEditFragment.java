/*
 * Lets a user edit the per-assist-level parameters of the wheelchair's active drive profile and
 * preview their effect. A working copy and a baseline copy of the active profile are cloned from
 * M25Wheelchair. Seekbar moves write list values into the working copy, and Apply copies it into
 * the baseline and queues it on M25Communication under the customized profile id. Every change
 * redraws a chart that simulates, sample by sample, the torque each copy would produce for a fixed
 * push-rim pulse. Apply and Reset are enabled only while the two copies differ, and the radio
 * group picks which assist level's values the seekbars and chart show.
 */
package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25DealerActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.SeekbarWithCaptions;
import de.synevia.emotion_m25.helpers.SegmentedGroup;
import de.synevia.emotion_m25.parameters.DriveProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the seekbar listener for all five seekbars, and as their click listener, which opens
 * explanation dialogs.
 */
public class DriveProfileEditFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Single shared instance handed out by getInstance.
     */
    private static DriveProfileEditFragment mInstance;
    private SegmentedGroup mAssistLevelGroup;
    private LineChart mChart;
    /**
     * Guards the NullPointerException handler in updateChart so that it retries at most once per
     * failure.
     */
    private boolean mChartRetry;
    LayoutInflater mInflater;
    ViewGroup mContainer;
    private View mRootview;
    DriveProfileEditFragment mDriveProfileEditFragment;
    /**
     * Assist level whose values are shown and edited; loading maps ASSIST_LEVEL_LEARNING to level
     * 1.
     */
    private DriveProfile.ASSIST_LEVEL mSelectedAssistLevel = DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1;
    /**
     * Working copy: seekbar moves write into it, and Apply sends it.
     */
    private DriveProfile mSelectedDriveProfileToEdit;
    /**
     * Baseline, meaning the profile as loaded or last applied. Reset restores it, the dashed red
     * curve plots it, and button state compares against it.
     */
    private DriveProfile lastConfiguration;
    private SeekbarWithCaptions seekbarSensitivity;
    private SeekbarWithCaptions seekbarMaxTorque;
    private SeekbarWithCaptions seekbarSlopeInc;
    private SeekbarWithCaptions seekbarSlopeDec;
    private SeekbarWithCaptions seekbarMaxSpeed;
    private Button btnApply, btnReset;
    private TextView tvSupportLevel;
    /**
     * Allowed max-torque percentages, indexed by seekbar progress; filled with 10 to 100 in
     * onCreateView.
     */
    private ArrayList<Integer> MAX_TORQUE_VALUE_RANGE = new ArrayList<Integer>();
    /**
     * Tags that tell onProgressChanged which seekbar moved; each is passed to that seekbar's init.
     */
    private static final int TAG_SENSITIVITY = 0;
    private static final int TAG_TORQUE = 1;
    private static final int TAG_SLOPE_INC = 2;
    private static final int TAG_SLOPE_DEC = 3;
    private static final int TAG_MAX_SPEED = 4;
    /**
     * Used twice in the simulation: as the constant added to the speed bias, and as the factor
     * that turns a max-torque percentage into the torque cap, e.g. 50 % gives a cap of 20.
     */
    private static final float SPEED = 0.4f;
    private static final float DELTA_T = 0.001f;  // sample time Δt is 1 ms
    /**
     * 5500 samples at 1 ms each span 5.5 s of simulated time.
     */
    private static final int NVALUES = 5500;  // plot this many values
    /**
     * Sample indices 0, 80, ..., 5440 are plotted, giving 69 points per curve.
     */
    private static final int DRAW_FILTER = 80;  // only every xth value is drawn
    /**
     * The pulse is plotted at 60 / 1.3 ≈ 46.15, while the simulation uses the unscaled 60.
     */
    private static final float PUSH_RIM_SCALING_FACTOR = 1.3f;
    private static final int PUSH_RIM_PEAK = 60;
    /**
     * The pulse is high from sample 900 through 2400 inclusive, which is 1501 samples or about 1.5
     * s.
     */
    private static final int PUSH_RIM_RISING_EDGE = 900;
    private static final int PUSH_RIM_FALLING_EDGE = 2400;

    /**
     * Kept in a field so updateFragment can detach and reattach it around programmatic checks.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener;

    SharedPreferences sharedPreferences;

    public DriveProfileEditFragment() {
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static DriveProfileEditFragment getInstance() {
        if (mInstance == null) {
            mInstance = new DriveProfileEditFragment();
        }
        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

        mInflater = inflater;
        mContainer = container;
        mDriveProfileEditFragment = this;
        mRootview = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        btnApply = mRootview.findViewById(R.id.btnApply);
        btnReset = mRootview.findViewById(R.id.btnReset);
        // Two separate clones make the working copy and the baseline independent, so edits to one
        // leave the other unchanged. If reading the active profile throws, the hosting activity is
        // finished.
        try {
            mSelectedDriveProfileToEdit = M25Wheelchair.getInstance().getActiveDriveProfile().clone();
        } catch (Exception e){
            getActivity().finish();
        }
        try {
            lastConfiguration = M25Wheelchair.getInstance().getActiveDriveProfile().clone();
        } catch (Exception e){
            getActivity().finish();
        }
        tvSupportLevel = mRootview.findViewById(R.id.tvSupportLevel);

        // Assist level
        mAssistLevelGroup = mRootview.findViewById(R.id.sgAssistLevel);

        // A learning assist level is not edited here, so the level is switched to 1 and that
        // change is queued to the wheelchair.
        mSelectedAssistLevel = M25Wheelchair.getInstance().getActiveAssistLevel();
        if (mSelectedAssistLevel == DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_LEARNING) {
            mSelectedAssistLevel = DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1;
            M25Communication.getInstance().setChangeAssistLevelPending(mSelectedAssistLevel);
        }


        // Switching assist level only changes which level's values are shown and edited; both
        // profile copies hold values for every level. A change is queued only if the chosen level
        // differs from the wheelchair's active one, and then the controls and chart are redrawn
        // for the new level.
        onCheckedChangeListener = (group, checkedId) -> {
            switch (checkedId) {
                case R.id.rbAssistLevel1: {
                    mSelectedAssistLevel = DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1;
                    // Only send the new value if it differs from the one of the wheelchair
                    if (mSelectedAssistLevel.equals(M25Wheelchair.getInstance().getActiveAssistLevel())) {
                        break;
                    }
                    M25Communication.getInstance().setChangeAssistLevelPending(mSelectedAssistLevel);
                    break;
                }
                case R.id.rbAssistLevel2: {
                    mSelectedAssistLevel = DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2;
                    // Only send the new value if it differs from the one of the wheelchair
                    if (mSelectedAssistLevel.equals(M25Wheelchair.getInstance().getActiveAssistLevel())) {
                        break;
                    }
                    M25Communication.getInstance().setChangeAssistLevelPending(mSelectedAssistLevel);
                    break;
                }
            }
            updateFragment();
            updateChart();
        };
        mAssistLevelGroup.setOnCheckedChangeListener(onCheckedChangeListener);

        mChart = mRootview.findViewById(R.id.chart1);

        // Sensor sensitivity (speedBias)
        seekbarSensitivity = mRootview.findViewById(R.id.sbSensitivity);
        seekbarMaxTorque = mRootview.findViewById(R.id.sbMaxTorque);
        seekbarSlopeInc = mRootview.findViewById(R.id.sbSlopeInc);
        seekbarSlopeDec = mRootview.findViewById(R.id.sbSlopeDec);
        seekbarMaxSpeed = mRootview.findViewById(R.id.sbMaxSpeed);

        // Index i holds i + 10, giving 91 entries and a seekbar maximum of 90; progress 40 means
        // 40 + 10 = 50 %.
        MAX_TORQUE_VALUE_RANGE = new ArrayList<>();
        MAX_TORQUE_VALUE_RANGE.clear();
        for (int i = 10; i <= 100; i++) {
            MAX_TORQUE_VALUE_RANGE.add(i);
        }

        // active unit: 0 = km/h, 1 = mph
        if (((M25DealerActivity) getActivity()).wasSpeedEnabledInitially()) {
            switch (M25Application.getApplication().getActiveUnit()) {
                case 0:
                    seekbarMaxSpeed.init(R.string.maxSpeed, R.string.low_speed_kmh, R.string.empty_text, R.string.high_speed_kmh, DriveProfile.MAX_SPEED_VALUE_RANGE.size() - 1, this, TAG_MAX_SPEED, this);
                    break;
                case 1:
                    seekbarMaxSpeed.init(R.string.maxSpeed, R.string.low_speed_mph, R.string.empty_text, R.string.high_speed_mph, DriveProfile.MAX_SPEED_VALUE_RANGE.size() - 1, this, TAG_MAX_SPEED, this);
                    break;
            }
        } else {
            switch (M25Application.getApplication().getActiveUnit()) {
                case 0:
                    seekbarMaxSpeed.init(R.string.maxSpeed, R.string.low_speed_kmh, R.string.empty_text, R.string.high_speed_kmh_no_mpp, DriveProfile.MAX_SPEED_VALUE_RANGE_NO_MPP.size() - 1, this, TAG_MAX_SPEED, this);
                    break;
                case 1:
                    seekbarMaxSpeed.init(R.string.maxSpeed, R.string.low_speed_mph, R.string.empty_text, R.string.high_speed_mph_no_mpp, DriveProfile.MAX_SPEED_VALUE_RANGE_NO_MPP.size() - 1, this, TAG_MAX_SPEED, this);
                    break;
            }
        }
        // Each seekbar's maximum is its list's size minus one, so every progress value is a valid
        // list index.
        seekbarSensitivity.init(R.string.sensor_sensitivity, R.string.low, R.string.medium, R.string.high, DriveProfile.SPEED_BIAS_VALUE_RANGE.size() - 1, this, TAG_SENSITIVITY, this);
        seekbarMaxTorque.init(R.string.maxTorque, R.string.lowTorque, R.string.empty_text, R.string.highTorque, MAX_TORQUE_VALUE_RANGE.size() - 1, this, TAG_TORQUE, this);
        seekbarSlopeInc.init(R.string.slopeInc, R.string.short_, R.string.medium, R.string.long_, DriveProfile.SLOPE_INC_VALUE_RANGE.size() - 1, this, TAG_SLOPE_INC, this);
        seekbarSlopeDec.init(R.string.slopeDec, R.string.short_, R.string.medium, R.string.long_, DriveProfile.SLOPE_DEC_VALUE_RANGE.size() - 1, this, TAG_SLOPE_DEC, this);

        // Apply is refused with a hint while the chair is in standby or a system-mode change is
        // pending, leaving both copies untouched.
        btnApply.setOnClickListener((View v) -> {
            if (M25Wheelchair.getInstance().isInStandbyMode() || M25Communication.getInstance().isChangeSystemModePending()) {
                HintDialog.show(getContext(),getString(R.string.disable_standby_first),null);
                return;
            }

            // The edited values are stored as the customized profile. Copying them into the
            // baseline before setButtonStates makes both copies equal, so both buttons turn grey
            // and the chart's two torque curves coincide.
            mSelectedDriveProfileToEdit.setId(DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal());
            lastConfiguration = mSelectedDriveProfileToEdit.clone();
            updateFragment();
            updateChart();
            // Queues the switch to the customized profile together with the parameter set to use
            // for it.
            M25Communication.getInstance().setChangeDriveProfilePending(DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal());
            M25Communication.getInstance().setPendingDriveProfileParameters(mSelectedDriveProfileToEdit);
            setButtonStates();
        });
        btnReset.setOnClickListener((View v) -> {
                // Cloned so that later edits to the working copy do not alter the baseline.
                mSelectedDriveProfileToEdit = lastConfiguration.clone();
            updateFragment();
            updateChart();
            setButtonStates();
        });

        updateChart();

        // set button states
        btnApply.setEnabled(false);
        btnApply.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sub_heading_units_grey));
        btnReset.setEnabled(false);
        btnReset.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sub_heading_units_grey));
        return mRootview;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the controls and button state from the two copies, which keep their values
        // while the fragment is paused.
        updateFragment();
        setButtonStates();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) { // fragment is being shown
            // Each time the fragment is shown again, both copies are reloaded from the wheelchair,
            // which discards unapplied edits. The assist level gets the same learning-to-level-1
            // mapping as on creation.
            mSelectedDriveProfileToEdit = M25Wheelchair.getInstance().getActiveDriveProfile().clone();
            lastConfiguration = M25Wheelchair.getInstance().getActiveDriveProfile().clone();

            mSelectedAssistLevel = M25Wheelchair.getInstance().getActiveAssistLevel();
            if (mSelectedAssistLevel == DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_LEARNING) {
                mSelectedAssistLevel = DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1;
                M25Communication.getInstance().setChangeAssistLevelPending(mSelectedAssistLevel);
            }
            updateFragment();
        }
    }

    /**
     * Pushes the working copy's values for the selected assist level into the radio group and
     * seekbars, but only while the dealer activity reports this fragment as active. Any exception
     * is printed and swallowed.
     */
    private void updateFragment() {
        try {
            if (((M25DealerActivity) getActivity()).getActiveFragment() == M25DealerActivity.FragmentIndex.PROFILE_CONFIG) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Detaching the listener keeps the programmatic check from running the
                        // selection handler, which could otherwise queue an assist-level change
                        // and redraw the chart.
                        mAssistLevelGroup.setOnCheckedChangeListener(null);
                        switch (mSelectedAssistLevel) {
                            case ASSIST_LEVEL_1:
                            case ASSIST_LEVEL_LEARNING:
                                mAssistLevelGroup.check(R.id.rbAssistLevel1);
                                break;
                            case ASSIST_LEVEL_2:
                                mAssistLevelGroup.check(R.id.rbAssistLevel2);
                                break;
                        }
                        mAssistLevelGroup.setOnCheckedChangeListener(onCheckedChangeListener);
                        setLocalizedTexts();
                        // Progress is the index of the stored value in its list; a value absent
                        // from the list yields index -1.
                        seekbarSensitivity.setProgress(DriveProfile.SPEED_BIAS_VALUE_RANGE.indexOf(mSelectedDriveProfileToEdit.getSpeedBiasValues().get(mSelectedAssistLevel)));
                        seekbarMaxTorque.setProgress(MAX_TORQUE_VALUE_RANGE.indexOf(mSelectedDriveProfileToEdit.getMaxTorqueValues().get(mSelectedAssistLevel)));
                        seekbarSlopeInc.setProgress(DriveProfile.SLOPE_INC_VALUE_RANGE.indexOf(mSelectedDriveProfileToEdit.getSlopeIncValues().get(mSelectedAssistLevel)));
                        seekbarSlopeDec.setProgress(DriveProfile.SLOPE_DEC_VALUE_RANGE.indexOf(mSelectedDriveProfileToEdit.getSlopeDecValues().get(mSelectedAssistLevel)));
                        // Sets the torque caption as plain text; updateLabels at the end of this
                        // block replaces it with the styled version.
                        seekbarMaxTorque.updateLabel(R.id.tvMiddleCaption, String.valueOf(MAX_TORQUE_VALUE_RANGE.get(MAX_TORQUE_VALUE_RANGE.indexOf(mSelectedDriveProfileToEdit.getMaxTorqueValues().get(mSelectedAssistLevel)))) + " %");
                        if (((M25DealerActivity) getActivity()).wasSpeedEnabledInitially()) {
                            seekbarMaxSpeed.setProgress(DriveProfile.MAX_SPEED_VALUE_RANGE.indexOf(mSelectedDriveProfileToEdit.getMaxSpeedValues().get(mSelectedAssistLevel)));
                        } else {
                            seekbarMaxSpeed.setProgress(DriveProfile.MAX_SPEED_VALUE_RANGE_NO_MPP.indexOf(mSelectedDriveProfileToEdit.getMaxSpeedValues().get(mSelectedAssistLevel)));
                        }
                        updateLabels();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the Apply button text and the support-level caption from string resources, posted to
     * the UI thread.
     */
    private void setLocalizedTexts() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnApply.setText(R.string.apply);
                    tvSupportLevel.setText(R.string.support_level);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current max-torque percentage and max speed into the middle captions of their
     * seekbars, in grey at 90 % size.
     */
    private void updateLabels() {
        String text = "";
        SpannableString descr;
        // get(indexOf(x)) yields x itself when x is in the list, and throws when it is not,
        // because indexOf then returns -1.
        text = String.valueOf(MAX_TORQUE_VALUE_RANGE.get(MAX_TORQUE_VALUE_RANGE.indexOf(mSelectedDriveProfileToEdit.getMaxTorqueValues().get(mSelectedAssistLevel)))) + " %";
        descr = new SpannableString(text);
        descr.setSpan(new RelativeSizeSpan(0.9f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.sub_heading_units_grey)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        seekbarMaxTorque.updateLabel(R.id.tvMiddleCaption, descr);

        text = "";
        if (((M25DealerActivity) getActivity()).wasSpeedEnabledInitially()) {
            // The stored speed is multiplied by 0.001 and 3.6 to get km/h, then passed to
            // DataHelpers.round with 1; e.g. 1667 gives 6.0012 before rounding. Mph divides the
            // already rounded km/h result by 1.609344, e.g. 6.0 / 1.609344 ≈ 3.73 before rounding.
            double kmh = DataHelpers.round(DriveProfile.MAX_SPEED_VALUE_RANGE.get(DriveProfile.MAX_SPEED_VALUE_RANGE.indexOf(mSelectedDriveProfileToEdit.getMaxSpeedValues().get(mSelectedAssistLevel))) * 0.001d * 3.6, 1);

            switch (M25Application.getApplication().getActiveUnit()) {
                case 0:
                    text = kmh + " " + getString(R.string.kmh);
                    break;
                case 1:
                    double mph = DataHelpers.round(kmh / 1.609344d, 1);
                    text = mph + " " + getString(R.string.mph);
                    break;
            }
        } else {
            // Same conversion, reading from the list used when speed was not enabled initially.
            double kmh = DataHelpers.round(DriveProfile.MAX_SPEED_VALUE_RANGE_NO_MPP.get(DriveProfile.MAX_SPEED_VALUE_RANGE_NO_MPP.indexOf(mSelectedDriveProfileToEdit.getMaxSpeedValues().get(mSelectedAssistLevel))) * 0.001d * 3.6, 1);
            switch (M25Application.getApplication().getActiveUnit()) {
                case 0:
                    text = kmh + " " + getString(R.string.kmh);
                    break;
                case 1:
                    double mph = DataHelpers.round(kmh / 1.609344d, 1);
                    text = mph + " " + getString(R.string.mph);
                    break;
            }
        }
        // Same grey, 90 %-size styling as the torque caption. If the active unit is neither 0 nor
        // 1, the text stays empty.
        descr = new SpannableString(text);
        descr.setSpan(new RelativeSizeSpan(0.9f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.sub_heading_units_grey)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        seekbarMaxSpeed.updateLabel(R.id.tvMiddleCaption, descr);

    }

    /**
     * Simulates the torque response to a push-rim impulse for the edited and the last applied configuration and plots both.
     */
    private void updateChart() {
        // A NullPointerException anywhere below, e.g. from a missing profile copy or chart, is
        // handled by the retry logic at the end.
        try {
            // current selected parameters
            final float pFactor = mSelectedDriveProfileToEdit.getPFactorValues().get(mSelectedAssistLevel) * 0.001f;
            final float maxTorque = mSelectedDriveProfileToEdit.getMaxTorqueValues().get(mSelectedAssistLevel) * SPEED;
            final float speedBias = mSelectedDriveProfileToEdit.getSpeedBiasValues().get(mSelectedAssistLevel) * 0.01f;
            final float speedFactor = mSelectedDriveProfileToEdit.getSpeedFactorValues().get(mSelectedAssistLevel) * 0.1f;
            final int slopeInc = mSelectedDriveProfileToEdit.getSlopeIncValues().get(mSelectedAssistLevel);
            final int slopeDec = mSelectedDriveProfileToEdit.getSlopeDecValues().get(mSelectedAssistLevel);

            // old selected parameters
            final float pFactor_OLD = lastConfiguration.getPFactorValues().get(mSelectedAssistLevel) * 0.001f;
            final float maxTorque_OLD = lastConfiguration.getMaxTorqueValues().get(mSelectedAssistLevel) * SPEED;
            final float speedBias_OLD = lastConfiguration.getSpeedBiasValues().get(mSelectedAssistLevel) * 0.01f;
            final float speedFactor_OLD = lastConfiguration.getSpeedFactorValues().get(mSelectedAssistLevel) * 0.1f;
            final int slopeInc_OLD = lastConfiguration.getSlopeIncValues().get(mSelectedAssistLevel);
            final int slopeDec_OLD = lastConfiguration.getSlopeDecValues().get(mSelectedAssistLevel);

            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawLabels(false);
            leftAxis.setAxisLineWidth(1f);

            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.setEnabled(false);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawLabels(false);
            xAxis.setAxisLineWidth(1f);

            mChart.setDrawGridBackground(true);
            mChart.setDrawBorders(true);
            mChart.setTouchEnabled(false);

            // add a legend
            Legend legend = mChart.getLegend();
            legend.setEnabled(true);
            legend.setTextSize(14);
            legend.setWordWrapEnabled(true);

            // no description text
            mChart.setDescription(null);

            // A fresh LineData on each call replaces the chart's previous data in full.
            LineData data = new LineData();
            data.setDrawValues(false);

            // set the axes manually
            leftAxis.setAxisMinimum(0f);
            leftAxis.setAxisMaximum(51.153847f); // leaves some space above the push-rim impulse
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(NVALUES);

            // push-rim impulse
            List<Entry> pushRimPoints = new ArrayList<>();
            // pushRimIn is shared by both simulations, so the edited and baseline curves respond
            // to the identical pulse.
            int[] pushRimIn = new int[NVALUES];
            for (int i = 0; i < NVALUES; i++) {
                if (i >= PUSH_RIM_RISING_EDGE && i <= PUSH_RIM_FALLING_EDGE) {
                    pushRimIn[i] = PUSH_RIM_PEAK;
                } else {
                    pushRimIn[i] = 0;
                }
                if (i % DRAW_FILTER == 0) {
                    // Only the plotted copy is scaled down; the array keeps the full 60 for the
                    // simulation.
                    pushRimPoints.add(new Entry(i, pushRimIn[i] / PUSH_RIM_SCALING_FACTOR));
                }
            }

            // resulting torque
            List<Entry> torqueMaxPoints = new ArrayList<>();
            // P-Controller output
            float[] pOut = new float[NVALUES];
            pOut[0] = 0f;

            // input of 1st limiter & output after 2nd limiter (maxTorque & slope configuration)
            float[] lim1In = new float[NVALUES];
            float[] torqueMax = new float[NVALUES];
            lim1In[0] = 0f;
            torqueMax[0] = 0f;

            // 1st order low pass filter
            for (int i = 0; i < NVALUES; i++) {
                if (i > 0) {
                    // Exponential smoothing: each sample moves pOut by the fraction pFactor toward
                    // the input. With pFactor 0.02, the first pulse sample gives 0.02 * 60 = 1.2,
                    // and pOut approaches 60 while the pulse lasts. Sample 0 stays 0.
                    pOut[i] = pFactor * pushRimIn[i] + (1 - pFactor) * pOut[i - 1];
                }
                // input of 1st limiter is output of P-controller
                lim1In[i] = ((speedBias + SPEED) * speedFactor) * pOut[i];
                if (i >0) {
                    // Rate of change per second needed to reach lim1In from the previous output:
                    // the difference divided by the 1 ms step, e.g. a difference of 0.05 gives 50.
                    float lim2In = ((lim1In[i] - torqueMax[i - 1]) / DELTA_T);
                    if (lim2In > 0) {
                        // lim2In >= slopeInc -> output is torqueMax[i-1] + slopeInc * Δt ; else output is lim1In[i], both capped at maxTorque
                        if (lim2In >= slopeInc) {
                            // When rising faster than slopeInc allows, the step is limited to
                            // slopeInc per second; e.g. slopeInc 100 adds 0.1 per sample, so
                            // reaching a cap of 20 takes 200 samples.
                            torqueMax[i] = torqueMax[i - 1] + (slopeInc * DELTA_T);
                            if (torqueMax[i] > maxTorque) {
                                torqueMax[i] = maxTorque;
                            }
                        } else {
                            torqueMax[i] = lim1In[i];
                            if (torqueMax[i] > maxTorque) {
                                torqueMax[i] = maxTorque;
                            }
                        }
                    } else {
                        // While lim1In falls faster than slopeDec per second, the output drops by
                        // slopeDec * Δt per sample, so the curve decays linearly after the pulse
                        // ends.
                        if (lim2In <= -slopeDec) {
                            torqueMax[i] = torqueMax[i - 1] - (slopeDec * DELTA_T);
                            if (torqueMax[i] > maxTorque) {
                                torqueMax[i] = maxTorque;
                            }
                        } else {
                            // Within the allowed falling rate, the output follows lim1In directly.
                            torqueMax[i] = lim1In[i];
                            if (torqueMax[i] > maxTorque) {
                                torqueMax[i] = maxTorque;
                            }
                        }
                    }
                }
                // Every sample is computed so the filter and limiters run at 1 ms steps, but only
                // every 80th sample is plotted.
                if (i % DRAW_FILTER == 0) {
                    torqueMaxPoints.add(new Entry(i, torqueMax[i]));
                }
            }

            // resulting torque of the last applied configuration
            List<Entry> torqueMaxPoints_OLD = new ArrayList<>();
            // P-Controller output
            float[] pOut_OLD = new float[NVALUES];
            pOut_OLD[0] = 0f;

            // input of 1st limiter & output after 2nd limiter (maxTorque & slope configuration)
            float[] lim1In_OLD = new float[NVALUES];
            float[] torqueMax_OLD = new float[NVALUES];
            lim1In_OLD[0] = 0f;
            torqueMax_OLD[0] = 0f;

            // 1st order low pass filter
            for (int i = 0; i < NVALUES; i++) {
                if (i > 0) {
                    pOut_OLD[i] = pFactor_OLD * pushRimIn[i] + (1 - pFactor_OLD) * pOut_OLD[i - 1];
                }
                // input of 1st limiter is output of P-controller
                lim1In_OLD[i] = ((speedBias_OLD + SPEED) * speedFactor_OLD) * pOut_OLD[i];
                if (i > 0) {
                    float lim2In = ((lim1In_OLD[i] - torqueMax_OLD[i - 1]) / DELTA_T);
                    if (lim2In > 0) {
                        // lim2In >= slopeInc -> output is torqueMax[i-1] + slopeInc * Δt ; else output is lim1In[i], both capped at maxTorque
                        if (lim2In >= slopeInc_OLD) {
                            torqueMax_OLD[i] = torqueMax_OLD[i - 1] + (slopeInc_OLD * DELTA_T);
                            if (torqueMax_OLD[i] > maxTorque_OLD) {
                                torqueMax_OLD[i] = maxTorque_OLD;
                            }
                        } else {
                            torqueMax_OLD[i] = lim1In_OLD[i];
                            if (torqueMax_OLD[i] > maxTorque_OLD) {
                                torqueMax_OLD[i] = maxTorque_OLD;
                            }
                        }
                    } else {
                        if (lim2In <= -slopeDec_OLD) {
                            torqueMax_OLD[i] = torqueMax_OLD[i - 1] - (slopeDec_OLD * DELTA_T);
                            if (torqueMax_OLD[i] > maxTorque_OLD) {
                                torqueMax_OLD[i] = maxTorque_OLD;
                            }
                        } else {
                            torqueMax_OLD[i] = lim1In_OLD[i];
                            if (torqueMax_OLD[i] > maxTorque_OLD) {
                                torqueMax_OLD[i] = maxTorque_OLD;
                            }
                        }
                    }
                }
                if (i % DRAW_FILTER == 0) {
                    torqueMaxPoints_OLD.add(new Entry(i, torqueMax_OLD[i]));
                }
            }

            // create datasets
            LineDataSet set1 = new LineDataSet(pushRimPoints, "");
            // customize set 1
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setLineWidth(1.5f);
            set1.setLabel(getString(R.string.pushRimImpulse));
            set1.setColor(ContextCompat.getColor(getActivity(), R.color.dark_text_grey), 120);
            set1.setDrawFilled(true);
            set1.setFillColor(ContextCompat.getColor(getActivity(), R.color.dark_text_grey));
            set1.enableDashedLine(8f, 8f, 0f);
            set1.setFillAlpha(30);
            data.addDataSet(set1);

            LineDataSet set2 = new LineDataSet(torqueMaxPoints, "");
            // customize set 2
            set2.setDrawCircles(false);
            set2.setDrawValues(false);
            set2.setLineWidth(1.5f);
            set2.setLabel(getString(R.string.torque));
            set2.setColor(ContextCompat.getColor(getActivity(), R.color.emotion_blue), 120);
            set2.setDrawFilled(true);
            set2.setFillColor(ContextCompat.getColor(getActivity(), R.color.emotion_blue));
            set2.setFillAlpha(50);
            data.addDataSet(set2);

            LineDataSet set3 = new LineDataSet(torqueMaxPoints_OLD, null);
            set3.setDrawCircles(false);
            set3.setDrawValues(false);
            set3.setLineWidth(1.5f);
            set3.setLabel(getString(R.string.oldConfig));
            set3.setColor(ContextCompat.getColor(getActivity(), R.color.red), 200);
            set3.setDrawFilled(false);
            set3.enableDashedLine(8f, 8f, 0f);
            data.addDataSet(set3);

            mChart.setData(data);
            mChart.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            mChart.invalidate();

        } catch (NullPointerException npe) {
            npe.printStackTrace();
            try {
                mChart = mRootview.findViewById(R.id.chart1);
                if (mChart == null || mSelectedDriveProfileToEdit == null || lastConfiguration == null) {
                    getActivity().finish();
                } else if (!mChartRetry) {
                    mChartRetry = true;
                    updateChart();
                    mChartRetry = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                getActivity().finish();
            }
        }
    }

    /**
     * A click on a seekbar opens a dialog explaining its parameter; other view ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sbSensitivity: {
                OKDialog.show(getActivity(), getString(R.string.sensor_sensitivity), getString(R.string.expl_param_sensitivity), null);
                break;
            }
            case R.id.sbMaxTorque: {
                OKDialog.show(getActivity(), getString(R.string.maxTorque), getString(R.string.expl_param_maxtorque), null);
                break;
            }
            case R.id.sbMaxSpeed: {
                OKDialog.show(getActivity(), getString(R.string.maxSpeed), getString(R.string.expl_param_max_speed), null);
                break;
            }
            case R.id.sbSlopeInc: {
                OKDialog.show(getActivity(), getString(R.string.slopeInc), getString(R.string.expl_param_slope_inc), null);
                break;
            }
            case R.id.sbSlopeDec: {
                OKDialog.show(getActivity(), getString(R.string.slopeDec), getString(R.string.expl_param_slope_dec), null);
                break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves write to the working copy. Progress is turned into a value through the
        // same list the seekbar's range came from, and the value is stored for the selected assist
        // level. Labels, chart and buttons are refreshed for every progress change, whether from
        // the user or not.
        if (fromUser) {
            int seekbarTag = (int) seekBar.getTag();
            switch (seekbarTag) {
                case TAG_SENSITIVITY: {
                    mSelectedDriveProfileToEdit.getSpeedBiasValues().put(mSelectedAssistLevel, DriveProfile.SPEED_BIAS_VALUE_RANGE.get(progress));
                    break;
                }
                case TAG_TORQUE: {
                    mSelectedDriveProfileToEdit.getMaxTorqueValues().put(mSelectedAssistLevel, MAX_TORQUE_VALUE_RANGE.get(progress));
                    break;
                }
                case TAG_SLOPE_INC: {
                    mSelectedDriveProfileToEdit.getSlopeIncValues().put(mSelectedAssistLevel, DriveProfile.SLOPE_INC_VALUE_RANGE.get(progress));
                    break;
                }
                case TAG_SLOPE_DEC: {
                    mSelectedDriveProfileToEdit.getSlopeDecValues().put(mSelectedAssistLevel, DriveProfile.SLOPE_DEC_VALUE_RANGE.get(progress));
                    break;
                }
                case TAG_MAX_SPEED: {
                    // This must use the same list chosen in onCreateView, or the progress would
                    // map to a different speed.
                    if (((M25DealerActivity) getActivity()).wasSpeedEnabledInitially()) {
                        mSelectedDriveProfileToEdit.getMaxSpeedValues().put(mSelectedAssistLevel, DriveProfile.MAX_SPEED_VALUE_RANGE.get(progress));
                    } else {
                        mSelectedDriveProfileToEdit.getMaxSpeedValues().put(mSelectedAssistLevel, DriveProfile.MAX_SPEED_VALUE_RANGE_NO_MPP.get(progress));
                    }
                    break;
                }
            }
        }
        updateLabels();
        updateChart();
        setButtonStates();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Both buttons are enabled together whenever the working copy differs from the baseline by
     * DriveProfile.equals, and both are greyed out otherwise.
     */
    private void setButtonStates() {
        if (!mSelectedDriveProfileToEdit.equals(lastConfiguration)) {
            btnApply.setEnabled(true);
            btnApply.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.emotion_blue));
            btnReset.setEnabled(true);
            btnReset.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.emotion_blue));
        } else {
            btnReset.setEnabled(false);
            btnReset.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sub_heading_units_grey));
            btnApply.setEnabled(false);
            btnApply.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sub_heading_units_grey));
        }
    }

}
