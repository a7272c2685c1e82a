/*
 * Drives a cockpit screen showing current, average and maximum speed, one selectable tour figure,
 * one selectable time figure, and a footer for starting, pausing and ending tours. onCreateView
 * binds the views and click handlers. onResume registers the fragment as an observer of the
 * TourManager and redraws, and onPause removes it, so tour updates arrive only while resumed. Each
 * refresh goes through updateTourValues, which reads the current Tour or the manager's overall
 * totals, converts them to the active unit and posts styled text to the UI thread. The arrow
 * buttons cycle two enum-backed modes that pick the figure and label, and setLocalizedTexts keeps
 * labels, indicators and digits in step.
 */
package de.synevia.emotion_m25.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.tour.Tour;
import de.synevia.emotion_m25.tour.TourManager;

import java.util.Observable;
import java.util.Observer;

public class CockpitTourFragment extends Fragment implements Observer {

    private TextView tvDriveTime, tvDist, tvSpeed;
    private TextView tvSpeedDigits, tvAvgSpeedDigits, tvMaxSpeedDigits, tvTimeDigits, tvTourValueDigits;
    private ImageView leftTab, rightTab;
    private ImageView ivTourControl, ivDistArrowLeft, ivDistArrowRight,
            ivTimeArrowLeft, ivTimeArrowRight;
    private TextView tvTourStartStop;
    LayoutInflater mInflater;
    ViewGroup mContainer;
    SharedPreferences sharedPreferences;
    private TourManager mTourManager;
    /**
     * llCaloriesImg holds the three calorie images and swaps visibility with tvTourValueDigits
     * depending on the value mode.
     */
    private View llCaloriesImg, mRootView, tourStateFooter;
    private ImageView ivCalories1, ivCalories2, ivCalories3;

    CockpitTourFragment mFragment;
    /**
     * Backing field for getInstance; once set, it is returned for every later call, so the same
     * fragment object and its mode fields are reused.
     */
    private static CockpitTourFragment mInstance;


    /**
     * Declaration order matters: the distance arrows step through ordinals, and setLocalizedTexts
     * shows indicator sel_N_6 for ordinal N-1 (TOTAL_DIST at ordinal 1 shows sel_2_6). Reordering
     * the constants changes both the cycle and the indicator.
     */
    private enum ValueMode{
        CURRENT_TOUR_DIST, TOTAL_DIST, CURRENT_TOUR_ASC, CURRENT_TOUR_KCAL, CURRENT_TOUR_KCAL_IMG, PUSH_CNT
    }
    /**
     * Only two constants, so either time arrow simply toggles between tour time and overall time.
     */
    private enum TimeMode{
        CURRENT_TOUR_TIME, TOTAL_TIME
    }

    /**
     * Creates the fragment on the first call and hands back that same object afterwards; the
     * public constructor can still make separate instances.
     */
    public static CockpitTourFragment getInstance(){
        if(mInstance == null)
            mInstance = new CockpitTourFragment();
        return mInstance;
    }

    /**
     * The modes live only in these instance fields and are not saved anywhere, so they persist
     * only as long as this fragment object does.
     */
    private ValueMode mActiveValueMode = ValueMode.CURRENT_TOUR_DIST;
    private TimeMode mActiveTimeMode = TimeMode.CURRENT_TOUR_TIME;

    public CockpitTourFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mInflater = inflater;
        mContainer = container;
        mFragment = this;
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_cockpit_tour, container, false);
        leftTab = mRootView.findViewById(R.id.iv_drivebar_left);
        rightTab = mRootView.findViewById(R.id.iv_drivebar_right);
        ivDistArrowLeft = mRootView.findViewById(R.id.ivDistArrowLeft);
        ivDistArrowRight = mRootView.findViewById(R.id.ivDistArrowRight);
        ivTimeArrowLeft = mRootView.findViewById(R.id.ivTimeArrowLeft);
        ivTimeArrowRight = mRootView.findViewById(R.id.ivTimeArrowRight);

        tourStateFooter = mRootView.findViewById(R.id.footerTourControl);
        // The whole footer acts as the tour button; setupViews also wires the icon inside it to
        // the same handler.
        tourStateFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tourControlClicked();
            }
        });

        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                M25Application.getApplication().getMainActivity().showFragment(M25MainActivity.FragmentIndex.COCKPITMAINFRAGMENT, false);
            }
        });
        rightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                M25Application.getApplication().getMainActivity().showECSFragment();
            }
        });

        // Each arrow first changes the mode, then setLocalizedTexts relabels and redraws the
        // digits for the new mode.
        ivDistArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreviousDistMode();
                setLocalizedTexts();
            }
        });
        ivDistArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextDistMode();
                setLocalizedTexts();
            }
        });
        ivTimeArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreviousTimeMode();
                setLocalizedTexts();
            }
        });
        ivTimeArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextTimeMode();
                setLocalizedTexts();
            }
        });

        tvSpeedDigits = mRootView.findViewById(R.id.tvSpeedDigits);
        tvAvgSpeedDigits = mRootView.findViewById(R.id.tvAvgSpeedDigits);
        tvMaxSpeedDigits = mRootView.findViewById(R.id.tvMaxSpeedDigits);
        tvTimeDigits = mRootView.findViewById(R.id.tvTimeDigits);
        // This large view is reused for every value mode except the calorie images, not only for
        // distance.
        tvTourValueDigits = mRootView.findViewById(R.id.tvDistLargeDigits);
        tvSpeed = mRootView.findViewById(R.id.tvSpeed);
        tvDist = mRootView.findViewById(R.id.tvDistLabel);
        tvDriveTime = mRootView.findViewById(R.id.tvTimeLabel);

        ivTourControl = mRootView.findViewById(R.id.ivTourControl);
        tvTourStartStop = mRootView.findViewById(R.id.tvTourStartStop);

        llCaloriesImg = mRootView.findViewById(R.id.llCalorieImg);
        ivCalories1 = mRootView.findViewById(R.id.ivCalories1);
        ivCalories2 = mRootView.findViewById(R.id.ivCalories2);
        ivCalories3 = mRootView.findViewById(R.id.ivCalories3);

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

        // Draws an initial display before any tour is known. mTourManager is still null here, so
        // updateTourValues fetches it itself. In TOTAL_DIST or TOTAL_TIME mode, totals are read
        // from the manager even with a null tour.
        updateTourValues(null);

        mTourManager = TourManager.getInstance(getActivity());

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addObserver in onResume, so no tour updates reach the fragment while it is
        // paused.
        mTourManager.deleteObserver(this);
    }

    /**
     * Sets the value and time labels with unit suffixes and the indicator images for the active
     * modes, then redraws the digits. Unit 0 gives metric labels and any other value gives
     * imperial ones.
     */
    private void setLocalizedTexts(){
        switch (mActiveValueMode){
            case CURRENT_TOUR_DIST:
                String mUnitDist = M25Application.getApplication().getActiveUnit() == 0 ? getString(R.string.km) : getString(R.string.mi);
                tvDist.setText(getString(R.string.tour_dist) + " / " + mUnitDist);
                ImageView ivDisplaySelect = mRootView.findViewById(R.id.ivDisplaySelect);
                ivDisplaySelect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_1_6));
                break;
            case CURRENT_TOUR_ASC:
                String mUnitAsc = M25Application.getApplication().getActiveUnit() == 0 ? getString(R.string.m) : getString(R.string.ft);
                tvDist.setText(getString(R.string.tour_hm) + " / " + mUnitAsc);
                ImageView ivDisplaySelect34 = mRootView.findViewById(R.id.ivDisplaySelect);
                ivDisplaySelect34.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_3_6));
                break;
            case TOTAL_DIST:
                String mUnitTotal = M25Application.getApplication().getActiveUnit() == 0 ? getString(R.string.km) : getString(R.string.mi);
                tvDist.setText(getString(R.string.total_dist) + " / " + mUnitTotal);
                ImageView ivDisplaySelect2 = mRootView.findViewById(R.id.ivDisplaySelect);
                ivDisplaySelect2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_2_6));
                break;
            // Both calorie modes share one label; only the indicator and the body (image row
            // versus digits) differ.
            case CURRENT_TOUR_KCAL_IMG:
                String mUnitKcalImg = getString(R.string.kcal);
                tvDist.setText(getString(R.string.cal_burning) + " / " + mUnitKcalImg);
                ImageView ivDisplaySelect55 = mRootView.findViewById(R.id.ivDisplaySelect);
                ivDisplaySelect55.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_5_6));
                break;
            case CURRENT_TOUR_KCAL:
                String mUnitKcal = getString(R.string.kcal);
                tvDist.setText(getString(R.string.cal_burning) + " / " + mUnitKcal);
                ImageView ivDisplaySelect4 = mRootView.findViewById(R.id.ivDisplaySelect);
                ivDisplaySelect4.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_4_6));
                break;
            case PUSH_CNT:
                String mUnitPush = getString(R.string.pushes);
                tvDist.setText(getString(R.string.push_counter) + " / " + mUnitPush);
                ImageView ivDisplaySelect66 = mRootView.findViewById(R.id.ivDisplaySelect);
                ivDisplaySelect66.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_6_6));
                break;
        }
        switch (mActiveTimeMode){
            case CURRENT_TOUR_TIME:
                tvDriveTime.setText(getString(R.string.tour_time) + " / " + getString(R.string.h));
                ImageView ivDisplaySelect2 = mRootView.findViewById(R.id.ivDisplayTimeSelect);
                ivDisplaySelect2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_1_2));
                break;
            case TOTAL_TIME:
                tvDriveTime.setText(getString(R.string.total_time) + " / " + getString(R.string.h));
                ImageView ivDisplaySelect = mRootView.findViewById(R.id.ivDisplayTimeSelect);
                ivDisplaySelect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sel_2_2));
                break;
        }

        if(M25Application.getApplication().getActiveUnit() == 0) {
            tvSpeed.setText(getString(R.string.speed) + " / " + getString(R.string.kmh));
        } else {
            tvSpeed.setText(getString(R.string.speed) + " / " + getString(R.string.mph));
        }

        // Redraws with the current tour so the digits match the mode just labelled; the arrow
        // handlers rely on this.
        updateTourValues(mTourManager.getCurrentTour());
    }


    /**
     * Keeps a second tour dialog from opening while one is up. It is set before show and cleared
     * by each of the three dialog choices.
     */
    private boolean mShowingTourDialog = false;

    /**
     * Called from onResume, so the listener is set again on every resume, replacing the previous
     * one.
     */
    private void setupViews(){
        ivTourControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tourControlClicked();
            }
        });
    }

    /**
     * Acts on the manager's state code: 0 starts a tour, 1 and 4 open the end/pause/continue
     * dialog, and 2 resumes. Any other code does nothing except the final footer refresh.
     */
    private void tourControlClicked(){
        int tourState = mTourManager.getCurrentTourState();

        switch (tourState){
            case 0:
                mTourManager.tryToStartTour();
                // After starting, labels and digits are refreshed so the new tour's values show at
                // once.
                setLocalizedTexts();
                break;
            case 1:
            case 4:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(new CharSequence[]{
                        getString(R.string.endTour),
                        getString(R.string.pauseTour),
                        getString(R.string.continueTour)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0: // end tour
                                        mShowingTourDialog = false;
                                        mTourManager.stopTour(true);

                                        // require a slight delay for the fragment to update
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Passing null zeroes speeds and the per-tour
                                                // figures, while TOTAL_DIST and TOTAL_TIME still
                                                // read the manager's overall values.
                                                updateTourState();
                                                updateTourValues(null);
                                            }
                                        }, 100);

                                        break;
                                    case 1: // pause tour
                                        mTourManager.pauseTour();
                                        mShowingTourDialog = false;
                                        break;
                                    // Continue only closes the dialog and leaves the tour state as
                                    // it was.
                                    case 2: // continue tour
                                        mShowingTourDialog = false;
                                        break;
                                }
                            }
                        });

                if(!mShowingTourDialog) {
                    mShowingTourDialog = true;
                    // Because the dialog cannot be cancelled, only a choice closes it, and every
                    // choice resets mShowingTourDialog, so a back press or outside touch cannot
                    // leave the guard stuck.
                    builder.setCancelable(false);
                    builder.show();
                }
                break;
            case 2:
                mTourManager.resumeTour();
                break;
        }
        // Runs for every state, including right after the dialog opens; ending gets an extra
        // delayed refresh because the manager's state is reread after stopTour.
        updateTourState();

    }

    /**
     * Maps the state code to the footer icon and text: 1 and 4 show stop, 0 and 2 show start, and
     * other codes leave the footer unchanged. It calls getActivity() without a null check, so the
     * fragment must be attached.
     */
    private void updateTourState(){
        int tourState = mTourManager.getCurrentTourState();

        switch (tourState){
            case 0:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivTourControl.setImageResource(R.drawable.ico_start);
                        tvTourStartStop.setText(R.string.startTour);
                    }
                });
                mTourManager.lastTourAvailable();
                break;
            case 1:
            case 4:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivTourControl.setImageResource(R.drawable.ico_stop);
                        tvTourStartStop.setText(R.string.stopTour);
                    }
                });
                break;
            case 2:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivTourControl.setImageResource(R.drawable.ico_start);
                        tvTourStartStop.setText(R.string.startTour);
                    }
                });
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listener setup, observer registration and a full redraw run on every resume, so the
        // screen shows the current unit and tour state each time it returns.
        setupViews();
        // java.util.Observable does not add an observer that is already registered, so repeated
        // resumes do not create duplicates.
        mTourManager.addObserver(this);
        setLocalizedTexts();
        updateTourState();
    }

    /**
     * Called when the hidden state (as returned by {@link #isHidden()} of
     * the fragment has changed.  Fragments start out not hidden; this will
     * be called whenever the fragment changes state from that.
     *
     * @param hidden True if the fragment is now hidden, false otherwise.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide transactions do not pause or resume a fragment, so this redraw is what
        // refreshes it when it is shown again.
        if(!hidden) {
            setLocalizedTexts();
            updateTourState();
        }

    }

    /**
     * Observer callback from the TourManager that refreshes the footer and the digits. A
     * NullPointerException from either step, for example getActivity() returning null after
     * detach, is printed and not passed back to the notifier.
     */
    @Override
    public void update(final Observable observable, final Object o) {
        try {
            updateTourState();
            if (mTourManager == null) {
                mTourManager = TourManager.getInstance(getContext());
            }
            updateTourValues(mTourManager.getCurrentTour());
        } catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Gathers raw figures for the active modes (zero when the tour is null and the mode is
     * per-tour), converts them to the active unit and formats them into spans. Only then does it
     * post them to the UI thread, and it returns early if there is no activity.
     */
    private void updateTourValues(final Tour tour){
        if(mTourManager == null){
            mTourManager = TourManager.getInstance(getActivity());
        }
        double distMeters = 0;
        long timeMillis = 0;
        double ascAlt = 0;
        int kcal = 0;
        long pushCount = 0;

        switch (mActiveValueMode){
            case CURRENT_TOUR_DIST:
                if(tour != null) {
                    // Rounds to the nearest 100 m: 1234 m gives 12.34, which rounds to 12, so 1200
                    // m, displayed as 1.2.
                    distMeters = Math.round(tour.getTourDist() / 100.0) * 100.0;
                }
                break;
            case TOTAL_DIST:
                distMeters = mTourManager.getOverallDistance();
                break;
            case CURRENT_TOUR_ASC:
                if(tour != null) {
                    ascAlt = tour.getAscAltMeters();
                }
                break;
            case CURRENT_TOUR_KCAL:
            case CURRENT_TOUR_KCAL_IMG:
                if(tour != null) {
                    kcal = tour.getSpentCalories();
                }
                break;
            case PUSH_CNT:
                if(tour != null) {
                    // Averages the absolute per-wheel counts using integer division, so 10 left
                    // and 13 right give 23 / 2 = 11.
                    pushCount = (Math.abs(tour.getPushCountsLeftWheel()) + Math.abs(tour.getPushCountsRightWheel()))/2L;
                }
                break;
        }
        switch (mActiveTimeMode){
            case CURRENT_TOUR_TIME:
                if(tour != null) {
                    timeMillis = tour.getTourTime();
                }
                break;
            case TOTAL_TIME:
                timeMillis = mTourManager.getOverallTime();
                break;
        }

        // Splits milliseconds into hours, minutes and seconds. For 3,725,000 ms: 1 hour, the
        // remaining 125,000 ms give 2 minutes, and the remaining 5,000 ms give 5 seconds,
        // formatted as "01:02:05". More than 99 hours simply prints more digits.
        long hours = timeMillis / (1000 * 60 * 60);
        timeMillis -= hours * (1000 * 60 * 60);
        long minutes = timeMillis / (1000 * 60);
        timeMillis -= minutes * (1000 * 60);
        long seconds = timeMillis / 1000;

        double activeSpeed = 0;
        double maxSpeed = 0;
        double avgSpeed = 0;
        if(tour != null) {
            // The current speed is multiplied here by 3.6, the m/s to km/h factor, while average
            // and maximum get the same factor when formatted. With no tour, all three stay zero.
            activeSpeed = mTourManager.getCurrentSpeed() * 3.6;
            maxSpeed = tour.getMaxSpeed();
            avgSpeed = tour.getAvgSpeed();
        }

        String speedStr = null;
        String avgSpeedStr = null;
        String maxSpeedStr = null;
        String distStr = null;
        String ascAltStr = null;
        String timeStr = null;

        // Only unit 1 takes the imperial branch. Dividing km/h by 1.609344 gives mph, and 1609.344
        // m shows as 1.0 mi. Ascent is metres times 3.28084 truncated to whole feet, so 100 m
        // becomes 328 ft.
        if(M25Application.getApplication().getActiveUnit() == 1) {
            speedStr = String.format("%.1f", activeSpeed / 1.609344);
            avgSpeedStr = String.format("%.1f", (avgSpeed * 3.6) / 1.609344);
            maxSpeedStr = String.format("%.1f", (maxSpeed * 3.6) / 1.609344);
            distStr = String.format("%.1f", ((distMeters / 1.609344) / 1000));
            ascAltStr = String.format("%d", ((int) (ascAlt*3.28084)));
            timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            speedStr = String.format("%.1f", activeSpeed);
            avgSpeedStr = String.format("%.1f", avgSpeed *3.6);
            maxSpeedStr = String.format("%.1f", maxSpeed *3.6);
            distStr = String.format("%.1f", ((distMeters / 1000)));
            ascAltStr = String.format("%d", ((int) (ascAlt)));
            timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }

        String kcalStr = String.format("%d", kcal);
        String pushCntStr = String.format("%d", (int)pushCount);


        // String.format uses the default locale, so a comma-decimal locale yields "12,3";
        // replacing the comma restores "12.3" before the span offsets are computed.
        speedStr = speedStr.replace(",", ".");
        final SpannableString speedSpan = new SpannableString(speedStr);
        // Enlarges everything before the last two characters, which is the integer part: in
        // "12.3", "12" is drawn 2.1 times larger and ".3" stays normal. This relies on %.1f always
        // ending in a separator and one digit.
        speedSpan.setSpan(new RelativeSizeSpan(2.1f), 0, speedStr.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        avgSpeedStr = avgSpeedStr.replace(",", ".");
        final SpannableString avgSpeedSpan = new SpannableString(avgSpeedStr);
        avgSpeedSpan.setSpan(new RelativeSizeSpan(2.1f), 0, avgSpeedStr.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        maxSpeedStr = maxSpeedStr.replace(",", ".");
        final SpannableString maxSpeedSpan = new SpannableString(maxSpeedStr);
        maxSpeedSpan.setSpan(new RelativeSizeSpan(2.1f), 0, maxSpeedStr.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        distStr = distStr.replace(",", ".");
        final SpannableString distSpan = new SpannableString(distStr);
        distSpan.setSpan(new RelativeSizeSpan(2.2f), 0, distStr.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ascAltStr = ascAltStr.replace(",", ".");
        final SpannableString ascAltSpan = new SpannableString(ascAltStr);
        // Ascent, calories and push counts are whole numbers, so their spans cover the whole
        // string.
        ascAltSpan.setSpan(new RelativeSizeSpan(2.2f), 0, ascAltStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        kcalStr = kcalStr.replace(",", ".");
        final SpannableString kcalSpan = new SpannableString(kcalStr);
        kcalSpan.setSpan(new RelativeSizeSpan(2.2f), 0, kcalStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        pushCntStr = pushCntStr.replace(",", ".");
        final SpannableString pushCntSpan = new SpannableString(pushCntStr);
        pushCntSpan.setSpan(new RelativeSizeSpan(2.2f), 0, pushCntStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        timeStr = timeStr.replace(",", ".");
        final SpannableString timeSpan = new SpannableString(timeStr);
        // Leaves the last three characters, the seconds with their colon, at normal size: for
        // "01:02:05" only "01:02" is enlarged.
        timeSpan.setSpan(new RelativeSizeSpan(2.2f), 0, timeStr.length()-3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Everything above only builds strings and spans; this is the point where a fragment
        // without an activity stops before any view is touched.
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSpeedDigits.setText(speedSpan);
                tvAvgSpeedDigits.setText(avgSpeedSpan);
                tvMaxSpeedDigits.setText(maxSpeedSpan);

                // The mode is read when the runnable runs, not when the values were computed.
                // Calorie-image mode hides the digits and shows the image row, and every other
                // mode does the reverse.
                switch (mActiveValueMode){
                    case CURRENT_TOUR_DIST:
                        tvTourValueDigits.setVisibility(View.VISIBLE);
                        llCaloriesImg.setVisibility(View.GONE);
                        tvTourValueDigits.setText(distSpan);
                        break;
                    case CURRENT_TOUR_ASC:
                        tvTourValueDigits.setVisibility(View.VISIBLE);
                        llCaloriesImg.setVisibility(View.GONE);
                        tvTourValueDigits.setText(ascAltSpan);
                        break;
                    case TOTAL_DIST:
                        tvTourValueDigits.setVisibility(View.VISIBLE);
                        llCaloriesImg.setVisibility(View.GONE);
                        tvTourValueDigits.setText(distSpan);
                        break;
                    case CURRENT_TOUR_KCAL:
                        tvTourValueDigits.setVisibility(View.VISIBLE);
                        llCaloriesImg.setVisibility(View.GONE);
                        tvTourValueDigits.setText(kcalSpan);
                        break;
                    case CURRENT_TOUR_KCAL_IMG:
                        tvTourValueDigits.setVisibility(View.GONE);
                        llCaloriesImg.setVisibility(View.VISIBLE);
                        try {
                            // Needs a non-null tour and at least three drawables; otherwise the
                            // exception is printed and the image views keep their previous
                            // pictures.
                            Drawable[] caloriesDrawables = tour.getCalorieImgDrawables(getActivity());
                            ivCalories1.setImageDrawable(caloriesDrawables[0]);
                            ivCalories2.setImageDrawable(caloriesDrawables[1]);
                            ivCalories3.setImageDrawable(caloriesDrawables[2]);
                        } catch (Exception e){e.printStackTrace();}
                        break;
                    case PUSH_CNT:
                        tvTourValueDigits.setVisibility(View.VISIBLE);
                        llCaloriesImg.setVisibility(View.GONE);
                        tvTourValueDigits.setText(pushCntSpan);
                        break;
                }

                tvTimeDigits.setText(timeSpan);

            }
        });
    }

    public ValueMode getActiveDistMode() {
        return mActiveValueMode;
    }

    /**
     * The setters only store the mode; the screen changes at the next setLocalizedTexts call or
     * observer update.
     */
    public void setActiveDistMode(ValueMode mActiveValueMode) {
        this.mActiveValueMode = mActiveValueMode;
    }

    public TimeMode getActiveTimeMode() {
        return mActiveTimeMode;
    }

    public void setActiveTimeMode(TimeMode mActiveTimeMode) {
        this.mActiveTimeMode = mActiveTimeMode;
    }

    /**
     * Steps back one constant and wraps from the first to the last, so CURRENT_TOUR_DIST goes to
     * PUSH_CNT.
     */
    private void setPreviousDistMode(){
        if(mActiveValueMode.ordinal() > 0){
            mActiveValueMode = ValueMode.values()[mActiveValueMode.ordinal()-1];
        } else {
            mActiveValueMode = ValueMode.values()[ValueMode.values().length-1];
        }
    }
    /**
     * Steps forward and wraps from the last constant, PUSH_CNT at ordinal 5, back to ordinal 0.
     */
    private void setNextDistMode(){
        if(mActiveValueMode.ordinal() < ValueMode.values().length-1){
            mActiveValueMode = ValueMode.values()[mActiveValueMode.ordinal()+1];
        } else {
            mActiveValueMode = ValueMode.values()[0];
        }
    }

    /**
     * With two constants, both directions just swap between CURRENT_TOUR_TIME and TOTAL_TIME.
     */
    private void setPreviousTimeMode(){
        if(mActiveTimeMode.ordinal() > 0){
            mActiveTimeMode = TimeMode.values()[mActiveTimeMode.ordinal()-1];
        } else {
            mActiveTimeMode = TimeMode.values()[TimeMode.values().length-1];
        }
    }
    private void setNextTimeMode(){
        if(mActiveTimeMode.ordinal() < TimeMode.values().length-1){
            mActiveTimeMode = TimeMode.values()[mActiveTimeMode.ordinal()+1];
        } else {
            mActiveTimeMode = TimeMode.values()[0];
        }
    }
}
