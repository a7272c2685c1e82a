/*
 * Offers a button that starts a factory reset of the wheelchair after a yes/no confirmation. The
 * reset is refused while the wheelchair is in standby or a system-mode change is pending. A
 * confirmed reset is handed to the hosting activity, which must be an M25DealerActivity.
 */
package de.synevia.emotion_m25.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25DealerActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.YesNoDialog;

public class FactoryResetFragment extends Fragment{


    private Button btnReset;
    private View mRootView;
    private TextView tvFactoryReset;



    /**
     * Lazily created shared instance, returned on every later call.
     */
    private static FactoryResetFragment mInstance;
    public static FactoryResetFragment getInstance() {
        if (mInstance == null) {
            mInstance = new FactoryResetFragment();
        }
        return mInstance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_factory_reset, container, false);
        btnReset = mRootView.findViewById(R.id.btnReset);
        tvFactoryReset = mRootView.findViewById(R.id.tvFactoryReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Factory reset can only be started, if standby mode is OFF
                if (M25Wheelchair.getInstance().isInStandbyMode() ||
                        M25Communication.getInstance().isChangeSystemModePending()) {
                    HintDialog.show(getContext(), getString(R.string.reset_factory_in_standby_mode), null);
                }
                else {
                    // The button is disabled while the confirmation dialog is open, so repeated
                    // taps do not stack dialogs; the dialog listener enables it again.
                    btnReset.setEnabled(false);
                    showSafetyQuestion();
                }
            }
        });
        setLocalizedTexts();
        return mRootView;
    }

    private void showSafetyQuestion(){
        YesNoDialog.show(getActivity(), getString(R.string.reallyResetEmotion), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-enabled for either answer before the choice is acted on; only the positive
                // button starts the reset.
                btnReset.setEnabled(true);
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        doReset();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        });
    }


    /**
     * Casts the host activity, so a host of any other type throws ClassCastException here.
     */
    private void doReset(){
        ((M25DealerActivity)getActivity()).startFactoryReset();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Labels are set through runOnUiThread; this runs from onCreateView and each time the fragment
     * is shown again.
     */
    private void setLocalizedTexts() {

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnReset.setText(R.string.reset);
                    tvFactoryReset.setText(R.string.factory_reset);
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setLocalizedTexts();
        }
    }
}
