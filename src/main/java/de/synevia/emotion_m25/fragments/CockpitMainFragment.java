/*
 * Drives a cockpit screen that shows each wheel's state of charge, one switchable wheel-data value
 * (distance or current speed) and the active drive profile, all read from the M25Wheelchair
 * singleton. While the fragment is resumed or shown, a MyTimer built with 500 calls updateFragment
 * on each tick. Each tick refreshes profile, charge and wheel data on the UI thread, but only
 * while the main activity reports this fragment as active. The arrow images cycle the display
 * mode. Tapping the profile label checks the connection, the customized-profile lock and cruise
 * state before a selection dialog hands the chosen profile to M25Communication as a pending
 * change. The timer is stopped and dropped on pause or hide.
 */
package de.synevia.emotion_m25.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.YesNoDialog;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.DriveProfileArrayAdapter;

import java.util.ArrayList;

public class CockpitMainFragment extends Fragment {
    /**
     * Lazily created shared instance, so getInstance hands every caller the same fragment object.
     */
    private static CockpitMainFragment mInstance = null;

    /**
     * Starts on DISTANCE and changes only through the arrow handlers; it decides which label,
     * indicator image and value are shown.
     */
    private WheelDataDisplayMode mActiveWheelDataDisplayMode = WheelDataDisplayMode.DISTANCE;

    private ImageView ivArrowRight;
    private ImageView ivArrowLeft;
    private TextView tvSOCValueRW;
    private TextView tvSOCValueLW;
    private ImageView ivBatteryLW;
    private ImageView ivBatteryRW;
    private TextView tvSOCLabel;
    private TextView tvWheelDataValue;
    private TextView tvWheelDataLabel;
    private TextView tvDriveModeLabel;

    private TextView tvCurrentDriveProfile;

    /**
     * Non-null only between onResume or becoming visible and the next onPause or hide; each start
     * replaces it with a new timer.
     */
    private MyTimer screenUpdateTimer;

    private ImageView middleTab;
    private ImageView rightTab;

    /**
     * These three fields are assigned in onCreateView; mFragment is simply this fragment.
     */
    LayoutInflater mInflater;
    ViewGroup mContainer;

    SharedPreferences sharedPreferences;

    CockpitMainFragment mFragment;
    private View mRootView;


    /**
     * Returns the cached instance, creating it on the first call only.
     */
    public static CockpitMainFragment getInstance(){
        if (mInstance == null)
            mInstance = new CockpitMainFragment();

        return mInstance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mInflater = inflater;
        mContainer = container;
        mFragment = this;

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        mRootView = mInflater.inflate(R.layout.fragment_cockpit_main, mContainer,
                false);

        tvSOCLabel = mRootView.findViewById(R.id.tvSOC);

        ivBatteryLW = mRootView.findViewById(R.id.ivSOCVisualLW);
        tvSOCValueLW = mRootView.findViewById(R.id.lblSOCLW);

        ivBatteryRW = mRootView.findViewById(R.id.ivSOCVisualRW);
        tvSOCValueRW = mRootView.findViewById(R.id.lblSOCRW);

        tvWheelDataLabel = mRootView.findViewById(R.id.tvWheelData);
        tvWheelDataValue = mRootView.findViewById(R.id.tvWheelDataValue);

        tvDriveModeLabel = mRootView.findViewById(R.id.tvDriveMode);

        tvCurrentDriveProfile = mRootView.findViewById(R.id.tvCurrentDriveMode);

        middleTab = mRootView.findViewById(R.id.iv_drivebar_middle);
        rightTab = mRootView.findViewById(R.id.iv_drivebar_right);

        ivArrowLeft = mRootView.findViewById(R.id.ivWheelDataArrowLeft);
        ivArrowRight = mRootView.findViewById(R.id.ivWheelDataArrowRight);

        // Must follow all the findViewById calls above, since the listener setup dereferences
        // these view fields and would throw on null.
        setClickListener();

        return mRootView;
    }

    /**
     * Steps back one mode and wraps from the first constant to the last; with the two constants,
     * CURRENT_SPEED (ordinal 0) becomes DISTANCE (ordinal 1). Labels and values are redrawn at
     * once instead of waiting for the next timer tick.
     */
    private void setPreviousWheelDataDisplayMode(){
        if (mActiveWheelDataDisplayMode.ordinal() > 0)
            mActiveWheelDataDisplayMode = WheelDataDisplayMode.values()[mActiveWheelDataDisplayMode.ordinal() - 1];
        else
            mActiveWheelDataDisplayMode = WheelDataDisplayMode.values()[WheelDataDisplayMode.values().length - 1];

        setLocalizedTexts();
        updateFragment();
    }

    /**
     * Steps forward one mode and wraps from the last constant to the first; with only two
     * constants this toggles just like the previous-mode method, e.g. DISTANCE (1) becomes
     * CURRENT_SPEED (0).
     */
    private void setNextWheelDataDisplayMode(){
        if (mActiveWheelDataDisplayMode.ordinal() < WheelDataDisplayMode.values().length - 1)
            mActiveWheelDataDisplayMode = WheelDataDisplayMode.values()[mActiveWheelDataDisplayMode.ordinal() + 1];
        else
            mActiveWheelDataDisplayMode = WheelDataDisplayMode.values()[0];

        setLocalizedTexts();
        updateFragment();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping and nulling the timer ends periodic refreshes while paused; onResume builds a
        // new one.
        if (screenUpdateTimer != null){
            screenUpdateTimer.stopTimer();
            screenUpdateTimer = null;
        }

    }

    private void setClickListener() {
        middleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the main activity to the tour cockpit fragment, passing false as the
                // second argument.
                M25Application.getApplication().getMainActivity().showFragment(M25MainActivity.FragmentIndex.COCKPITTOURFRAGMENT, false);
            }
        });

        rightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                M25Application.getApplication().getMainActivity().showECSFragment();
            }
        });

        // Opened in private mode under the file name from resources; getActivity must be non-null
        // here, so this only works while the fragment is attached.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

        this.ivArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreviousWheelDataDisplayMode();
            }
        });

        this.ivArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextWheelDataDisplayMode();
            }
        });

        // Profile changes need both wheels connected and a known active profile; otherwise the
        // user is asked to connect first.
        tvCurrentDriveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (M25Application.getApplication().areBothWheelsConnected() && M25Wheelchair.getInstance().getActiveDriveProfile() != null) {
                    // The profile id is compared with the CUSTOMIZED ordinal; a customized profile
                    // is locked, so only a hint is shown and no selection dialog opens.
                    if (M25Wheelchair.getInstance().getActiveDriveProfile().getId() == DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal()) {
                        HintDialog.show(getActivity(), getString(R.string.individual_lock), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //do nothing
                            }
                        });
                    } else {
                        // With cruise active the user must confirm; only the positive button
                        // queues the cruise disable and then opens the selection, any other button
                        // does nothing.
                        if (M25Wheelchair.getInstance().isCruiseActive()) {
                            YesNoDialog.show(getActivity(), getString(R.string.caution), getString(R.string.cruise_off_question), new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    M25Communication.getInstance().setDisableCruisePending();
                                                    showDriveModeSelectionDialog();
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            showDriveModeSelectionDialog();
                        } //end cruise check
                    } //end customized check
                } else {
                    M25Application.getApplication().getMainActivity().showConnectFirstDialog();
                }

            }
        });
    }

    /**
     * Sets the static labels, the wheel-data label with its unit and the mode indicator image,
     * then refreshes values directly when both wheels are connected.
     */
    private void setLocalizedTexts(){
        tvSOCLabel.setText(R.string.battery_status);
        try
        {
            // The try catches the NullPointerException thrown when the fragment is detached and
            // getActivity returns null.
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    switch (mActiveWheelDataDisplayMode) {
                        case DISTANCE:
                            ImageView imageView = mRootView.findViewById(R.id.ivDisplaySelect);
                            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_1_2));
                            // For an active unit other than 0 or 1 the units stay empty, so the
                            // label ends in " / ".
                            String units = "";
                            // active unit: 0 = metric, 1 = imperial
                            switch (M25Application.getApplication().getActiveUnit()){
                                case 0:
                                    units = getString(R.string.km); break;
                                case 1:
                                    units = getString(R.string.mi); break;

                            }
                            tvWheelDataLabel.setText(getString(R.string.distance) + " / " + units);
                            break;
                        case CURRENT_SPEED:
                            imageView = mRootView.findViewById(R.id.ivDisplaySelect);
                            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_2_2));
                            units = "";
                            switch (M25Application.getApplication().getActiveUnit()){
                                case 0:
                                    units = getString(R.string.kmh); break;
                                case 1:
                                    units = getString(R.string.mph); break;

                            }
                            tvWheelDataLabel.setText(getString(R.string.currentSpeed) + " / " + units);
                            break;
                    }

                    tvDriveModeLabel.setText(R.string.driveProfile);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Values are pulled here only with both wheels connected; the timer path through
        // updateFragment has no such check.
        if(M25Application.getApplication().areBothWheelsConnected()){
            updateSOC();
            updateDriveProfile();
            updateWheelInfos();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // A new timer per resume, because onPause discards the old one.
        screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
            @Override
            public void timerExceeded() {
                updateFragment();
            }
        });
        screenUpdateTimer.start();
        // Labels and values are drawn immediately so the screen does not wait for the first timer
        // tick.
        setLocalizedTexts();
        updateFragment();
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        if (!hidden){
            // A fresh timer is started each time the fragment becomes visible; any old one is
            // stopped first.
            if (screenUpdateTimer != null){
                screenUpdateTimer.stopTimer();
            }
            screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
                @Override
                public void timerExceeded() {
                    updateFragment();
                }
            });
            screenUpdateTimer.start();
            setLocalizedTexts();
            updateFragment();
        } else {
            // Hiding ends periodic updates the same way onPause does.
            if (screenUpdateTimer != null){
                screenUpdateTimer.stopTimer();
                screenUpdateTimer = null;
            }
        }
    }

    /**
     * Refreshes all three areas only while the main activity says this fragment is the active one;
     * a detached fragment (null activity) or a host that is not M25MainActivity throws and is
     * caught and printed.
     */
    private void updateFragment() {
        try{
            if (((M25MainActivity) getActivity()).getActiveFragment() == M25MainActivity.FragmentIndex.COCKPITMAINFRAGMENT) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDriveProfile();
                        updateSOC();
                        updateWheelInfos();
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Skips the whole refresh while a drive-profile change is pending, so the label keeps its last
     * text until M25Communication reports no pending change.
     */
    private void updateDriveProfile() {
        try {
            getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                if (!M25Communication.getInstance().isChangeDriveProfilePending()) {
                    DriveProfile driveProfile = M25Wheelchair.getInstance().getActiveDriveProfile();

                    // Grey is the default background; it is overwritten with blue when both wheels
                    // are connected, so the color shows connection state.
                    tvCurrentDriveProfile.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.sub_heading_units_grey));

                    if (M25Application.getApplication().areBothWheelsConnected()) {
                        tvCurrentDriveProfile.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.emotion_blue));
                    }

                    // A null profile shows the upper-cased unknown text; a non-stock profile
                    // leaves the previous text unchanged.
                    if (driveProfile == null) {
                        tvCurrentDriveProfile.setText(getString(R.string.unknown).toUpperCase());
                    } else if (DriveProfile.isStockProfile(driveProfile.getId())) {
                        tvCurrentDriveProfile.setText(driveProfile.getName(getActivity()));
                    }
                }
            }});
        } catch (Exception e){

        };


    }

    /**
     * Reads both charge values before posting, then draws each wheel's battery image and
     * percentage. -9999 marks an unavailable value and shows the empty battery with " - %".
     */
    private void updateSOC() {
        final int socLW = M25Wheelchair.getInstance().getLeftWheelData().getSoc();
        final int socRW = M25Wheelchair.getInstance().getRightWheelData().getSoc();
        try
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    // -9999 marks an unavailable state of charge
                    if(socLW != -9999){
                        ivBatteryLW.setImageResource(getAkkuImgResID(socLW, M25Application.getApplication().areBothWheelsConnected(), M25Wheelchair.getInstance().getLeftWheelData().isCharging()));
                        String socPercentageString = Integer.toString(socLW) + "%";
                        SpannableString spannableString = new SpannableString(socPercentageString);
                        // The span covers every character except the trailing '%', so the digits
                        // are drawn 1.75 times larger; for 87 the text is "87%" and the span
                        // covers "87".
                        spannableString.setSpan(new RelativeSizeSpan(1.75f),0, socPercentageString.length() -1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvSOCValueLW.setText(spannableString);
                    } else {
                        // An unavailable charge is drawn as not connected, which always picks the
                        // level-0 image.
                        ivBatteryLW.setImageResource(getAkkuImgResID(0, false, false));
                        SpannableString spannableString = new SpannableString(" - %");
                        // Indexes 0 to 3 of " - %" cover " - ", enlarging the dash but not the
                        // percent sign.
                        spannableString.setSpan(new RelativeSizeSpan(1.75f),0,3,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvSOCValueLW.setText(spannableString);
                    }

                    if(socRW != -9999){
                        ivBatteryRW.setImageResource(getAkkuImgResID(socRW, M25Application.getApplication().areBothWheelsConnected(), M25Wheelchair.getInstance().getRightWheelData().isCharging()));
                        String socPercentageString = Integer.toString(socRW) + "%";
                        SpannableString spannableString = new SpannableString(socPercentageString);
                        spannableString.setSpan(new RelativeSizeSpan(1.75f),0,socPercentageString.length() - 1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvSOCValueRW.setText(spannableString);
                    } else {
                        ivBatteryRW.setImageResource(getAkkuImgResID(0,  false, false));
                        SpannableString spannableString = new SpannableString(" - %");
                        spannableString.setSpan(new RelativeSizeSpan(1.75f),0,3,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvSOCValueRW.setText(spannableString);
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dispatches to the value setter matching the current display mode, on the UI thread.
     */
    private void updateWheelInfos(){
        try
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    switch (mActiveWheelDataDisplayMode) {
                        case DISTANCE:
                            setDistanceValue();
                            break;
                        case CURRENT_SPEED:
                            setCurrentSpeedValue();
                            break;
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the combined distance, or " - " when the exact sentinel -9999.0 is returned.
     */
    private void setDistanceValue(){
        if( M25Wheelchair.getInstance().getDistance4BothWheels() == -9999.0){
            tvWheelDataValue.setText(" - ");
        }else{
            String distanceValueString;
            SpannableString spannableString;
            // distance is given in meters
            switch (M25Application.getApplication().getActiveUnit()){
                case 0:
                    // Meters times 0.001 give kilometers, formatted with one decimal; the comma is
                    // replaced with a dot because the default locale may format decimals with a
                    // comma. For example 12345 m gives 12.345 and "12.3".
                    distanceValueString = String.format("%.1f", M25Wheelchair.getInstance().getDistance4BothWheels() * 0.001).replace(",",".");
                    spannableString = new SpannableString(distanceValueString);
                    // Everything but the last two characters (the decimal point and digit) is
                    // enlarged 2.1 times, so in "12.3" only "12" grows.
                    spannableString.setSpan(new RelativeSizeSpan(2.1f), 0, (distanceValueString.length() - 2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvWheelDataValue.setText(spannableString);
                    break;
                case 1:
                    // Kilometers are divided by 1.609344 to get miles; 12345 m gives 7.6708 and
                    // "7.7", with "7" enlarged. Any other unit value leaves the view unchanged.
                    distanceValueString = String.format("%.1f", M25Wheelchair.getInstance().getDistance4BothWheels() * 0.001 / 1.609344).replace(",",".");
                    spannableString = new SpannableString(distanceValueString);
                    spannableString.setSpan(new RelativeSizeSpan(2.1f), 0, (distanceValueString.length() - 2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvWheelDataValue.setText(spannableString);
                    break;
            }
        }
    }

    /**
     * Same display pattern as the distance value, including the -9999.0 sentinel and the
     * two-character unscaled suffix.
     */
    private void setCurrentSpeedValue(){
        if(M25Wheelchair.getInstance().getCurrentSpeed4BothWheels() == -9999.0){
            tvWheelDataValue.setText(" - ");
        }else{
            String currentSpeedValueString;
            SpannableString spannableString;
            // speed is given in km/h
            switch (M25Application.getApplication().getActiveUnit()){
                case 0:
                    // Speed arrives in km/h and is only formatted; 6.0 gives "6.0" with "6"
                    // enlarged.
                    currentSpeedValueString = String.format("%.1f",M25Wheelchair.getInstance().getCurrentSpeed4BothWheels()).replace(",",".");
                    spannableString = new SpannableString(currentSpeedValueString);
                    spannableString.setSpan(new RelativeSizeSpan(2.1f), 0, (currentSpeedValueString.length() - 2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvWheelDataValue.setText(spannableString);
                    break;
                case 1:
                    // Dividing km/h by 1.609344 gives mph; 6.0 km/h becomes 3.728 and shows "3.7".
                    currentSpeedValueString = String.format("%.1f", M25Wheelchair.getInstance().getCurrentSpeed4BothWheels() / 1.609344).replace(",",".");
                    spannableString = new SpannableString(currentSpeedValueString);
                    spannableString.setSpan(new RelativeSizeSpan(2.1f), 0, (currentSpeedValueString.length() - 2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvWheelDataValue.setText(spannableString);
                    break;
            }
        }
    }

    /**
     * Builds a list dialog of the available drive profiles, marks the active one and queues the
     * user's choice as a pending change in M25Communication.
     */
    private void showDriveModeSelectionDialog(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_drive_profile);

        // Expects at least five entries; the copy below reorders them as indexes 0, 2, 3, 1, 4,
        // and any entries past index 4 are not offered.
        ArrayList<DriveProfile> drivemodes = DriveProfile.getAvailableDriveProfiles(false, M25Wheelchair.getInstance().isSpeedEnabled());
        // reorder
        final ArrayList<DriveProfile> driveprofiles = new ArrayList<>();
        driveprofiles.add(drivemodes.get(0));
        driveprofiles.add(drivemodes.get(2));
        driveprofiles.add(drivemodes.get(3));
        driveprofiles.add(drivemodes.get(1));
        driveprofiles.add(drivemodes.get(4));

        // The adapter's info callback opens an OK dialog with the explanation text of the profile
        // at the clicked position in the reordered list.
        final DriveProfileArrayAdapter modesArrayAdapter =
                new DriveProfileArrayAdapter(getActivity(), driveprofiles, new DriveProfileArrayAdapter.OnInfoClickInterface() {
                    @Override
                    public void infoClicked(int position) {
                        OKDialog.show(getActivity(),
                                getString(R.string.expl_profiles) + " " + driveprofiles.get(position).getName(getActivity()),
                                getString(driveprofiles.get(position).getExplanationResId()),
                                new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }} );
                    }
                });
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
                }
        );

        // Finds the adapter position whose id equals the active profile's id; if the active
        // profile is null the thrown exception resets the index to -1, so nothing is preselected.
        int tmpIndex = -1;
        try{
            for (DriveProfile driveProfile : driveprofiles) {
               if( driveProfile.getId().equals(M25Wheelchair.getInstance().getActiveDriveProfile().getId())) {
                   tmpIndex = modesArrayAdapter.getPosition(driveProfile);
               }
            }
        } catch (Exception e){
            tmpIndex = -1;
        }

        modesArrayAdapter.setSelectedIndex(tmpIndex);

        builder.setAdapter(modesArrayAdapter,
                new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default:

                            // The clicked index refers to the reordered list, matching the
                            // adapter.
                            final DriveProfile profile = driveprofiles.get(which);

                            // The SENSITIVE_PLUS profile is queued only from the warning hint's
                            // click handler, so it needs acknowledging; every other profile is
                            // queued at once.
                            if (profile.getId() == DriveProfile.PROFILE_ID.SENSITIVE_PLUS.ordinal()) {
                                HintDialog.show(getActivity(), getString(R.string.warning_sensitive_plus), new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                // The pending profile id is set before its
                                                // parameters, the same order as in the direct
                                                // branch.
                                                M25Communication.getInstance().setChangeDriveProfilePending(profile.getId());
                                                M25Communication.getInstance().setPendingDriveProfileParameters(profile);
                                            }
                                        });

                            } else {
                                M25Communication.getInstance().setChangeDriveProfilePending(profile.getId());
                                M25Communication.getInstance().setPendingDriveProfileParameters(profile);
                            }

                            // The list dialog closes right away in both branches; the warning hint
                            // stays open on its own.
                            dialog.dismiss();

                    }
                }
                });

        builder.show();
    }

    /**
     * Picks a battery drawable by name through the resources: the charge is rounded up to a
     * multiple of 5, with a "_charge" suffix while charging and level 0 when not connected.
     * getIdentifier returns 0 when no drawable has that name.
     */
    private int getAkkuImgResID(int socValue, boolean isConnected, boolean isCharging){
        int resourceIdentifier;

        // round up to the next multiple of 5
        int socValueInSteps5 = (socValue + 4) / 5 * 5;

        if (isConnected) {
            if(!isCharging)
                resourceIdentifier = getActivity().getResources().getIdentifier("batterylevel" + socValueInSteps5, "drawable", getActivity().getPackageName());
            else
                resourceIdentifier = getActivity().getResources().getIdentifier("batterylevel" + socValueInSteps5 + "_charge", "drawable", getActivity().getPackageName());
        } else
            resourceIdentifier = getActivity().getResources().getIdentifier("batterylevel" + 0, "drawable", getActivity().getPackageName());

        return resourceIdentifier;
    }

    /**
     * Triggers a single 100 ms vibration through the system vibrator service.
     */
    private void vibrate(){
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
    }

    /**
     * Declaration order matters because the arrow handlers step through ordinals; CURRENT_SPEED is
     * 0 and DISTANCE is 1.
     */
    private enum WheelDataDisplayMode{
        CURRENT_SPEED, DISTANCE
    }

}
