/*
 * Edits the DuoDrive settings in the dealer activity: the control unit's mounting side, a speed
 * sensibility from 1 to 10, and a steering dynamic level. init reads initialParameters from the
 * left wheel's data and clones them into currentParameters, and the controls' listeners change
 * only currentParameters. Apply stays enabled only while the two differ. Pressing Apply makes the
 * current values the new baseline and queues them in M25Communication as a pending change. Each
 * resume or reshow reloads both from the wheel, dropping edits that were not applied.
 */
package de.synevia.emotion_m25.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25DealerActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.SeekbarWithCaptions;
import de.synevia.emotion_m25.helpers.SegmentedGroup;
import de.synevia.emotion_m25.parameters.DuoDriveParameters;
import de.synevia.log.AL;

public class DuoDriveFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{

    /**
     * Tags tell the SeekBar callbacks which SeekbarWithCaptions fired.
     */
    private static final int TAG_SPEED_SENSIBILITY = 0;
    private static final int TAG_STEERING_DYNAMIC = 1;
    private static final float SEEKBAR_MIDDLE_CAPTION_SCALE = 0.9f;
    private static final int SEEKBAR_MIDDLE_CAPTION_COLOR = R.color.sub_heading_units_grey;
    private static final int BUTTON_ENABLED_COLOR = R.color.emotion_blue;
    private static final int BUTTON_DISABLED_COLOR = R.color.sub_heading_units_grey;
    private SegmentedGroup sgMountingSideCU;
    private SeekbarWithCaptions sbSpeedSensibility;
    private SeekbarWithCaptions sbSteeringDynamic;
    private Button btnDuoDriveApply;
    /**
     * Working copy changed by the controls; compared with initialParameters to decide whether
     * Apply is enabled.
     */
    private DuoDriveParameters currentParameters;
    /**
     * Baseline: the values last read from the wheel or last applied.
     */
    private DuoDriveParameters initialParameters;
    /**
     * Kept in a field so updateElements can detach and reattach it around checks made from code.
     */
    private RadioGroup.OnCheckedChangeListener onMountingSideCheckedChangeListener;

    public DuoDriveFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_duodrive, container, false);

        RadioButton rbMountingSideUnknown = rootView.findViewById(R.id.rbMountingSideUnknown);
        // The unknown option can be shown but not chosen by the user.
        rbMountingSideUnknown.setEnabled(false);

        sgMountingSideCU = rootView.findViewById(R.id.sgMountingSideCU);
        onMountingSideCheckedChangeListener = (group, checkedId) -> {
            switch (checkedId)
            {
                case R.id.rbMountingSideLeft:
                    // Only left and right change the parameters; any other id leaves the mounting
                    // side as it is.
                    currentParameters.setMountingSide(DuoDriveParameters.MountingSide.LEFT);
                    break;
                case R.id.rbMountingSideRight:
                    currentParameters.setMountingSide(DuoDriveParameters.MountingSide.RIGHT);
                    break;
            }
            updateButtons();
        };
        sgMountingSideCU.setOnCheckedChangeListener(onMountingSideCheckedChangeListener);

        sbSpeedSensibility = rootView.findViewById(R.id.sbSpeedSensibility);
        // The 9 fits the progress range 0..9 that updateElements writes for sensibility 1..10.
        // This fragment serves as both the SeekBar listener and the click listener.
        sbSpeedSensibility.init(R.string.duoDrive_speedSensibility, R.string.speedSensibility_low,
                R.string.empty_text, R.string.speedSensibility_high,
                9,
                this, TAG_SPEED_SENSIBILITY, this);

        sbSteeringDynamic = rootView.findViewById(R.id.sbSteeringDynamic);
        // Steering dynamic progress is used directly as the SteeringDynamic ordinal;
        // updateElements writes 0..4.
        sbSteeringDynamic.init(R.string.duoDrive_steeringDynamic, R.string.low, R.string.medium,
                R.string.high, 4,
                this, TAG_STEERING_DYNAMIC, this);

        btnDuoDriveApply = rootView.findViewById(R.id.btnDuoDriveApply);
        btnDuoDriveApply.setOnClickListener(v -> {
            // Blocked in standby or during a pending system-mode change, with a hint shown
            // instead.
            if (!M25Wheelchair.getInstance().isInStandbyMode() && !M25Communication.getInstance().isChangeSystemModePending())
            {
                // Cloning current into initial before queueing makes the two equal, so
                // updateButtons disables Apply until the next edit.
                initialParameters = currentParameters.clone();
                M25Communication.getInstance().setChangeDuoDriveParametersPending(currentParameters);
                updateButtons();
            } else
            {
                HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
            }
        });

        // Loads the parameters here so the listeners see a non-null currentParameters;
        // updateFragment fills in the controls on resume.
        init();
        return rootView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // setProgress calls from updateElements also reach this method; skipping them keeps
        // currentParameters unchanged.
        if (!fromUser)
            return;

        int elementTag = (int) seekBar.getTag();
        switch (elementTag)
        {
            case TAG_SPEED_SENSIBILITY:
                // Progress 0 gives sensibility 1, and progress 9 gives 10.
                int sensibility = 1 + sbSpeedSensibility.getProgress();
                currentParameters.setSpeedSensibility(sensibility);
                break;
            case TAG_STEERING_DYNAMIC:
                int ordinal = sbSteeringDynamic.getProgress();
                DuoDriveParameters.SteeringDynamic steeringDynamic = DuoDriveParameters.SteeringDynamic.values()[ordinal];
                currentParameters.setSteeringDynamic(steeringDynamic);
                break;
        }
        updateLabels();
        updateButtons();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        int elementTag = (int) seekBar.getTag();
        switch (elementTag)
        {
            case TAG_SPEED_SENSIBILITY:
                // Shown on every release of the speed sensibility bar, even if the value did not
                // change.
                OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.duoDrive_warn_speedSensibility), null);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.sbSpeedSensibility:
                OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.duoDrive_expl_speedSensibility), null);
                break;
            case R.id.sbSteeringDynamic:
                OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.duoDrive_expl_steeringDynamic), null);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateFragment();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            updateFragment();
        }
    }

    private void updateFragment()
    {
        try
        {
            M25DealerActivity dealerActivity = (M25DealerActivity) getActivity();
            // A null activity or a host of another type throws here and is printed by the catch.
            if (dealerActivity.getActiveFragment() != M25DealerActivity.FragmentIndex.DUODRIVE)
            {
                return;
            }

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Re-reads the wheel before filling the controls, so edits that were not
                    // applied are discarded here.
                    init();
                    updateElements(initialParameters);
                    // updateLabels reads currentParameters, which init has just made equal to
                    // initialParameters.
                    updateLabels();
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateElements(DuoDriveParameters parameters)
    {
        sgMountingSideCU.setOnCheckedChangeListener(null);
        DuoDriveParameters.MountingSide mountingSide = parameters.getMountingSide();
        // Any side other than LEFT or RIGHT selects the disabled unknown button.
        int radioButtonID = mountingSide.equals(DuoDriveParameters.MountingSide.LEFT) ? R.id.rbMountingSideLeft :
                mountingSide.equals(DuoDriveParameters.MountingSide.RIGHT) ? R.id.rbMountingSideRight : R.id.rbMountingSideUnknown;
        sgMountingSideCU.check(radioButtonID);
        sgMountingSideCU.setOnCheckedChangeListener(onMountingSideCheckedChangeListener);

        // Clamped so out-of-range values from the wheel still map to a valid bar position.
        int sensibility = getSanitized(parameters.getSpeedSensibility(), 1, 10);
        sbSpeedSensibility.setProgress(sensibility - 1);

        int ordinal = getSanitized(parameters.getSteeringDynamic().ordinal(), 0, 4);
        sbSteeringDynamic.setProgress(ordinal);
    }

    private void init()
    {
        try
        {
            initialParameters = M25Wheelchair.getInstance().getLeftWheelData().getDuoDriveParameters();
            currentParameters = initialParameters.clone();
            updateButtons();
        } catch (Exception e)
        {
            // Without parameters from the left wheel the screen has nothing to edit, so the error
            // is logged and the host activity is closed.
            AL.e("", e);
            getActivity().finish();
        }
    }

    private void updateButtons()
    {
        // Apply is enabled only when equals reports a difference between the working copy and the
        // baseline.
        boolean anythingChanged = !currentParameters.equals(initialParameters);
        setButtonEnabled(btnDuoDriveApply, anythingChanged);

        // Show the mounting side captions in upper case
        for (int i = 0; i < 3; i++)
            ((RadioButton) sgMountingSideCU.getChildAt(i)).setAllCaps(true);
    }

    private void setButtonEnabled(Button button, boolean enabled)
    {
        button.setEnabled(enabled);
        int color = enabled ? BUTTON_ENABLED_COLOR : BUTTON_DISABLED_COLOR;
        // The background colour marks the state: emotion blue when enabled, grey otherwise.
        button.setBackgroundColor(ContextCompat.getColor(getContext(), color));
    }

    private void updateLabels()
    {
        // Shown as tenths of km/h: sensibility 7 gives "0.7 km/h".
        String label = currentParameters.getSpeedSensibility() / 10f + " " + getString(R.string.kmh);
        setSeekbarMiddleCaption(sbSpeedSensibility, label);
    }

    private void setSeekbarMiddleCaption(SeekbarWithCaptions sb, String value)
    {
        SpannableString ss = new SpannableString(value);
        // Both spans cover the whole text; 33 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE.
        ss.setSpan(new RelativeSizeSpan(SEEKBAR_MIDDLE_CAPTION_SCALE), 0, value.length(), 33);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), SEEKBAR_MIDDLE_CAPTION_COLOR)), 0, value.length(), 33);
        sb.updateLabel(R.id.tvMiddleCaption, ss);
    }

    /**
     * Clamps value into [min, max]: getSanitized(12, 1, 10) is 10, and getSanitized(0, 1, 10) is
     * 1.
     */
    private int getSanitized(int value, int min, int max)
    {
        if (value > max)
            value = max;
        if (value < min)
            value = min;
        return value;
    }
}
