/*
 * Shows each wheel's software and hardware version and offers a button that checks for a firmware
 * update. The version labels are filled from the wheelchair singleton by setLocalizedTexts, both
 * when the view is created and whenever the fragment is unhidden. The check is refused in standby
 * or while a system mode change is pending. Otherwise the button is locked for one second, and the
 * update helper either asks the user to start the update or a hint reports that none is available.
 */
package de.synevia.emotion_m25.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.firmwareupdate.M25FirmwareUpdateHelper;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;

/**
 * Shows the wheels' software and hardware versions and lets the user check for a firmware update
 */
public class M25FirmwareFragment extends Fragment {

    /**
     * Created on the first getInstance call and reused for every later request.
     */
    private static M25FirmwareFragment mInstance;

    private Button btnCheckUpdate;
    private TextView tvHwLeftWheel, tvHwRightWheel, tvLabelLeftWheel, tvLabelRightWheel, tvSwLeftWheel, tvSwRightWheel;

    private View mRootView;

    public static M25FirmwareFragment getInstance() {
        if (mInstance == null) mInstance = new M25FirmwareFragment();
        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_sw_version, container, false);

        btnCheckUpdate = mRootView.findViewById(R.id.btnCheckUpdate);
        tvLabelLeftWheel = mRootView.findViewById(R.id.tvLeftWheel);
        tvLabelRightWheel = mRootView.findViewById(R.id.tvRightWheel);

        tvSwLeftWheel = mRootView.findViewById(R.id.tvSWVersionLW);
        tvSwRightWheel = mRootView.findViewById(R.id.tvSWVersionRW);
        tvHwLeftWheel = mRootView.findViewById(R.id.tvHWVersionLW);
        tvHwRightWheel = mRootView.findViewById(R.id.tvHWVersionRW);

        btnCheckUpdate.setOnClickListener(view -> {

            if(M25Wheelchair.getInstance().isInStandbyMode() || M25Communication.getInstance().isChangeSystemModePending()){

                HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
                return;
            }

            // The button stays disabled for one second. The timer only re-enables it if the
            // fragment still has an activity.
            btnCheckUpdate.setEnabled(false);
            new MyTimer(1000, false, () -> {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    btnCheckUpdate.setEnabled(true);
                });
            }).start();
            // Whether AES is active on the wheelchair is passed along to the availability check.
            if (M25FirmwareUpdateHelper.getInstance().checkFWUpdateAvailable(getActivity(), M25Wheelchair.aesActive())) {

                M25FirmwareUpdateHelper.getInstance().askUserToStartFWUpdate(getActivity());
            } else HintDialog.show(getActivity(), getString(R.string.no_update_available), null);
        });

        setLocalizedTexts();
        return mRootView;
    }

    /**
     * Re-applies labels and reads the current software and hardware versions of both wheels, so
     * the shown versions are refreshed every time the fragment is unhidden.
     */
    private void setLocalizedTexts(){

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnCheckUpdate.setText(R.string.chkSWUpdate);
                    tvLabelLeftWheel.setText(R.string.left_wheel);
                    tvLabelRightWheel.setText(R.string.right_wheel);

                    tvSwLeftWheel.setText(M25Wheelchair.getInstance().getLeftWheelData().getSwVersion().toString());
                    tvSwRightWheel.setText(M25Wheelchair.getInstance().getRightWheelData().getSwVersion().toString());
                    tvHwLeftWheel.setText("HW: " + M25Wheelchair.getInstance().getLeftWheelData().getHwVersion());
                    tvHwRightWheel.setText("HW: " + M25Wheelchair.getInstance().getRightWheelData().getHwVersion());
                }
            });
        }
        catch (Exception e){
            // An exception raised while posting, such as one from a null activity, is only
            // printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        if(!hidden){

            setLocalizedTexts();
            // Re-enabling here makes the button usable again even if the timer skipped its
            // re-enable because the fragment had no activity at that time.
            btnCheckUpdate.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same reset on resume, so a button left disabled never stays locked after returning to
        // the screen.
        btnCheckUpdate.setEnabled(true);
    }
}
