package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.SegmentedGroup;
import de.synevia.emotion_m25.helpers.TwoButtonDialog;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.log.AL;

/**
 * This class represents the "Geschwindigkeit" (Speed) module.
 */
public class SpeedFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

	/** Helper definition for easy access */
	SpeedFragment mSpeedFragment;

	/** Reference to own singleton instance */
	private static SpeedFragment mInstance;

	/** Our root view for the UI elements of this module */
	private View mRootview;

	/** Hold the meta data of our UI elements */
	LayoutInflater mInflater;
	ViewGroup mContainer;

	/** Timer for periodic screen updates of this module */
	private MyTimer screenUpdateTimer;

	/* Here are all references to display elements and controls of this module. */
	private TextView tvSpeedHeading;
	private TextView tvSpeedWarn;
	private TextView tvSpeedUnit;
	private TextView tvSpeedValue;
	private SegmentedGroup sgSpeed;
	private Button btnReset;

	// Flag for speed warning dialog
	private boolean showingSpeedWarnDialog = false;

	// The shared preferences object for reading from local storage
	SharedPreferences sharedPreferences;

	public static SpeedFragment getInstance() {
		if (mInstance == null) {
			mInstance = new SpeedFragment();
		}
		return mInstance;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

		mInflater = inflater;
		mContainer = container;
		mSpeedFragment = this;

		//
		// Retrieve references to all UI items given by inflating our fragment's UI components
		//
		mRootview = inflater.inflate(R.layout.fragment_speed, container, false);

		tvSpeedHeading = mRootview.findViewById(R.id.tvSpeedHeading);
		tvSpeedWarn = mRootview.findViewById(R.id.tvWarning);
		tvSpeedValue = mRootview.findViewById(R.id.tvSpeedValue);
		tvSpeedUnit = mRootview.findViewById(R.id.tvSpeedUnit);

		sgSpeed = mRootview.findViewById(R.id.sgSpeed);
		sgSpeed.setOnCheckedChangeListener(this);

		return mRootview;
	}


	
	@Override
	public void onPause() {
		super.onPause();

		// If this module loses focus, stop this module's timer
		if (screenUpdateTimer != null) {
			screenUpdateTimer.stopTimer();
			screenUpdateTimer = null;
		}
	}
	
	

	@Override
	public void onResume() {
		super.onResume();

		// When this module gains focus again...
		updateFragment();

		// Restart timer
		screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
			@Override
			public void timerExceeded() {
				updateFragment();
			}
		}
		);

		// If not both wheels are connected, bail out of this module
		if (!M25Application.getApplication().areBothWheelsConnected()) {
			if (((M25MainActivity) getActivity()).getActiveFragment() == FragmentIndex.SPEEDFRAGMENT) {
				((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
			}
		} else {
			// When individual drive profile is active, bail out of this module
			if (M25Wheelchair.getInstance().getActiveDriveProfile().getId() == DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal()) {
				if (((M25MainActivity) getActivity()).getActiveFragment() == FragmentIndex.SPEEDFRAGMENT) {
					((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
				}
			}
		}

		screenUpdateTimer.start();
	}


	@Override
  	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			// When this fragment becomes visible again...
			updateFragment();

			if (screenUpdateTimer != null) {
				screenUpdateTimer.stopTimer();
			}

			// Restart timer
	    	screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
				@Override
				public void timerExceeded() {
					updateFragment();
				}
	    	}
			);

			// If not both wheels are connected, bail out of this module
			if (!M25Application.getApplication().areBothWheelsConnected()) {
				if (((M25MainActivity) getActivity()).getActiveFragment() == FragmentIndex.SPEEDFRAGMENT) {
					((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
				}
			} else {
				// When individual drive profile is active, bail out of this module
				if (M25Wheelchair.getInstance().getActiveDriveProfile().getId() == DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal()) {
					if (((M25MainActivity) getActivity()).getActiveFragment() == FragmentIndex.SPEEDFRAGMENT) {
						((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
					}
				}
			}
			screenUpdateTimer.start();
		}
		else {
			// If this fragment loses focus, stop this fragment's timer
			if (screenUpdateTimer != null) {
				screenUpdateTimer.stopTimer();
				screenUpdateTimer = null;
			}
		}
  	}

	
	/**
	 * In the screen update timer callback, all UI objects get an update from the variables in the M25Wheelchair instance.
	 */
	private void updateFragment() {

		try {
			// Only update, if this UI is currently the active fragment
			if (((M25MainActivity)getActivity()).getActiveFragment() == FragmentIndex.SPEEDFRAGMENT) {
				// UI updating must take place in the UI thread
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// setLocalizedTexts posts another runnable to the UI thread, so the texts
						// are refreshed every timer tick, one tick's work behind the radio-group
						// sync.
						setLocalizedTexts();

						// Only update if no drive profile parameters change is currently pending and no speed warning dialog is shown
						if (!M25Communication.getInstance().isDriveProfileParametersChangePending() && !showingSpeedWarnDialog) {

							/*
							 * Set the "Speed" radio buttons
							 * 	"On", if the "Speed includable" is set
							 *    "Off", if the "Speed includable" is not set
							 * */
							if (M25Wheelchair.getInstance().isSpeedEnabled()) {
								// The listener is removed before check() and restored after it, so
								// a programmatic sync does not reach onCheckedChanged and send an
								// enable or disable request.
								if (sgSpeed.getCheckedRadioButtonId() != R.id.rbSpeedOn) {
									sgSpeed.setOnCheckedChangeListener(null);
									sgSpeed.check(R.id.rbSpeedOn);
									sgSpeed.setOnCheckedChangeListener(mSpeedFragment);
								}
							} else {
								if (sgSpeed.getCheckedRadioButtonId() != R.id.rbSpeedOff) {
									sgSpeed.setOnCheckedChangeListener(null);
									sgSpeed.check(R.id.rbSpeedOff);
									sgSpeed.setOnCheckedChangeListener(mSpeedFragment);
								}
							}
						}

						String currentValue = "";

						// Display the current speed value
						if (M25Wheelchair.getInstance().isSpeedEnabled()) {
							switch (M25Application.getApplication().getActiveUnit()) {
								case 0:
									tvSpeedUnit.setText(R.string.kmh);
									currentValue = "8.5";
									break;
								case 1:
									tvSpeedUnit.setText(R.string.mph);
									currentValue = "5.3";
									break;
							}
						} else {
							switch (M25Application.getApplication().getActiveUnit()) {
								case 0:
									tvSpeedUnit.setText(R.string.kmh);
									currentValue = "6.0";
									break;
								// The unit codes are 0 for km/h and 1 for mph. Any other code
								// leaves the unit label unchanged and currentValue empty.
								case 1:
									tvSpeedUnit.setText(R.string.mph);
									currentValue = "3.7";
									break;
							}
						}

						// The values are literals that already use a point, so this only matters
						// if a comma-decimal string is ever used here.
						currentValue = currentValue.replace(",", ".");

						SpannableString spannableString = new SpannableString(currentValue);
						// The span covers every character except the last two, so "8.5" enlarges
						// only "8" and leaves ".5" normal size. If currentValue is empty, the end
						// index is -2 and setSpan throws; the outer catch then logs the error and
						// tvSpeedValue is not updated.
						spannableString.setSpan(new RelativeSizeSpan(2.1f), 0, currentValue.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						tvSpeedValue.setText(spannableString);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Assigns current language texts to all UI elements
	 */
	private void setLocalizedTexts() {
		try {
			getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
					tvSpeedHeading.setText(R.string.speedInc);

					switch (M25Application.getApplication().getActiveUnit()) {
						case 0:
							tvSpeedWarn.setText(String.format(getString(R.string.speedWarn), getString(R.string.high_speed_kmh_no_mpp)));
							break;
						case 1:
							tvSpeedWarn.setText(String.format(getString(R.string.speedWarn), getString(R.string.high_speed_mph_no_mpp)));
							break;
					}
	            }
	        });
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * User pressed a "Speed" radio button
	 * @param group input: radio button group of speed radio button
	 * @param checkedId input: ID of selected radio button
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Only when not in standby mode
		if (
				!M25Wheelchair.getInstance().isInStandbyMode()
						&& !M25Communication.getInstance().isChangeSystemModePending()
		) {
			// Only when drive mode parameters are not currently changed
			if (!M25Communication.getInstance().isChangeDriveModePending()) {

				switch (group.getId()) {
					case R.id.sgSpeed:
						switch (checkedId) {
							case R.id.rbSpeedOff:
								// The user wants to disable the increase speed
								M25Communication.getInstance().setDisableSpeedPending();
								// Show a "please wait" Snackbar
								Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.please_wait, Snackbar.LENGTH_SHORT).show();
								break;
							case R.id.rbSpeedOn:
								// For the customized profile the speed can't be increased
								if (M25Wheelchair.getInstance().getActiveDriveProfile().getId() == DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal()) {
									HintDialog.show(getActivity(), getString(R.string.individual_lock), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											((M25MainActivity) getActivity()).selectModule(M25Application.MainModules.MODULE_COCKPIT);
										}
									});

								} else {
									// Only shown if there is no dialog yet
									if (!showingSpeedWarnDialog) {
										// Set flag so that no second dialog may be shown while this one is running
										showingSpeedWarnDialog = true;

										String message = "";
										String firstButton = "";
										String secondButton = "";

										switch (M25Application.getApplication().getActiveUnit()) {
											case 0:
												message = String.format(getString(R.string.speedWarnQuestion), getString(R.string.high_speed_kmh_no_mpp));
												firstButton = String.format(getString(R.string.go_fast), getString(R.string.high_speed_kmh));
												secondButton = String.format(getString(R.string.keep_slow), getString(R.string.high_speed_kmh_no_mpp));
												break;
											case 1:
												message = String.format(getString(R.string.speedWarnQuestion), getString(R.string.high_speed_mph_no_mpp));
												firstButton = String.format(getString(R.string.go_fast), getString(R.string.high_speed_mph));
												secondButton = String.format(getString(R.string.keep_slow), getString(R.string.high_speed_mph_no_mpp));
												break;

										}

										TwoButtonDialog.show(getActivity(), getString(R.string.caution), message, (dialog, which) -> {
											// Reset flag since dialog has now been closed again
											showingSpeedWarnDialog = false;

											// User opted to increase the speed
											if (which == DialogInterface.BUTTON_POSITIVE) {
												// Enabling speed also requests assist level 2. Both
												// are separate pending requests queued together from
												// the positive button.
												M25Communication.getInstance().setEnableSpeedPending();

												// Switch to assist level 2
												M25Communication.getInstance().setChangeAssistLevelPending(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2);
											}
										}, firstButton, secondButton);

										AL.e("M25", "Want to enable Speed");
									}
								}
								break;
						}
						break;
				}
			}
		}
		else {
			// The radio group has already changed its selection here and is not reset, so it shows
			// the wrong state until updateFragment syncs it on the next tick.
			HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
		}
	}
	
	
}
