/*
 * Shows and changes the wheelchair's auto-hold, assist-level and standby settings. Taps on the
 * three assist icons and choices in the two segmented groups become pending change requests on the
 * M25Communication singleton. A timer, started in onResume or when the fragment is shown again,
 * calls updateFragment to pull the current state from M25Wheelchair back into the views. While a
 * change of one kind is pending, updateFragment leaves the matching views alone, so the user's
 * choice is not overwritten by the old state. The timer is stopped in onPause and when the
 * fragment is hidden.
 */
package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheel;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.SegmentedGroup;
import de.synevia.emotion_m25.parameters.DriveProfile;

/**
 * Serves as the checked-change listener for both segmented groups; onCheckedChanged tells them
 * apart by the group's view id.
 */
public class ECSFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    SharedPreferences sharedPreferences;
    ECSFragment mECSFragment;
    ViewGroup mContainer;
    LayoutInflater mInflater;

    private View mRootview;

    private ImageView ivAssistLevel1;
    private ImageView ivAssistLevel2;
    private ImageView ivAssistLevelLearn;
    private SegmentedGroup sgAutoHold;
    private SegmentedGroup sgStandby;
    private TextView tvAutoHold;
    private TextView tvAssistLevel;
    private TextView tvStandbyMode;
    /**
     * Refresh timer created by onResume and onHiddenChanged(false); onPause and
     * onHiddenChanged(true) stop it and set it to null.
     */
    private MyTimer screenUpdateTimer;
    private ImageView leftTab;
    private ImageView middleTab;


    /**
     * Lazily created shared instance, returned on every later call. updateFragment re-attaches
     * mInstance, not this, as the segmented groups' listener, so the fragment on screen is
     * expected to be the one from getInstance.
     */
    private static ECSFragment mInstance;
    public static ECSFragment getInstance() {
        if (mInstance == null) {
            mInstance = new ECSFragment();
        }
        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        mInflater = inflater;
        mContainer = container;
        mECSFragment = this;

        mRootview = inflater.inflate(R.layout.fragment_ecs, container, false);

        sgAutoHold = mRootview.findViewById(R.id.sgAutoHold);
        // Once this listener is registered, every check() on the group reaches onCheckedChanged
        // unless the listener is removed first, including the calls made by updateFragment.
        sgAutoHold.setOnCheckedChangeListener(this);

        sgStandby = mRootview.findViewById(R.id.sgStandby);
        sgStandby.setOnCheckedChangeListener(this);

        tvAutoHold = mRootview.findViewById(R.id.tvAutoHold);
        tvAssistLevel = mRootview.findViewById(R.id.tvAssistLevel);
        tvStandbyMode = mRootview.findViewById(R.id.tvStandby);

        ivAssistLevel1 = mRootview.findViewById(R.id.ivAssist1);
        ivAssistLevel2 = mRootview.findViewById(R.id.ivAssist2);
        ivAssistLevelLearn = mRootview.findViewById(R.id.ivAssistLearn);

        leftTab = mRootview.findViewById(R.id.iv_drivebar_left);
        middleTab = mRootview.findViewById(R.id.iv_drivebar_middle);

        // Each info icon opens an OK dialog with a hint title and its explanation text; no click
        // listener is passed.
        mRootview.findViewById(R.id.ivInfoAutoHold).setOnClickListener(v -> OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.expl_ecs_autohold), null));
        mRootview.findViewById(R.id.ivInfoAssistLevel).setOnClickListener(v -> OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.expl_ecs_assist_level), null));
        mRootview.findViewById(R.id.ivInfoStandby).setOnClickListener(v -> OKDialog.show(getActivity(), getString(R.string.hint), getString(R.string.expl_ecs_on_off), null));

        // The left and middle drive-bar tabs switch the main activity to the cockpit main and
        // cockpit tour fragments.
        leftTab.setOnClickListener(v -> {
            M25Application.getApplication().getMainActivity().showFragment(M25MainActivity.FragmentIndex.COCKPITMAINFRAGMENT, false);
        });

        middleTab.setOnClickListener(v -> {
            M25Application.getApplication().getMainActivity().showFragment(M25MainActivity.FragmentIndex.COCKPITTOURFRAGMENT, false);
        });

        // Taps are refused with a hint while the wheelchair is in standby or a system-mode change
        // is still pending.
        ivAssistLevel1.setOnClickListener(view -> {
            //Assist level can only be set, if standby mode is OFF
            if (!M25Wheelchair.getInstance().isInStandbyMode() &&
                    !M25Communication.getInstance().isChangeSystemModePending()) {
                // A request is sent only when the chosen level differs from the active one and no
                // earlier assist-level request is pending; otherwise the tap is silently ignored.
                // Example: with level 1 active, tapping level 2 marks ASSIST_LEVEL_2 pending, and
                // tapping level 1 before that completes does nothing.
                if (M25Wheelchair.getInstance().getActiveAssistLevel() != DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1 &&
                        !M25Communication.getInstance().isChangeAssistLevelPending()) {
                    M25Communication.getInstance().setChangeAssistLevelPending(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1);
                    // Icons switch at once, before the wheelchair confirms. updateFragment skips
                    // the assist icons while the request is pending, so this choice stays visible
                    // until then.
                    ivAssistLevel1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_1_on));
                    ivAssistLevel2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_2_off));
                    ivAssistLevelLearn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_learn_off));
                }
            }
            else {
                HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
            }
        });


        // Same rules as the level 1 handler, requesting ASSIST_LEVEL_2.
        ivAssistLevel2.setOnClickListener(view -> {
            //Assist level can only be set, if standby mode is OFF
            if (!M25Wheelchair.getInstance().isInStandbyMode() &&
                    !M25Communication.getInstance().isChangeSystemModePending()) {
                if (M25Wheelchair.getInstance().getActiveAssistLevel() != DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2 &&
                        !M25Communication.getInstance().isChangeAssistLevelPending()) {
                    M25Communication.getInstance().setChangeAssistLevelPending(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2);
                    ivAssistLevel1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_1_off));
                    ivAssistLevel2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_2_on));
                    ivAssistLevelLearn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_learn_off));

                }
            }
            else {
                HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
            }
        });

        // Same rules again, requesting ASSIST_LEVEL_LEARNING.
        ivAssistLevelLearn.setOnClickListener(view -> {
            //Assist level can only be set, if standby mode is OFF
            if (!M25Wheelchair.getInstance().isInStandbyMode() &&
                    !M25Communication.getInstance().isChangeSystemModePending()) {
                if (M25Wheelchair.getInstance().getActiveAssistLevel() != DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_LEARNING &&
                        !M25Communication.getInstance().isChangeAssistLevelPending()) {
                    M25Communication.getInstance().setChangeAssistLevelPending(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_LEARNING);
                    ivAssistLevel1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_1_off));
                    ivAssistLevel2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_2_off));
                    ivAssistLevelLearn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_learn_on));
                }
            }
            else {
                HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
            }
        });

        return mRootview;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping and nulling the timer ends the periodic refreshes while the fragment is paused.
        if (screenUpdateTimer != null) {
            screenUpdateTimer.stopTimer();
            screenUpdateTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are synced once right away, so they do not show stale state until the first timer
        // tick.
        updateFragment();
        setLocalizedTexts();
        // Each timerExceeded call refreshes the views from the wheelchair state.
        screenUpdateTimer = new MyTimer(1000, true, new MyTimer.MyTimerListener() {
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
        if (!hidden) {
            updateFragment();
            setLocalizedTexts();
            // A timer still running from onResume is stopped before the new one is started.
            if (screenUpdateTimer != null) {
                screenUpdateTimer.stopTimer();
            }
            screenUpdateTimer = new MyTimer(1000, true, new MyTimer.MyTimerListener() {
                @Override
                public void timerExceeded() {
                    updateFragment();
                }
            });
            screenUpdateTimer.start();
        }
        else {
            // Hiding stops the refresh loop and clears the field, so onPause or a later show finds
            // nothing left running.
            if (screenUpdateTimer != null) {
                screenUpdateTimer.stopTimer();
                screenUpdateTimer = null;
            }
        }
    }

    /**
     * Copies the current assist level, auto-hold state and system mode from M25Wheelchair into the
     * views. It does nothing unless the main activity reports ECS_FRAGMENT as active. The work is
     * posted with runOnUiThread so it can be called from the timer callback. Any exception is
     * caught and printed, for example a ClassCastException or a NullPointerException when
     * getActivity returns null after detach, so a failed tick only skips that one refresh.
     */
    private void updateFragment() {
        try {
            if (((M25MainActivity)getActivity()).getActiveFragment() == M25MainActivity.FragmentIndex.ECS_FRAGMENT){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Assist icons are synced only when no assist-level request is pending and
                        // a level is known; a null level leaves the icons as they are.
                        if (!M25Communication.getInstance().isChangeAssistLevelPending() &&
                                M25Wheelchair.getInstance().getActiveAssistLevel() != null) {
                            switch (M25Wheelchair.getInstance().getActiveAssistLevel()) {
                                case ASSIST_LEVEL_1:
                                    ivAssistLevel1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_1_on));
                                    ivAssistLevel2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_2_off));
                                    ivAssistLevelLearn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_learn_off));
                                    break;
                                case ASSIST_LEVEL_2:
                                    ivAssistLevel1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_1_off));
                                    ivAssistLevel2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_2_on));
                                    ivAssistLevelLearn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_learn_off));
                                    break;
                                case ASSIST_LEVEL_LEARNING:
                                    ivAssistLevel1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_1_off));
                                    ivAssistLevel2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_2_off));
                                    ivAssistLevelLearn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_assist_learn_on));
                                    break;
                            }
                        }

                        // Auto-hold is synced only while no drive-mode change is pending. On the
                        // next tick this also reverts a choice that onCheckedChanged refused in
                        // standby, since that refusal sets no pending flag.
                        if (!M25Communication.getInstance().isChangeDriveModePending()) {
                            if (M25Wheelchair.getInstance().isAutoHoldActive()) {
                                if (sgAutoHold.getCheckedRadioButtonId() != R.id.rbAutoHoldOn) {
                                    // The listener is removed around check() so that syncing the
                                    // view does not fire onCheckedChanged and send a new request;
                                    // it is then re-attached as mInstance.
                                    sgAutoHold.setOnCheckedChangeListener(null);
                                    sgAutoHold.check(R.id.rbAutoHoldOn);
                                    sgAutoHold.setOnCheckedChangeListener(mInstance);
                                }
                            }
                            else {
                                if (sgAutoHold.getCheckedRadioButtonId() != R.id.rbAutoHoldOff) {
                                    sgAutoHold.setOnCheckedChangeListener(null);
                                    sgAutoHold.check(R.id.rbAutoHoldOff);
                                    sgAutoHold.setOnCheckedChangeListener(mInstance);
                                }
                            }
                        }

                        if (!M25Communication.getInstance().isChangeSystemModePending()) {
                            // Off is shown only when both wheels report STANDBY_MODE; if just one
                            // wheel is in standby, the group shows On.
                            if (M25Wheelchair.getInstance().getLeftWheelData().getActiveSystemMode() == M25Wheel.SYSTEM_MODE.STANDBY_MODE &&
                                    M25Wheelchair.getInstance().getRightWheelData().getActiveSystemMode() == M25Wheel.SYSTEM_MODE.STANDBY_MODE) {
                                if (sgStandby.getCheckedRadioButtonId() != R.id.rbStandbyOff) {
                                    sgStandby.setOnCheckedChangeListener(null);
                                    sgStandby.check(R.id.rbStandbyOff);
                                    sgStandby.setOnCheckedChangeListener(mInstance);
                                }
                            }
                            else {
                                if (sgStandby.getCheckedRadioButtonId() != R.id.rbStandbyOn) {
                                    sgStandby.setOnCheckedChangeListener(null);
                                    sgStandby.check(R.id.rbStandbyOn);
                                    sgStandby.setOnCheckedChangeListener(mInstance);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the three labels from string resources on the UI thread; it runs on resume and on show
     * so the labels follow the current resources.
     */
    private void setLocalizedTexts() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvAutoHold.setText(R.string.autoHold);
                    tvAssistLevel.setText(R.string.assistLevel);
                    tvStandbyMode.setText(R.string.standbyMode);
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns a user choice in either segmented group into a pending request on M25Communication.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (radioGroup.getId()) {
            case R.id.sgAutoHold:
                // Auto-hold changes are refused in standby or while a system-mode change is
                // pending. The group keeps the user's choice until updateFragment checks it back.
                if (M25Wheelchair.getInstance().isInStandbyMode() ||
                    M25Communication.getInstance().isChangeSystemModePending()) {
                    HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
                    return;
                }
                switch (i) {
                    case R.id.rbAutoHoldOff:
                        M25Communication.getInstance().setDisableAutoHoldPending();
                        break;
                    case R.id.rbAutoHoldOn:
                        M25Communication.getInstance().setEnableAutoHoldPending();
                        break;
                }
                break;
                // The Off button requests STANDBY_MODE and the On button requests ON_MODE,
                // matching how updateFragment maps both wheels in STANDBY_MODE to Off. Unlike
                // auto-hold, standby choices are sent without any precondition.
                case R.id.sgStandby:
                    switch (i) {
                        case R.id.rbStandbyOff:
                            M25Communication.getInstance().setChangeSystemModePending(M25Wheel.SYSTEM_MODE.STANDBY_MODE);
                            break;

                    case R.id.rbStandbyOn:
                        M25Communication.getInstance().setChangeSystemModePending(M25Wheel.SYSTEM_MODE.ON_MODE);
                        break;
                }
        }
    }
}
