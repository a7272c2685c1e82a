/*
 * Shows one recorded tour's summary (date, name, speeds, distance, ascent, time, push count and
 * calories) and lets the user open its map or export it as GPX and share the file. getInstance
 * hands out one shared instance and swaps in the tour. Drawing goes through setupViews, which
 * draws only once a root view, an activity and a tour all exist, so a tour set before onCreateView
 * is simply stored until onCreateView or onResume draws it. showTourValues fills the views on the
 * UI thread and decides whether the tour's track points allow the map and export actions. The GPX
 * export runs in GPXExportTask, which reports back through exportSucceeded or exportFailed.
 */
package de.synevia.emotion_m25.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.LargeTourValueItem;
import de.synevia.emotion_m25.helpers.ScreenFunctions;
import de.synevia.emotion_m25.tour.GPXExportInterface;
import de.synevia.emotion_m25.tour.GPXExportTask;
import de.synevia.emotion_m25.tour.Tour;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TourDetailFragment extends Fragment implements GPXExportInterface{

	/**
	 * Single shared instance from getInstance; it is also the callback object passed to
	 * GPXExportTask, so results reach whichever tour this instance currently holds.
	 */
	private static TourDetailFragment mInstance;

	/* the actual tour to display */
	private Tour mTour;
	/* UI */
	private ImageView ivCalories1;
	private ImageView ivCalories2;
	private ImageView ivCalories3;
	private TextView tvTourDate;
	private TextView tvTourName;
	private View mRootView;
	private LargeTourValueItem avgSpeedItem;
	private LargeTourValueItem maxSpeedItem;
	private LargeTourValueItem distItem;
	private LargeTourValueItem mAltItem;
	private LargeTourValueItem timeItem;
	private LargeTourValueItem mPushCntItem;
	private TextView tvKCalDigits;
	private TextView tvCaloriesDescription;
	private TextView tvShowMap;
	private TextView tvGPSData;
	/**
	 * The label's original text colours from the layout, kept so the label can return to them when
	 * a tour has no usable track.
	 */
	private ColorStateList mShowMapDefaultColors;
	private int screenWidth;
	private int screenHeight;
	private float sizeSpan;
	/**
	 * Set in showTourValues when the tour has at least two track points; both click handlers check
	 * it at click time.
	 */
	private boolean trackPointsAvailable = false;
	/**
	 * True from the click that starts an export until exportSucceeded or exportFailed clears it,
	 * so repeated taps cannot start parallel exports.
	 */
	private boolean gpxExportRunning = false;

	public TourDetailFragment() {
		super();
	}

	// refreshes localized texts when shown again
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
			setLocalizedTexts();
	}

	/**
	 * Creates the instance on first use, then replaces its tour on every call; the redraw inside
	 * setTour happens at once only if the view already exists.
	 */
	public static TourDetailFragment getInstance(Tour tour) {
		if (mInstance == null) {
			// we need a real mInstance
			mInstance = new TourDetailFragment();
		}

		mInstance.setTour(tour);

		return mInstance;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		screenWidth = ScreenFunctions.getScreenWidthDPs(getContext());
		screenHeight = ScreenFunctions.getScreenHeightDPs(getContext());
		// Screens under 550 dp tall get a smaller enlargement factor (1.9 instead of 2.1) for the
		// large digits.
		if (screenHeight < 550)
			sizeSpan = 1.9f;
		else
			sizeSpan = 2.1f;

		mRootView = inflater.inflate(R.layout.fragment_tour_detail, container,
				false);
		// --- Inits ---
		avgSpeedItem = (LargeTourValueItem) mRootView
				.findViewById(R.id.avgSpeedTourDetail);
		maxSpeedItem = (LargeTourValueItem) mRootView
				.findViewById(R.id.maxSpeedTourDetail);
		distItem = (LargeTourValueItem) mRootView
				.findViewById(R.id.distTourDetail);
		timeItem = (LargeTourValueItem) mRootView
				.findViewById(R.id.timeTourDetail);
		mAltItem = (LargeTourValueItem) mRootView
				.findViewById(R.id.altTourDetail);
		mPushCntItem = (LargeTourValueItem) mRootView
				.findViewById(R.id.pushCntTourDetail);

		tvTourDate = mRootView.findViewById(R.id.tvDate);
		tvTourName = mRootView.findViewById(R.id.tvName);
		tvKCalDigits = (TextView) mRootView
				.findViewById(R.id.tvCalorieDigits);
		tvCaloriesDescription = (TextView) mRootView
				.findViewById(R.id.tvkCalDescription);
		ivCalories1 = mRootView.findViewById(R.id.ivCalories1);
		ivCalories2 = mRootView.findViewById(R.id.ivCalories2);
		ivCalories3 = mRootView.findViewById(R.id.ivCalories3);

		tvShowMap = mRootView.findViewById(R.id.tvShowMap);
		// Read right after inflation, before setupViews can change the colour to white.
		mShowMapDefaultColors = tvShowMap.getTextColors();
		tvGPSData = mRootView.findViewById(R.id.tvNoGPS);

		setupViews();
		setLocalizedTexts();

		return mRootView;
	}

	public Tour getTour() {
		return mTour;
	}

	/**
	 * Stores the tour and redraws; before onCreateView or after onDestroyView the draw is skipped
	 * by the guard in setupViews.
	 */
	public void setTour(Tour tour) {
		this.mTour = tour;
		setupViews();
	}

	private void setLocalizedTexts() {
		if (tvShowMap != null)
			tvShowMap.setText(R.string.showMap);
	}

	@Override
	public void onResume() {
		super.onResume();
		setupViews();
		setLocalizedTexts();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With mRootView null, setupViews skips drawing until a new view is inflated, and the
		// static instance stops referencing the old view hierarchy.
		mRootView = null;
		ivCalories1 = ivCalories2 = ivCalories3 = null;
		tvTourDate = tvTourName = tvKCalDigits = tvCaloriesDescription = tvShowMap = tvGPSData = null;
		avgSpeedItem = maxSpeedItem = distItem = mAltItem = timeItem = mPushCntItem = null;
	}

	/**
	 * All three must be present, because showTourValues dereferences the views, getActivity() and
	 * mTour without further checks.
	 */
	private void setupViews() {
		// details superview
		if (mRootView != null && getActivity() != null && mTour != null)
			showTourValues();
	}

	/**
	 * Updates the Views to current Values
	 */

	private void showTourValues() {

		// Posted to the UI thread so the view updates are safe even if setTour is called from
		// another thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// INIT VARS
				// Distance
				double _mcurrentTourDist = mTour.getTourDist();
				// Rounds to the nearest 100 before the later division by 1000: 1249 gives 1200,
				// 1250 gives 1300, so the one decimal shown stays consistent.
				_mcurrentTourDist = (double) (Math.round(_mcurrentTourDist / 100) * 100);
				double _mcurrentMaxSpeed = mTour.getMaxSpeed();
				double _mcurrent10SecAVGSpeed = mTour.getAvgSpeed();
				int _mCurrentAscAltMeter = mTour.getAscAltMeters();
				long mCurrentTourStartTime = mTour.getStartTime();
				long mCurrentTourTime = mTour.getTourTime();
				int kcal = mTour.getSpentCalories();
				// Averages the absolute counts of both wheels with integer division: left 101 and
				// right -99 give (101 + 99) / 2 = 100, while 101 and 100 give 201 / 2 = 100.
				long pushCounts = (Math.abs(mTour.getPushCountsLeftWheel()) + Math
						.abs(mTour.getPushCountsRightWheel())) / 2;

				// A tour time of at most 1 ms is treated as no movement, so the average speed is
				// shown as 0.
				if (mCurrentTourTime <= 1)
					_mcurrent10SecAVGSpeed = 0;

				
				// Time
				long tourHours = mCurrentTourTime / (60 * 60 * 1000);
				// Splits milliseconds into hours, minutes and seconds: 3,725,000 ms gives 1 h,
				// leaves 125,000 gives 2 min, leaves 5,000 gives 5 s, shown as 01:02:05.
				mCurrentTourTime = mCurrentTourTime - tourHours
						* (60 * 60 * 1000);
				long tourMinutes = mCurrentTourTime / (60 * 1000);
				mCurrentTourTime = mCurrentTourTime - tourMinutes
						* (60 * 1000);
				long tourSeconds = mCurrentTourTime / (1000);

				// SET TOUR HISTORY SUMMARY LABELS
				// Date
				tvTourDate.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm")
						.format(new Date(mCurrentTourStartTime)));
				// Name
				tvTourName.setText(mTour.getTourName().toUpperCase());
				tvCaloriesDescription.setText(R.string.kcal);

				String timeString;
				String distString;
				String altString;
				String avgSpeedString;
				String maxSpeedString;
				String kcalString = String.format("%d", kcal);
				String pushCountString = String.format("    %d", pushCounts);
				mPushCntItem.setUnitText(getString(R.string.pushes));
				mPushCntItem.setSymbol(R.drawable.icon_push_cnt);
				// SPEED
				// Metric Unit
				if (M25Application.getApplication().getActiveUnit() != 1) {
					avgSpeedItem.setUnitText(getString(R.string.kmh));
					avgSpeedItem.setSymbol(R.drawable.ic_avg_speed);
					maxSpeedItem.setUnitText(getString(R.string.kmh));
					maxSpeedItem.setSymbol(R.drawable.ic_max_speed);
					distItem.setUnitText(getString(R.string.km));
					distItem.setSymbol(R.drawable.ic_dist);
					mAltItem.setUnitText(getString(R.string.m));
					mAltItem.setSymbol(R.drawable.ic_altitude);
					timeItem.setUnitText(getString(R.string.h));
					timeItem.setSymbol(R.drawable.ic_stopwatch);

					// The factor 3.6 converts metres per second to km/h, so the tour's speeds are
					// treated as m/s.
					avgSpeedString = String.format("%.1f",
							_mcurrent10SecAVGSpeed * 3.6);
					maxSpeedString = String.format("%.1f", _mcurrentMaxSpeed
							* 3.6);
					distString = String.format("%.1f", _mcurrentTourDist / 1000);
					altString = String.format("%d", _mCurrentAscAltMeter);
					timeString = String.format("%02d:%02d:%02d", tourHours,
							tourMinutes, tourSeconds);

				}
				// Imperial Unit
				else {

					avgSpeedItem.setUnitText(getString(R.string.mph));
					avgSpeedItem.setSymbol(R.drawable.ic_avg_speed);
					maxSpeedItem.setUnitText(getString(R.string.mph));
					maxSpeedItem.setSymbol(R.drawable.ic_max_speed);
					distItem.setUnitText(getString(R.string.mi));
					distItem.setSymbol(R.drawable.ic_dist);
					mAltItem.setUnitText(getString(R.string.ft));
					mAltItem.setSymbol(R.drawable.ic_altitude);
					timeItem.setUnitText(getString(R.string.h));
					timeItem.setSymbol(R.drawable.ic_stopwatch);

					// Dividing km/h by 1.609344 gives mph; altitude uses 3.28084 feet per metre
					// and the int cast truncates, so 100 m gives 328 ft.
					avgSpeedString = String.format("%.1f",
							_mcurrent10SecAVGSpeed * 3.6 / 1.609344);
					maxSpeedString = String.format("%.1f", _mcurrentMaxSpeed
							* 3.6 / 1.609344);
					distString = String.format("%.1f", _mcurrentTourDist
							/ 1.609344 / 1000);
					altString = String.format("%d",
							(int) (_mCurrentAscAltMeter * 3.28084));
					timeString = String.format("%02d:%02d:%02d", tourHours,
							tourMinutes, tourSeconds);
				}
				
				avgSpeedItem.setDescriptionText(getString(R.string.avgSpeed) + " / ");
				maxSpeedItem.setDescriptionText(getString(R.string.maxSpeed) + " / ");
				distItem.setDescriptionText(getString(R.string.tour_dist) + " / ");
				mAltItem.setDescriptionText(getString(R.string.tour_hm) + " / ");
				timeItem.setDescriptionText(getString(R.string.tour_time) + " / ");
				mPushCntItem.setDescriptionText(getString(R.string.pushes_descr) + " / ");
				tvCaloriesDescription.setText(getString(R.string.cal_burning) + " / "
						+ getString(R.string.kcal));
				
				// String.format uses the default locale and may produce a comma as decimal
				// separator; it is replaced by a period. The span then enlarges everything but the
				// last two characters, so in "12.5" only "12" is enlarged and the ".5" stays
				// small.
				avgSpeedString = avgSpeedString.replace(",", ".");
				SpannableString avgSpeedSpannable = new SpannableString(avgSpeedString);
				avgSpeedSpannable.setSpan(new RelativeSizeSpan(sizeSpan), 0, avgSpeedString.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				maxSpeedString = maxSpeedString.replace(",", ".");
				SpannableString maxSpeedSpannable = new SpannableString(maxSpeedString);
				maxSpeedSpannable.setSpan(new RelativeSizeSpan(sizeSpan), 0, maxSpeedString.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				distString = distString.replace(",", ".");
				SpannableString distSpannable = new SpannableString(distString);
				distSpannable.setSpan(new RelativeSizeSpan(sizeSpan), 0, distString.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				altString = altString.replace(",", ".");
				SpannableString altSpannable = new SpannableString(altString);
				// Whole numbers have no decimal part, so the span covers the full string.
				altSpannable.setSpan(new RelativeSizeSpan(sizeSpan), 0, altString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				kcalString = kcalString.replace(",", ".");
				SpannableString kcalSpannable = new SpannableString(kcalString);
				kcalSpannable.setSpan(new RelativeSizeSpan(2.2f), 0, kcalString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				pushCountString = pushCountString.replace(",", ".");
				SpannableString pushSpannable = new SpannableString(pushCountString);
				// The four leading spaces of the push count string are enlarged together with the
				// digits.
				pushSpannable.setSpan(new RelativeSizeSpan(2.2f), 0, pushCountString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				timeString = timeString.replace(",", ".");
				SpannableString timeSpannable = new SpannableString(timeString);
				// Leaving out the last three characters keeps ":SS" small, so in "01:02:05" only
				// "01:02" is enlarged.
				timeSpannable.setSpan(new RelativeSizeSpan(sizeSpan), 0, timeString.length()-3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				avgSpeedItem.setDigitsText(avgSpeedSpannable);
				maxSpeedItem.setDigitsText(maxSpeedSpannable);
				distItem.setDigitsText(distSpannable);
				mAltItem.setDigitsText(altSpannable);
				timeItem.setDigitsText(timeSpannable);
				mPushCntItem.setDigitsText(pushSpannable);
				tvKCalDigits.setText(kcalSpannable);
				
				
				// Any exception here, including an array shorter than three, is printed and the
				// images keep their previous drawables.
				try {
					Drawable calorieImgDrawables[] = mTour
							.getCalorieImgDrawables(getActivity());

					ivCalories1.setImageDrawable(calorieImgDrawables[0]);
					ivCalories2.setImageDrawable(calorieImgDrawables[1]);
					ivCalories3.setImageDrawable(calorieImgDrawables[2]);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Listeners are re-registered on each redraw and read trackPointsAvailable when
				// clicked, not when registered.
				tvShowMap.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (trackPointsAvailable) {
							((M25MainActivity) getActivity()).showFragment(
									M25MainActivity.FragmentIndex.TOURMAPFRAGMENT, false);
						}

					}
				});

				tvGPSData.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (trackPointsAvailable) {
							if (!gpxExportRunning) {
								gpxExportRunning = true;
								// The task gets the shared instance as callback; gpxExportRunning
								// is already true, so further taps do nothing until a callback
								// resets it.
								new GPXExportTask(getActivity(), mInstance)
										.execute(mTour);
							}
						}
					}
				});

				// At least two track points are needed to enable the map and export; otherwise the
				// map label returns to its layout colours and the export label shows the no-points
				// text.
				if ((mTour.getTrackpoints() != null)
						&& (mTour.getTrackpoints().size() >= 2)) {

					trackPointsAvailable = true;
					tvShowMap.setTextColor(getActivity().getResources()
							.getColor(R.color.text_white));
					tvGPSData.setText(R.string.gpxExport);

				} else {

					trackPointsAvailable = false;
					tvShowMap.setTextColor(mShowMapDefaultColors);
					tvGPSData.setText(R.string.noPoints);

				}

			}
		});
	}

	@Override
	public void exportSucceeded(final File gpx) {
		// Cleared before the activity check so a detached fragment can still start a later export.
		gpxExportRunning = false;
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Checked again inside the runnable because the activity can detach between
				// posting and running.
				if (gpx != null && gpx.exists() && getActivity() != null) {
					Uri contentUri = null;
					try {

						// The authority string must match a FileProvider declared for the app; if
						// resolving fails, a toast is shown and contentUri stays null, so no share
						// starts.
						contentUri = FileProvider.getUriForFile(
								getActivity(),
								"de.synevia.fileprovider_emotion_m25",
								gpx);

					} catch (Exception e) {

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										getActivity(),
										getString(R.string.gpxExportFailed),
										Toast.LENGTH_SHORT).show();
							}
						});

					}

					if (contentUri != null) {

						// Builds a share chooser for the GPX file as a text/xml stream, with the
						// chooser itself granted read access to the URI.
						Intent shareIntent = ShareCompat.IntentBuilder
								.from(getActivity()).setType("text/xml")
								.setStream(contentUri)
								.setChooserTitle(R.string.gpxExport)
								.createChooserIntent()
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// Granting temporary read permission to the content
						// URI
						List<ResolveInfo> resInfoList = getActivity()
								.getPackageManager().queryIntentActivities(
										shareIntent,
										PackageManager.MATCH_DEFAULT_ONLY);
						// Grants read and write access on the URI to each activity the package
						// manager resolves for the chooser intent.
						for (ResolveInfo resolveInfo : resInfoList) {
							String packageName = resolveInfo.activityInfo.packageName;
							getActivity().grantUriPermission(packageName,
									contentUri,
									Intent.FLAG_GRANT_WRITE_URI_PERMISSION
											| Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						getActivity().startActivity(shareIntent);
					}

				}

			}
		});

	}

	@Override
	public void exportFailed() {
		// Clears the flag first so a new export can be started, then shows the failure toast only
		// while an activity is attached.
		gpxExportRunning = false;
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null)
					return;
				Toast.makeText(getActivity(),
						getString(R.string.gpxExportFailed), Toast.LENGTH_SHORT)
						.show();
			}
		});

	}

}
