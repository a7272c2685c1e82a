package de.synevia.emotion_m25.tour;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.SystemHelpers;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.YesNoDialog;
import de.synevia.emotion_m25.iap.M25LicManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that runs one tour at a time. It receives GPS fixes, drives a 200 ms timer tick for
 * auto-pause, push counting and periodic saving, and keeps statistics summed over all saved tours.
 * Tour states used here: 0 no tour or stopped, 1 running, 2 paused by the user, 4 auto-paused.
 */
public class TourManager extends Observable implements LocationListener {

    // Minimum time between successive GPS updates (in ms)
    private static final int MIN_TIME = 1000;
    // Max distance between two successive locations (in Meters)
    private static final int MAX_DIST_BETWEEN_LOCS = 100;
    // Location is only stored if old and new location are at least this far apart (in Meters)
    private static final int MIN_DIST_FOR_STORE_LOC = 3;
    // Threshold for entering the "autoPause" mode
    private static final int TIME_TO_AUTOPAUSE = 3000;
    // Threshold for leaving the "autoPause" mode
    private static final int TIME_TO_RESUME_FROM_AUTOPAUSE = 2000;
    // Threshold  for entering the "autoPause" mode
    public static final float THRES_AUTOPAUSE_LO_M_S = 0.278f; // =1km/h
    // Threshold for leaving the "autoPause" mode
    public static final float THRES_AUTOPAUSE_HI_M_S = 0.556f; // =2km/h
    /**
     * Period of the timer tick in ms. The auto-pause counters grow by this amount each tick, so
     * 3000 ms below the low speed threshold is 15 ticks and 2000 ms above the high one is 10
     * ticks.
     */
    private static final int TOUR_UPDATE_INTERVAL = 200;
    /**
     * Marker for "no tour id" and "no pause timestamp". It is compared against stored preferences
     * and tour fields, so its value must stay the same as the one already persisted.
     */
    public static long INVALID = -9999;

    private static TourManager mInstance;
    private boolean mEnablePushCounting;

    // Currently active Tour
    private Tour mCurrentTour;
    private Location mPreviousLocation;
    // Question: Why do we store this locally? Isn't it in the tour objects?
    private double mCurrentSpeed;
    // The currently active Timer
    private Timer mTimer;


    /**
     * Stored weight in grams. The constructor and tryToStartTour scale it to kilograms.
     */
    public static final int DEFAULT_WEIGHT = 75000;

    // Access to GPS data
    private LocationManager mLocationManager;
    // Access to tour database
    private TourDatabaseHelper mTourDBHelper;
    private Context mContext;

    private long lastTourId;
    private Tour lastTour;
    // timer to trigger an "autoPause", when the speed is below THRES_AUTOPAUSE for this duration
    private int timeWithSpeedBelowLoThres;
    // timer to trigger an "Leave AutoPause", when the speed is above THRES_AUTOPAUSE for this duration
    private int timeWithSpeedAboveHiThres;

    //// Variables for General Statistics ////
    private double overallMaxSpeed;
    private double overallAvgSpeed;
    private double overallDistance;
    private long overallTime; // in ms
    private int mCurrentWeight;

    // 200ms * 25 = 5sec
    private int mFiveSecondCnt;
    private long mCurrentTrackDBId = 0;
    /**
     * These initializers query the wheelchair singleton when the manager is constructed. startTour
     * overwrites them only when push counting is enabled and both counters are non-negative.
     */
    private long mPushCounterRightWheelInitialValue = M25Wheelchair.getInstance().getRightWheelData().getPushCounter();
    private long mPushCounterLeftWheelInitialValue = M25Wheelchair.getInstance().getLeftWheelData().getPushCounter();

    // Factors used for estimating the calories burnt.
    private static final double KCAL_FACTOR = 0.239; // Convertion from Ws (=Joule) to Kcal
    private static final double MET = 0.001667; // Muscle effort factor, applied per second of tour time

    // Factor 9.81 for Gravity
    // Factor 0.239 for Joule -> Kcal
    // Substract 0, i.e. NO calories burnt by ourselves

    public TourManager(Context context) {
        mCurrentSpeed = 0;
        lastTourId = INVALID;
        lastTour = null;
        timeWithSpeedBelowLoThres = 0;
        timeWithSpeedAboveHiThres = 0;
        overallMaxSpeed = 0;
        overallAvgSpeed = 0;
        overallDistance = 0;
        overallTime = 0;

        this.mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mTourDBHelper = TourDatabaseHelper.getInstance(context);
        this.mContext = context;

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        mCurrentWeight = sharedPref.getInt(mContext.getString(R.string.pref_key_userWeight), DEFAULT_WEIGHT);
        // The compound assignment narrows back to int. 75000 * 0.001 = 75 kg, and any fraction of
        // a kilogram is dropped.
        mCurrentWeight *= 0.001;

        // Must run after mContext and mTourDBHelper are set, because it reads preferences and the
        // database.
        restoreLastTour();

        //// Load from all from DB to memory - todo refactor to add/remove only a single tour, not all tours ////
        loadAllSavedToursFromDB();
    }


    /**
     * Lazy creation that is not synchronized. The first caller's context is kept for the lifetime
     * of the instance.
     */
    public static TourManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TourManager(context);
        }

        return mInstance;
    }

    private void restoreLastTour() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        lastTourId = sharedPref.getLong(mContext.getString(R.string.pref_key_lastTourID), INVALID);

        // A stored id whose tour no longer exists in the database is reset to INVALID, so
        // lastTourAvailable() stays false.
        if (lastTourId != INVALID) {
            lastTour = mTourDBHelper.getCompleteTourFromDB(lastTourId);
        }
        if (lastTour == null) {
            lastTourId = INVALID;
        }
    }

    public boolean lastTourAvailable() {
        return lastTourId != INVALID && lastTour != null;
    }

    public Tour getLastTour() {
        return lastTour;
    }

    public long getLastTourId() {
        return lastTourId;
    }

    public void setLastTourId(long lastTourId) {
        this.lastTourId = lastTourId;
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        // commit() writes synchronously, so the id is persisted before this returns. It is called
        // from the timer thread every 5 s.
        sharedPref.edit().putLong(mContext.getString(R.string.pref_key_lastTourID), lastTourId).commit();
    }

    public void didDeleteTour() {
        loadAllSavedToursFromDB();
    }

    /**
     * Clears both the in-memory and the persisted id, so the tour is not restored on the next
     * start.
     */
    public void didDeleteLastTour() {
        lastTourId = INVALID;
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        sharedPref.edit().putLong(mContext.getString(R.string.pref_key_lastTourID), INVALID).commit();
        lastTour = null;
    }

    /**
     * Re-reads the weight so a weight changed since construction is used for this tour's calories.
     */
    public void tryToStartTour() {
        mCurrentSpeed = 0;

        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        mCurrentWeight = sharedPref.getInt(mContext.getString(R.string.pref_key_userWeight), DEFAULT_WEIGHT);
        mCurrentWeight *= 0.001;

        // States 0 and 2 mean the location provider is off or not fully usable. The user may still
        // start the tour, and only a positive answer continues.
        if ((SystemHelpers.getLocationProviderEnabledState(mContext) == 0)
                || (SystemHelpers.getLocationProviderEnabledState(mContext) == 2)) {
            // Location provider not working properly, ask if we should continue or turn on settings
            // from now on.
            YesNoDialog.show(mContext, mContext.getString(R.string.gps_off_tour_anyway), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            checkIfConnectedAtTourStart();
                            break;
                    }
                }
            });
        } else {
            checkIfConnectedAtTourStart();
        }

    }

    /**
     * Returns true only when fine location permission is already granted. Otherwise false is
     * returned and the callback later either resumes a paused tour (state 2) or restarts the start
     * checks, but only if permission is granted.
     */
    private boolean checkLocationPermission() {
        if (!M25Application.getApplication().getMainActivity().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, M25Application.getApplication().getMainActivity().getString(R.string.expl_location_perm_tour), (permission, result) -> {
            // Hiermit bekommen wir die Entscheidung des Nutzers, ob er den Zugriff erteilt (result==true) oder nicht
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && result) {
                if (getCurrentTourState() == 2)
                    resumeTour();
                else
                    checkIfConnectedAtTourStart();
            }
        })) {
            return false;
        }
        return true;
    }

    private void doLocationModeCheck() {
        // The provider looks usable here, so the hint appears only if no fix has been processed
        // within 10 s of the start.
        if ((SystemHelpers.getLocationProviderEnabledState(mContext) != 0)
                && (SystemHelpers.getLocationProviderEnabledState(mContext) != 2)) {
            Handler handler = new Handler();

            // Shows a hint to the user that he should enable the location provider, but
            // only if we don't have a valid location within the next 10s.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long timeStamp = SystemHelpers.getTimeStampLastLocUpdate();

                    // The timestamp is set by processNewLocation, so only fixes that reached the
                    // tour count as recent.
                    if ((System.currentTimeMillis() - timeStamp) >= 10000) {

                        HintDialog.show(mContext, mContext.getString(R.string.turnOnGPS),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // nothing to do here. Hint dialogs will only say "Yes" and thus don't
                                // need a separate handler per choice (being "nothing").
                            }
                        });
                    }
                }
            }, 10000);
        } else {
            // User will probably rather want to turn the location provider on
            // than the other options. But still ask here.
            HintDialog.show(mContext, mContext.getString(R.string.turnOnGPS), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // nothing to do here. Hint dialogs will only say "Yes" and thus don't
                    // need a separate handler per choice (being "nothing").
                }
            });

        }

    }

    private void startLocationUpdates() {
        try {

            // Only request GPS updates if the device has a GPS module
            if (SystemHelpers.hasGpsModule(mContext)) {
                // Either fine or coarse permission is enough to request updates here, although
                // only GPS_PROVIDER is used.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // We should have checked this before
                    return;
                }
                // At most one fix per second and no minimum distance. Distance filtering is done
                // in processNewLocation.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 0, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Push counting is enabled only when both wheels are connected, the feature is purchased and
     * the connected pair is the licensed one. Every other path either starts without counting or
     * starts nothing.
     */
    private void checkIfConnectedAtTourStart() {
        if (M25Application.getApplication().areBothWheelsConnected()) {
            if (M25LicManager.getInstance().isPushCounterPurchased()) {
                try {
                    // Check if currently licensed  is identical to a wheelpair
                    if (!(M25Application.getApplication().getMainActivity().isLicensedWheelpairSet())) {
                        // Our "licensed wheelPair"  is not set (which will only be the case on "first start").
                        // So tell the user that he needs to set it.
                        M25Application.getApplication().getMainActivity().showDialogOnlyThisWheelPair(null);
                    } else {
                        // We have a "licensed wheelPair" and we know it exists, so it's save to call   isLicensedWheelChair()
                        if (!M25Application.getApplication().getMainActivity().isLicensedWheelChair()) {
                            //Not licensed as your own wheelpair
                            startTour(false);
                            // The tour is already started without counting before this dialog
                            // appears.
                            M25Application.getApplication().getMainActivity().showDialogNotYourWheelPairPushCount();
                        } else {
                            // Everything is ok
                            startTour(true);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while checking the license falls back to a tour without push
                    // counting.
                    startTour(false);
                }
            } else {
                // The positive button opens the shop without starting a tour. Only the negative
                // button starts one.
                YesNoDialog.show(mContext, mContext.getString(R.string.push_cnt_ad), (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: //Buy
                            //Show Shop
                            M25Application.getApplication().getMainActivity().showFragment(M25MainActivity.FragmentIndex.M25SHOPFRAGMENT, false);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: //Start without push counting
                            startTour(false);
                            break;
                    }

                });
            }

        } else {
            YesNoDialog.show(mContext, mContext.getString(R.string.not_connected_at_tour_start), (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE://Start
                        startTour(false);
                        break;
                }

            });
        }

    }

    /**
     * Order matters. If permission is missing, this returns before the track row and timer exist,
     * and the permission callback calls back into the start checks.
     */
    private void startTour(boolean enableCount) {
        mEnablePushCounting = enableCount;
        // Tour will use a location as its start location which was not directly updated by
        // the GPS, but still considerably fits the purposes.
        mPreviousLocation = SystemHelpers.getLastKnownLocation(mContext);

        //// Enable GPS if it's not enabled ////
        // Ensures that after switching the tour button, the very first location should be
        // the start location
        doLocationModeCheck();

        //// Start Location Updates ////
        boolean requestUpdates = checkLocationPermission();
        // No track row or timer exists yet, so nothing has to be undone here.
        if (!requestUpdates) {
            return;
        }
        startLocationUpdates();


        //// Init data ////
        Long tit = System.currentTimeMillis();

        // Create Track
        mCurrentTrackDBId = mTourDBHelper.insertNewTrack(mContext.getString(R.string.tour), tit);
        // Ticks since the last save. Reaching 25 ticks × 200 ms = 5 s triggers a save.
        mFiveSecondCnt = 0;

        //// Start the timer ////
        mTimer = new Timer();

        // The first run is immediate and on the Timer thread. mCurrentTour may still be null then,
        // which the null checks below handle.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                mFiveSecondCnt++;
                // Calories and average speed are recomputed right before the save, so the stored
                // row holds current values.
                if (mFiveSecondCnt == 25) {
                    // Store current tour information in database
                    calcCalories();
                    calcTourAvgSpeed();
                    saveCurrentTourToDB();
                    mFiveSecondCnt = 0;
                }

                // Samples the push counters every 5 ticks (1 s) while running. With pausing true,
                // the deltas are added to the tour totals.
                if (mFiveSecondCnt % 5 == 0 && getCurrentTourState() == 1) {
                    if (M25Application.getApplication().areBothWheelsConnected())
                        updatePushCounts(true);
                }


                if (mCurrentTour != null) {
                    // When the speed is below "THRES_AUTOPAUSE" for at least "TIME_TO_AUTOPAUSE",
                    // then go to "AUTOPAUSE" mode
                    if (mCurrentSpeed < THRES_AUTOPAUSE_LO_M_S) {
                        // Below-threshold time is counted only while running (state 1).
                        // Above-threshold time is counted only while auto-paused (state 4). Speeds
                        // between 0.278 and 0.556 m/s change neither counter.
                        if (mCurrentTour.getTourState() == 1)
                            timeWithSpeedBelowLoThres += TOUR_UPDATE_INTERVAL;
                    }
                    // When the speed is above "THRES_AUTOPAUSE_HI_M_S" for at least "TIME_TO_RESUME_FROM_AUTOPAUSE",
                    // then leave "AUTOPAUSE" mode
                    else {
                        // Neither counter is reset when the speed crosses back. Time below or
                        // above the threshold therefore adds up across interruptions until
                        // autoPauseTour or resumeFromAutoPause clears it.
                        if (mCurrentSpeed >= THRES_AUTOPAUSE_HI_M_S)
                            if (mCurrentTour.getTourState() == 4)
                                timeWithSpeedAboveHiThres += TOUR_UPDATE_INTERVAL;
                    }

                    // Decide for possible tour pauses
                    if (timeWithSpeedBelowLoThres >= TIME_TO_AUTOPAUSE)
                        autoPauseTour();
                    else if (timeWithSpeedAboveHiThres >= TIME_TO_RESUME_FROM_AUTOPAUSE)
                        resumeFromAutoPause();
                }

                // every timer tick, inform all observers, that the tour state has changed
                TourManager.this.setChanged();
                // Observers are notified from the Timer thread, not the UI thread.
                TourManager.this.notifyObservers();
            }
        }, 0, TOUR_UPDATE_INTERVAL);


        //// Initialise Tour ////
        mCurrentTour = new Tour();

        // The tour object is created after the timer is scheduled. The timer code tolerates the
        // short window in which mCurrentTour is still null.
        synchronized (mCurrentTour) {
            mCurrentTour.setTourState(1);
            M25Application.getApplication().getMainActivity().tourStateChanged();
            mCurrentTour.setTourStartTime(tit.longValue());
            mCurrentTour.setCumPauseTime(0);
            // The starting values are taken only if both counters are valid (not negative).
            // Otherwise the values captured at construction remain the baseline.
            if (mEnablePushCounting && (M25Wheelchair.getInstance().getLeftWheelData().getPushCounter() >= 0) &&
                    (M25Wheelchair.getInstance().getRightWheelData().getPushCounter() >= 0)) {
                mPushCounterLeftWheelInitialValue = M25Wheelchair.getInstance().getLeftWheelData().getPushCounter();
                mPushCounterRightWheelInitialValue = M25Wheelchair.getInstance().getRightWheelData().getPushCounter();
            }
        }
    }

    /**
     * Calories = tour seconds × MET × kg / 3 + kg × 9.81 × ascent m / 1000 × 0.239 + distance /
     * 10. Example: 600 s at 75 kg, 10 m ascent and 1000 m gives 25.0 + 1.76 + 100 ≈ 126. The value
     * stored in the tour is truncated to an int.
     */
    private double calcCalories() {
        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    // A tour time of zero or less stores 0 calories.
                    if (mCurrentTour.getTourTime() > 0) {
                        Double spentCalories =  (mCurrentTour.getTourTime() * MET / 1000.0 * mCurrentWeight ) / 3.0 +
                                (mCurrentWeight * 9.81 * mCurrentTour.getAscAltMeters() / 1000.0 * KCAL_FACTOR) +
                                (mCurrentTour.getTourDist() / 10.0)
                                - 0;
                        mCurrentTour.setSpentCalories(spentCalories.intValue());
                        return spentCalories;
                    }
                    mCurrentTour.setSpentCalories(0);
                    return 0;
                }
            }
        } catch (Exception e) {
            //Sacrifying calorie calculation
        }

        return 0;
    }

    private void calcTourAvgSpeed() {
        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    if (mCurrentTour.getTourTime() >= 1000) {
                        // The tour time is cut to whole seconds before dividing. For example, 1000
                        // m in 250 999 ms gives 1000 / 250 = 4.0.
                        mCurrentTour.setAvgSpeed(mCurrentTour.getTourDist() /
                                ((double) (mCurrentTour.getTourTime() / 1000)));
                    } else {
                        mCurrentTour.setAvgSpeed(0);
                    }
                }
            }
        } catch (Exception e) {
            //Sacrifying average speed calculation
        }
    }

    public void resumeTour() {
        if (checkLocationPermission()) {
            try {
                if (mCurrentTour != null) {
                    synchronized (mCurrentTour) {
                        mCurrentTour.setTourState(1);

                        // Ensures that after switching the tour button, the very first location should be
                        // the start location
                        startLocationUpdates();
                        // The pause length is added only when a pause start was recorded.
                        if (mCurrentTour.getPauseStartTime() != INVALID && mCurrentTour.getCumPauseTime() != INVALID) {
                            mCurrentTour.setCumPauseTime(mCurrentTour.getCumPauseTime() + (System.currentTimeMillis() - mCurrentTour.getPauseStartTime()));
                        }
                        // With pausing false, only the baselines move forward to the current
                        // counts, so pushes made while paused are not added to the tour.
                        updatePushCounts(false);
                    }

                    // because the timer thread is not stopped, even though observers are not notified
                    // for the time tour is paused, we should notify observers here.
                    // its ok to notify repetitively
                    setChanged();
                    notifyObservers();
                    // notify all observers that tour state has changed
                    M25Application.getApplication().getMainActivity().tourStateChanged();
                }
            } catch (Exception e) {

            }
        }
    }

    public void pauseTour() {
        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    // mitigate automatic pause phase if user presses pause explicitly.
                    if (mCurrentTour.getTourState() == 4)
                        resumeFromAutoPause();

                    mCurrentSpeed = 0;
                    mCurrentTour.setTourState(2);
                    // Location updates stop during a user pause but keep running during
                    // auto-pause.
                    mLocationManager.removeUpdates(this);
                    mCurrentTour.setPauseStartTime(System.currentTimeMillis());
                    // Credits pushes made since the last one-second sample before the tour stops
                    // counting.
                    updatePushCounts(true);
                    // because the timer thread is not stopped, even though observers are not notified
                    // for the time tour is paused, we should notify observers here
                    // a) to update the gui
                    // b) its ok to notify repetitively
                    setChanged();
                    notifyObservers();
                    // notify all observers that tour state has changed
                    M25Application.getApplication().getMainActivity().tourStateChanged();
                }
            }

        } catch (Exception e) {

        }

    }

    /**
     * Counters are read as short values, and a negative value means invalid, so that sample is
     * skipped. If a counter has not grown past its baseline (a reset or a wrap), the baseline is
     * taken over and the delta is 0. Example: baseline 40 and a current value of 5 give a delta of
     * 0 and a new baseline of 5.
     */
    private void updatePushCounts(boolean pausing) {
        if (mEnablePushCounting) {
            if (M25Application.getApplication().areBothWheelsConnected()) {
                short pushCountLeftWheel = M25Wheelchair.getInstance().getLeftWheelData().getPushCounter();
                short pushCountRightWheel = M25Wheelchair.getInstance().getRightWheelData().getPushCounter();
                if ((pushCountLeftWheel >= 0) && (pushCountRightWheel >= 0)) {
                    long pushCounterLeftWheelValueDelta, pushCounterRightWheelValueDelta;
                    if (pushCountLeftWheel <= mPushCounterLeftWheelInitialValue)
                        mPushCounterLeftWheelInitialValue = pushCountLeftWheel; // Take over in case of starting at negative numbers and crossing the boundary
                    if (pushCountRightWheel <= mPushCounterRightWheelInitialValue)
                        mPushCounterRightWheelInitialValue = pushCountRightWheel; // Take over in case of starting at negative numbers and crossing the boundary

                    pushCounterLeftWheelValueDelta = pushCountLeftWheel - mPushCounterLeftWheelInitialValue;
                    pushCounterRightWheelValueDelta = pushCountRightWheel - mPushCounterRightWheelInitialValue;
                    // Update values!!!
                    mPushCounterLeftWheelInitialValue = pushCountLeftWheel;
                    mPushCounterRightWheelInitialValue = pushCountRightWheel;

                    if (pausing) {
                        // Math.abs is applied to the stored totals before the delta is added.
                        mCurrentTour.setPushCountsLeftWheel(Math.abs(mCurrentTour.getPushCountsLeftWheel()) + pushCounterLeftWheelValueDelta);
                        mCurrentTour.setPushCountsRightWheel(Math.abs(mCurrentTour.getPushCountsRightWheel()) + pushCounterRightWheelValueDelta);

                    }
                }
            }
        } else {
            // With counting disabled, the totals are forced to 0 on every call.
            mCurrentTour.setPushCountsLeftWheel(0);
            mCurrentTour.setPushCountsRightWheel(0);
        }
    }

    /**
     * Also called from the timer thread when the speed stays high. Re-seeding mPreviousLocation
     * stops a stale position from being compared against the first new fix.
     */
    public void resumeFromAutoPause() {
        // Again provide the initial position before hitting the actual tour start
        mPreviousLocation = SystemHelpers.getLastKnownLocation(mContext);
        startLocationUpdates();
        // Clears the resume counter. The below-threshold counter was cleared when the auto-pause
        // started.
        timeWithSpeedAboveHiThres = 0;
        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    mCurrentTour.setTourState(1);
                    if (mCurrentTour.getPauseStartTime() != INVALID && mCurrentTour.getCumPauseTime() != INVALID) {
                        mCurrentTour.setCumPauseTime(mCurrentTour.getCumPauseTime() + (System.currentTimeMillis() - mCurrentTour.getPauseStartTime()));
                    }
                }
                // because the timer thread is not stopped, even though observers are not notified
                // for the time tour is paused, we should notify observers here
                // a) to update the gui
                // b) its ok to notify repetitively
                setChanged();
                notifyObservers();
                // notify all observers that tour state has changed
                M25Application.getApplication().getMainActivity().tourStateChanged();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The trigger counter is reset even when auto-pause is disabled in preferences, so the check
     * is repeated every 3 s of slow movement.
     */
    public void autoPauseTour() {
        // Reset the time counter that triggered the auto pause
        timeWithSpeedBelowLoThres = 0;
        // Do nothing if auto pause functionality is disabled
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        if (!sharedPref.getBoolean(mContext.getString(R.string.pref_key_autoPause), false))
            return;

        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    // Location updates keep running while in the AUTOPAUSE phase.
                    mCurrentTour.setTourState(4);
                    mCurrentTour.setPauseStartTime(System.currentTimeMillis());
                    // because the timer thread is not stopped, even though observers are not notified
                    // for the time tour is paused, we should notify observers here
                    // a) to update the gui
                    // b) its ok to notify repetitively
                    setChanged();
                    notifyObservers();
                    // notify all observers that tour state has changed
                    M25Application.getApplication().getMainActivity().tourStateChanged();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Saving keeps the track and asks for a name. Discarding deletes every entry stored under the
     * current track id.
     */
    public void stopTour(boolean saveTourToDB) {
        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    mCurrentSpeed = 0;
                    mLocationManager.removeUpdates(this);
                    updatePushCounts(true);
                    if (saveTourToDB) {
                        calcCalories();
                        calcTourAvgSpeed();
                        saveCurrentTourToDB();
                        M25Application.getApplication().getMainActivity().showEditTourNameDialog(mCurrentTrackDBId);

                    } else {
                        // Clean wp DB
                        mTourDBHelper.delAllEntriesByTrackID(mCurrentTrackDBId);
                    }

                    // The state is set to 0 before observers are notified, so they see the tour as
                    // stopped.
                    mCurrentTour.setTourState(0);

                    // because the timer thread is not stopped, even though observers are not notified
                    // for the time tour is paused, we should notify observers here
                    // a) to update the gui
                    // b) its ok to notify repetitively
                    setChanged();
                    notifyObservers();
                    // notify all observers that tour state has changed
                    M25Application.getApplication().getMainActivity().tourStateChanged();
                    // Stop the timer
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            }
        } catch (Exception e) {

        }
        // Runs even if an exception occurred above, so a failed stop still leaves no current tour.
        // The last tour and the statistics are then reloaded from the database.
        mCurrentTour = null;
        restoreLastTour();
        //// Load from all from DB to memory - todo refactor to add/remove only a single tour, not all tours ////
        loadAllSavedToursFromDB();
    }

    public Tour getCurrentTour() {
        return mCurrentTour;
    }

    public int getCurrentTourState() {
        if (mCurrentTour != null) {
            try {
                synchronized (mCurrentTour) {
                    return mCurrentTour.getTourState();
                }
            } catch (NullPointerException e) {
                // A NullPointerException here, for example when mCurrentTour became null between
                // the check and the lock, is treated as a stopped tour.
                stopTour(false);
                return 0;
            }
        } else {
            return 0;
        }
    }

    private void saveCurrentTourToDB() {
        if (mCurrentTour != null) {
            synchronized (mCurrentTour) {
                mCurrentTour.setTourId(mCurrentTrackDBId);
                mTourDBHelper.updateTrackParameters(mCurrentTour);
                setLastTourId(mCurrentTrackDBId);
            }
        }
    }

    private void processNewLocation(Location location) {
        // Locations that we pass here are considered valid positions. Update timestamp of last
        // loc update accordingly.
        SystemHelpers.setTimeStampLastLocUpdate(System.currentTimeMillis());

        // Fixes are stored only while running (state 1). Speed and maximum speed below are updated
        // in every processed state, including auto-pause.
        if (mCurrentTour.getTourState() == 1) {
            // only overwrite mPreviousLocation if newly provided location is
            // within a 100m radius of the prev one.
            // however if there is no previous location, just use this one
            // as the new basis for subsequent location comparisons.
            if (mPreviousLocation != null && location.distanceTo(mPreviousLocation) < MAX_DIST_BETWEEN_LOCS) {
                // Now, check whether we want to store this location in the DB
                if (location.distanceTo(mPreviousLocation) >= MIN_DIST_FOR_STORE_LOC) {
                    // Stored only when the fix is at least 3 m and less than 100 m from the
                    // baseline. A jump of 100 m or more, or a missing baseline, only replaces the
                    // baseline and is not stored.
                    mCurrentTour.addLocation(location);
                    // write the location to DB and retrieve the (new) id
                    mTourDBHelper.insertNewLocation(mCurrentTrackDBId, location);

                    // there has been a position shift reported by the GPS. We consider
                    // it a real shift and set it as the baseline for upcoming computations.
                    mPreviousLocation=location;
                }

            }
            else
                mPreviousLocation = location;
        }
        // Safe current speed in member var
        mCurrentSpeed = location.getSpeed();
        // Update max speed, if necessary
        if (mCurrentTour.getMaxSpeed() < location.getSpeed()) {
            mCurrentTour.setMaxSpeed(location.getSpeed());
        }
    }

    // GPS is available
    @Override
    public void onLocationChanged(Location location) {
        // Fixes are processed only when the provider state is 1, 2 or 3. Any other state ignores
        // the fix, including its speed.
        switch(SystemHelpers.getLocationProviderEnabledState(mContext)){
            case 1:
            case 2:
            case 3: {
                processNewLocation(location);
                break;
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Locks on this, the same monitor used by the synchronized overall getters, so readers never
     * see half-recomputed totals.
     */
    public void loadAllSavedToursFromDB() {
        synchronized (this) {
            ArrayList<Tour> list = mTourDBHelper.getAllToursFromDBWithoutLocations();

            overallMaxSpeed = 0;
            overallAvgSpeed = 0;
            overallDistance = 0;
            overallTime = 0;


            if (list.size() > 0) {
                for (Tour t : list) {
                    // overall max speed
                    if (t.getMaxSpeed() > overallMaxSpeed)
                        overallMaxSpeed = t.getMaxSpeed();
                    // overall ms of tracks
                    overallTime += (t.getTourTime() / 1000) * 1000;
                    // overall distance of tracks
                    overallDistance += t.getTourDist();
                    // avg speed for all tracks
                    overallAvgSpeed += t.getAvgSpeed() * t.getTourTime();

                }
                if (overallTime > 0)
                    overallAvgSpeed /= overallTime;
                else
                    overallAvgSpeed = 0;
            }
        }
    }

    /**
     * The latest GPS speed in m/s. It is set to 0 on a user pause and on stop.
     */
    public double getCurrentSpeed() {
        return mCurrentSpeed;
    }


    // SYNCHRONIZE HERE???
    public synchronized double getOverallAvgSpeed() {
        return overallAvgSpeed;
    }

    public synchronized double getOverallMaxSpeed() {
        return overallMaxSpeed;
    }

    public synchronized double getOverallDistance() {
        return overallDistance;
    }

    public synchronized long getOverallTime() {
        return overallTime;
    }

}
