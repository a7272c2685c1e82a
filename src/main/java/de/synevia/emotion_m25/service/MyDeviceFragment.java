/*
 * Displays the device info screen: onCreateView inflates the layout, caches the ten text views and
 * fills them through populateDeviceData, which reads serial numbers and software versions for LW
 * and RW from the application's preferences. The same fill runs again each time the fragment is
 * shown after being hidden, so values saved in the meantime appear without recreating the view.
 * The soft keyboard is dismissed whenever the fragment is stopped or hidden.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;

public class MyDeviceFragment extends Fragment {
	
	/**
	 * Views suffixed LW and RW come in matching sets, each with a heading view and a value view
	 * for the version and for the serial number.
	 */
	private TextView tvTitle, tvDescription, tvVersionInfoLW, tvSysNoLW, tvVersionInfoHeadingLW, tvSysNoHeadingLW, tvVersionInfoRW, tvSysNoRW, tvVersionInfoHeadingRW, tvSysNoHeadingRW;
	private ViewGroup mLayout;
	private LayoutInflater mInflater;


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;

        mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_mydevice, container, false);
		
		tvTitle = mLayout.findViewById(R.id.title);
		tvDescription = mLayout.findViewById(R.id.description);
		
		tvVersionInfoLW = mLayout.findViewById(R.id.tvVersionLW);
		tvSysNoLW = mLayout.findViewById(R.id.tvSysNoLW);
		tvVersionInfoHeadingLW = mLayout.findViewById(R.id.tvVersionHeadingLW);
		tvSysNoHeadingLW = mLayout.findViewById(R.id.tvSysNoHeadingLW);

        tvVersionInfoRW = mLayout.findViewById(R.id.tvVersionRW);
        tvSysNoRW = mLayout.findViewById(R.id.tvSysNoRW);
        tvVersionInfoHeadingRW = mLayout.findViewById(R.id.tvVersionHeadingRW);
        tvSysNoHeadingRW = mLayout.findViewById(R.id.tvSysNoHeadingRW);

        // Must run after all the findViewById calls above, since populateDeviceData writes to
        // every cached view.
        populateDeviceData();

		return mLayout;
	}
	
	@Override
    public void onStop() {
		hideKeyboard();    	
        super.onStop();
    }
	
	@Override
    public void onHiddenChanged (boolean hidden) {
		super.onHiddenChanged(hidden);
		
	    // Hiding dismisses the keyboard; showing refreshes all the text because the view is kept
	    // while hidden.
	    if(hidden) {
	    	hideKeyboard();
	    }
	    else {
			tvTitle.setText(getString(R.string.my_emotion));
            populateDeviceData();
	    }
	}
	
	private void hideKeyboard() {
		try {
			// getActivity() or getCurrentFocus() may return null, for example when nothing is
			// focused; the catch below turns either case into a no-op.
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
		catch(NullPointerException e) { }
	}
	

    private void populateDeviceData()
    {
    	tvTitle.setText(R.string.my_emotion);
    	tvDescription.setText(R.string.my_device_description);

        // Each heading is the uppercased localized label followed by a colon, so a label "Version"
        // becomes "VERSION:".
        tvVersionInfoHeadingLW.setText(getString(R.string.swVersion).toUpperCase()+":");
        tvSysNoHeadingLW.setText(getString(R.string.sysno).toUpperCase()+":");

        tvVersionInfoHeadingRW.setText(getString(R.string.swVersion).toUpperCase()+":");
        tvSysNoHeadingRW.setText(getString(R.string.sysno).toUpperCase()+":");

        String serialNo_LW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_serial_lw));
        String serialNo_RW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_serial_rw));
        // An empty stored string is shown as the localized unknown text rather than as a blank
        // field.
        serialNo_LW = serialNo_LW.isEmpty() ? getString(R.string.unknown) : serialNo_LW;
        serialNo_RW = serialNo_RW.isEmpty() ? getString(R.string.unknown) : serialNo_RW;

    	String version_LW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_swVersion_lw));
        String version_RW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_swVersion_rw));
        version_LW = version_LW.isEmpty() ? getString(R.string.unknown) : version_LW;
        version_RW = version_RW.isEmpty() ? getString(R.string.unknown) : version_RW;

        tvSysNoLW.setText(serialNo_LW);
        tvVersionInfoLW.setText(version_LW);

        tvSysNoRW.setText(serialNo_RW);
        tvVersionInfoRW.setText(version_RW);

    }
}
