/*
 * Shows a menu of three help entries: a checklist, an energy calculator and lithium-ion battery
 * hints. Each entry has a text and an arrow icon wired to the same action. The checklist entry
 * switches the main activity to the checklist fragment, and the other two open a web page through
 * ServiceFeatures.openUrl. setLocalizedTexts refreshes the labels and the calculator row's
 * visibility on resume, when the fragment is shown again and through updateUserData.
 */
package de.synevia.emotion_m25.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.service.ServiceFeatures;

public class HelpersSelectionFragment extends Fragment {

    private View mRootView;

    private TextView tvFlyWithEfix;
    private TextView tvEnergyCalc;
    private TextView tvLithIonBatt;
    private View energyCalcContainer;
    private ImageView ivArrow1;
    private ImageView ivArrow2;
    private ImageView ivArrow3;

    /**
     * Single shared instance, created lazily in getInstance.
     */
    private static HelpersSelectionFragment mInstance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_helpers_selection, container, false);
        tvFlyWithEfix = mRootView.findViewById(R.id.tvFlyWithEfix);
        tvEnergyCalc = mRootView.findViewById(R.id.tvEnergyCalc);
        tvLithIonBatt = mRootView.findViewById(R.id.tvLithIon);
        energyCalcContainer = mRootView.findViewById(R.id.containerEnergyCalc);

        ivArrow1 = mRootView.findViewById(R.id.ivArrow1);
        ivArrow2 = mRootView.findViewById(R.id.ivArrow2);
        ivArrow3 = mRootView.findViewById(R.id.ivArrow3);

        // Arrow 1 and the first text both lead to the checklist fragment; the host activity is
        // cast to M25MainActivity.
        ivArrow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((M25MainActivity)getActivity()).showFragment(M25MainActivity.FragmentIndex.CHECKLISTFRAGMENT, false);
            }
        });

        tvFlyWithEfix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((M25MainActivity)getActivity()).showFragment(M25MainActivity.FragmentIndex.CHECKLISTFRAGMENT, false);
            }
        });

        // The energy calculator opens a fixed web address, the same for the text and arrow 2. The
        // battery hints take their address from a string resource instead.
        tvEnergyCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceFeatures.openUrl(getActivity(), "https://www.vendor.example/produkte-rollstuhl-zusatzantrieb/stromkostenrechner.html");
            }
        });
        ivArrow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceFeatures.openUrl(getActivity(), "https://www.vendor.example/produkte-rollstuhl-zusatzantrieb/stromkostenrechner.html");
            }
        });

        tvLithIonBatt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceFeatures.openUrl(getActivity(), getString(R.string.lithIonBatteryURL));
            }
        });
        ivArrow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceFeatures.openUrl(getActivity(), getString(R.string.lithIonBatteryURL));
            }
        });

        return mRootView;
    }

    /**
     * Touches the views directly, without runOnUiThread, so it must run on the UI thread after
     * onCreateView has set the fields.
     */
    private void setLocalizedTexts(){
        tvFlyWithEfix.setText(R.string.travelPackList);
        tvEnergyCalc.setText(R.string.energyCalculator);
        tvLithIonBatt.setText(R.string.lithIonBatteryHints);

        //energy calculator is only available in german
        if (M25Application.getApplication().getActiveLanguage() == M25Application.Language.DE)
            energyCalcContainer.setVisibility(View.VISIBLE);
        else
            energyCalcContainer.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setLocalizedTexts();
        }
    }

    public static HelpersSelectionFragment getInstance() {
        if (mInstance == null) {
            mInstance = new HelpersSelectionFragment();
        }
        return mInstance;
    }

    /**
     * Exceptions are swallowed, so a call made before the views exist, when the fields are still
     * null, does nothing instead of crashing.
     */
    public void updateUserData(){
        try {
            setLocalizedTexts();
        }
        catch(Exception e){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setLocalizedTexts();
    }
}
