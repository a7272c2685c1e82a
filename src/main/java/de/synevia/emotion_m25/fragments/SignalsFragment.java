package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.parameters.SignalsProfile;

/**
 * "Signale" (Signals) module.
 */

public class SignalsFragment extends Fragment {

	/** Helper definition for easy access */
	SignalsFragment mSignalsFragment;

	/** Reference to own singleton instance */
	private static SignalsFragment mInstance;

	/** Our root view for the UI elements of this module */
	private View mRootview;

	/** Hold the meta data of our UI elements */
	LayoutInflater mInflater;
	ViewGroup mContainer;

	/** Timer for periodic screen updates of this module */
	private MyTimer screenUpdateTimer;


	/* Here are all references to display elements and controls of this module. */
	private TextView tvVolume;

	private TextView tvLEDsCharge;
	private TextView tvLEDsNormal;

	private CheckBox cbLEDsCharge;
	private CheckBox cbLEDsNormal;

	private ImageView ivSound0;
	private ImageView ivSound1;
	private ImageView ivSound2;

	// The shared preferences object for reading from local storage
	SharedPreferences sharedPreferences;

	/**
	 * Creates the instance lazily on first call. This is not synchronized, so it relies on being
	 * called from a single thread.
	 */
	public static SignalsFragment getInstance() {
		if (mInstance == null) {
			mInstance = new SignalsFragment();
		}
		return mInstance;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

		mInflater = inflater;
		mContainer = container;
		mSignalsFragment = this;

		//
		// Retrieve references to all UI items given by inflating our fragment's UI components
		//
		mRootview = inflater.inflate(R.layout.fragment_signals, container, false);

		tvVolume = mRootview.findViewById(R.id.tvVolume);

		tvLEDsCharge = mRootview.findViewById(R.id.tvLedsCharge);
		tvLEDsNormal = mRootview.findViewById(R.id.tvLedsNormal);

		cbLEDsCharge = mRootview.findViewById(R.id.cbLedsCharge);
		cbLEDsNormal = mRootview.findViewById(R.id.cbLedsNormal);

		ivSound0 = mRootview.findViewById(R.id.ivSound0);
		ivSound1 = mRootview.findViewById(R.id.ivSound1);
		ivSound2 = mRootview.findViewById(R.id.ivSound2);


		// Touch is handled instead of check changes so that the profile can be checked for standby
		// and pending changes before the visible state changes. While a signals change is pending,
		// the touch is consumed and ignored.
		final OnTouchListener cbOnTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Are we not in standby?
				if (
						!M25Wheelchair.getInstance().isInStandbyMode()
								&& !M25Communication.getInstance().isChangeSystemModePending()
				) {

					// Are no signal profile parameters change messages pending?
					if (event.getAction() == MotionEvent.ACTION_DOWN
							&& !M25Communication.getInstance().isChangeSignalsProfilePending()) {

						// The active profile is cloned so the toggle is only applied through the
						// pending change request; the wheelchair's profile itself stays unchanged
						// until that request is processed.
						SignalsProfile tempSignalsProfile = M25Wheelchair.getInstance().getActiveSignalsProfile().clone();
						switch (v.getId()) {

							case R.id.cbLedsCharge:
								// The new value is the inverse of the profile's current value, not
								// of the checkbox state, so a checkbox that lags behind the
								// profile still ends up matching it.
								tempSignalsProfile.setLedsWhileCharging(!tempSignalsProfile.getLedsWhileCharging());
								// check checkboxes
								M25Communication.getInstance().setChangeSignalsProfilePending(tempSignalsProfile);
								// The checkbox is set by hand, and onTouch then returns true,
								// which consumes the touch so CheckBox never toggles itself.
								// Returning false here would let it toggle a second time.
								cbLEDsCharge.setChecked(tempSignalsProfile.getLedsWhileCharging());
								break;
							case R.id.cbLedsNormal:
								tempSignalsProfile.setLedsNormal(!tempSignalsProfile.getLedsNormal());
								// check checkboxes
								M25Communication.getInstance().setChangeSignalsProfilePending(tempSignalsProfile);
								cbLEDsNormal.setChecked(tempSignalsProfile.getLedsNormal());
								break;
						}
					}
				}
				// In standby mode but checkbox was clicked
				else {
					// A checkbox receives several touch events per tap, so the hint is shown only
					// on ACTION_DOWN to avoid one dialog per event.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
					}
					// Returning false lets the event reach the CheckBox. Its checked state may
					// then flip until the next timer update resets it from the profile.
					return false;
				}

				return true;
			}
		};

		final OnTouchListener ivOnTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Are we not in standby?
				if (
						!M25Wheelchair.getInstance().isInStandbyMode()
								&& !M25Communication.getInstance().isChangeSystemModePending()
				) {
					// Are no signal profile parameters change messages pending?
					if (!M25Communication.getInstance().isChangeSignalsProfilePending()) {

						// Each image sets both buzzer and volume: image 0 is buzzer off, image 1
						// is buzzer on with volume 0, and image 2 is buzzer on with volume 1.
						// updateFragment maps the profile back to images the same way.
						SignalsProfile tempSignalsProfile = M25Wheelchair.getInstance().getActiveSignalsProfile().clone();

						switch (v.getId()) {

							case R.id.ivSound0:
								// set volume and sound parameters
								tempSignalsProfile.setBuzzerOn(false);
								tempSignalsProfile.setVolume(0);
								// manage images
								ivSound0.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mute_on));
								ivSound1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_1_off));
								ivSound2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_2_off));
								M25Communication.getInstance().setChangeSignalsProfilePending(tempSignalsProfile);
								break;
							case R.id.ivSound1:
								// set volume and sound parameters
								tempSignalsProfile.setBuzzerOn(true);
								tempSignalsProfile.setVolume(0);
								// manage images
								ivSound0.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mute_off));
								ivSound1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_1_on));
								ivSound2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_2_off));
								M25Communication.getInstance().setChangeSignalsProfilePending(tempSignalsProfile);
								break;
							case R.id.ivSound2:
								// set volume and sound parameters
								tempSignalsProfile.setBuzzerOn(true);
								tempSignalsProfile.setVolume(1);
								// manage images
								ivSound0.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mute_off));
								ivSound1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_1_off));
								ivSound2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_2_on));
								M25Communication.getInstance().setChangeSignalsProfilePending(tempSignalsProfile);
								break;
						}
					}
				}
				// In standby mode but a sound image was touched
				else {
					// Unlike the checkbox listener, this has no ACTION_DOWN check, so the hint can
					// be shown once for each touch event of a single tap.
					HintDialog.show(getContext(), getString(R.string.disable_standby_first), null);
					return false;
				}

				return true;
			}
		};


		cbLEDsCharge.setOnTouchListener(cbOnTouchListener);
		cbLEDsNormal.setOnTouchListener(cbOnTouchListener);

		ivSound0.setOnTouchListener(ivOnTouchListener);
		ivSound1.setOnTouchListener(ivOnTouchListener);
		ivSound2.setOnTouchListener(ivOnTouchListener);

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
		setLocalizedTexts();
		updateFragment();

		// Restart timer
		screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
			@Override
			public void timerExceeded() {
				updateFragment();
			}
		}
		);
		screenUpdateTimer.start();
	}


	@Override
  	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			// When this fragment becomes visible again...
			setLocalizedTexts();
			updateFragment();

			// Restart timer
			if (screenUpdateTimer != null) {
				screenUpdateTimer.stopTimer();
			}
	    	screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
				@Override
				public void timerExceeded() {
					updateFragment();
				}
	    	}
			);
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

				// getActivity() may be null, or the activity may not be an M25MainActivity, once
				// the fragment is detached. The catch block absorbs that instead of crashing the
				// timer callback.
				try {
				// Only update if this fragment is active
				if (((M25MainActivity) getActivity()).getActiveFragment() == FragmentIndex.SIGNALSFRAGMENT) {

					// Only update if no signal profile parameters change message is currently pending
					if (!M25Communication.getInstance().isChangeSignalsProfilePending()) {
						getActivity().runOnUiThread(() -> {

								SignalsProfile tempSignalsProfile = M25Wheelchair.getInstance().getActiveSignalsProfile().clone();

								if (tempSignalsProfile.isBuzzerOn()) {
									// Volumes other than 0 and 1 leave the images unchanged.
									switch (tempSignalsProfile.getVolume()) {
										case 0:
											ivSound0.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mute_off));
											ivSound1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_1_on));
											ivSound2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_2_off));
											break;
										case 1:
											ivSound0.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mute_off));
											ivSound1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_1_off));
											ivSound2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_2_on));
											break;
									}
								} else {
									ivSound0.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mute_on));
									ivSound1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_1_off));
									ivSound2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_2_off));
								}

								// check checkboxes according to signals profile
								cbLEDsCharge.setChecked(tempSignalsProfile.getLedsWhileCharging());
								cbLEDsNormal.setChecked(tempSignalsProfile.getLedsNormal());

						});
					}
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
					tvVolume.setText(R.string.volume);

					tvLEDsCharge.setText(R.string.ledsCharging);
					tvLEDsNormal.setText(R.string.ledsNormal);
	            }
	        });
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
