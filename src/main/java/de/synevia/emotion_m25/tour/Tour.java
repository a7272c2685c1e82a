/*
 * Holds one tour's recorded state: its status, trackpoints, running distance and ascent, timing
 * values, calories and wheel push counts. Points arrive through addLocation, which adds the step
 * distance for each new point and recomputes the ascent at every fifth point while holding the
 * trackpoint list's lock. Elapsed time and calories are read through the state field, so the state
 * has to be set before their getters give meaningful values. getCalorieImgDrawables turns the
 * calorie count into up to three food icons.
 */
package de.synevia.emotion_m25.tour;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;

import androidx.core.content.ContextCompat;

import de.synevia.emotion_m25.R;

import java.util.ArrayList;

public class Tour {

	// *********************************************************************************
	// CONSTANTS
	// *********************************************************************************
	
	public static final int INVALID = -9999;
	public static final int VALID = 0;
	
	// Tour States
	public static final int TOUR_NOT_STARTED = 0;
	public static final int TOUR_RUNNING = 1;
	public static final int TOUR_PAUSED = 2;
	public static final int TOUR_SAVED = 3;
	public static final int TOUR_AUTO_PAUSED = 4;
	
	/**
	 * Altitudes are averaged in groups of this many, and the ascent is recomputed whenever the
	 * point count is a multiple of it.
	 */
	private final static int WINDOW_SIZE_SMOOTH_ALT = 5;
	/**
	 * Ascending calorie thresholds with one row of CALORIE_IMG_RES_IDS per entry: the last
	 * threshold not above the calorie count picks the row.
	 */
	private final static int[] CALORIE_IMG_THRESHOLDS = {0,  25,  50,  75, 100, 125, 150, 175, 200, 225, 250, 275, 300, 325,
		 350, 375, 400, 425, 450, 475, 500, 525, 550, 575, 600, 650, 700, 750, 800, 850, 900, 950, 1000, 1150, 1250,1350};
	/**
	 * Three drawable ids per row, where 0 marks an empty slot that getCalorieImgDrawables returns
	 * as null.
	 */
	private final static int[][] CALORIE_IMG_RES_IDS = {{0,0,0}, {R.drawable.icon_carrot,0,0}, {R.drawable.icon_apple,0,0},
														{R.drawable.icon_apple, R.drawable.icon_carrot,0},
														{R.drawable.icon_apple, R.drawable.icon_apple,0},
														{R.drawable.icon_apple, R.drawable.icon_apple, R.drawable.icon_carrot},
														{R.drawable.icon_pretzel, R.drawable.icon_apple,0},
														{R.drawable.icon_pretzel, R.drawable.icon_apple, R.drawable.icon_carrot},
														{R.drawable.icon_pretzel, R.drawable.icon_apple, R.drawable.icon_apple},
														{R.drawable.icon_pretzel, R.drawable.icon_pretzel, R.drawable.icon_carrot},
														{R.drawable.icon_beer,0,0}, {R.drawable.icon_beer, R.drawable.icon_carrot,0},
														{R.drawable.icon_beer, R.drawable.icon_apple,0},
														{R.drawable.icon_beer, R.drawable.icon_apple, R.drawable.icon_carrot},
														{R.drawable.icon_fries,0,0}, {R.drawable.icon_fries, R.drawable.icon_carrot,0},
														{R.drawable.icon_beer, R.drawable.icon_pretzel, R.drawable.icon_apple},
														{R.drawable.icon_fries, R.drawable.icon_apple, R.drawable.icon_carrot},
														{R.drawable.icon_schoko,0,0},
														{R.drawable.icon_schoko, R.drawable.icon_carrot,0},
														{R.drawable.icon_beer, R.drawable.icon_beer, 0},
														{R.drawable.icon_schoko, R.drawable.icon_apple, R.drawable.icon_carrot},
														{R.drawable.icon_schoko, R.drawable.icon_pretzel,0},
														{R.drawable.icon_schoko, R.drawable.icon_pretzel, R.drawable.icon_carrot},
														{R.drawable.icon_beer, R.drawable.icon_beer, R.drawable.icon_pretzel},
														{R.drawable.icon_fries, R.drawable.icon_beer, R.drawable.icon_apple},
														{R.drawable.icon_fries, R.drawable.icon_fries,0},
														{R.drawable.icon_schoko, R.drawable.icon_beer, R.drawable.icon_apple},
														{R.drawable.icon_schoko, R.drawable.icon_beer, R.drawable.icon_pretzel},
														{R.drawable.icon_schoko, R.drawable.icon_fries, R.drawable.icon_apple},
														{R.drawable.icon_schoko, R.drawable.icon_schoko,0},
														{R.drawable.icon_fries, R.drawable.icon_fries, R.drawable.icon_beer},
														{R.drawable.icon_schoko, R.drawable.icon_schoko, R.drawable.icon_pretzel},
														{R.drawable.icon_schoko, R.drawable.icon_fries, R.drawable.icon_fries},
														{R.drawable.icon_schoko, R.drawable.icon_schoko, R.drawable.icon_fries},
														{R.drawable.icon_schoko, R.drawable.icon_schoko, R.drawable.icon_schoko}};
	
	// *********************************************************************************
	// ATTRIBUTES
	// *********************************************************************************
	private int mTourState = TOUR_NOT_STARTED;
	private int mAscAltMeters = 0;
	private double mTourDist = 0;
	private String mTourName;
	private double mAvgSpeed = 0;
	private double mMaxSpeed = 0;
	private int mSpentCalories = 0;
	private long mPushCountsLeftWheel = 0;
	private long mPushCountsRightWheel = 0;
	/**
	 * Points in recording order; distance and ascent are both derived from consecutive entries.
	 */
	private ArrayList<Location> mTrackpoints = new ArrayList<Location>();
	
	private long mId;
	/**
	 * Start, pause start and cumulative pause time stay INVALID until set.
	 */
	private long mTourStartTime = INVALID;
	private long mPauseStartTime = INVALID;
	private long mCumPauseTime = INVALID;
	/**
	 * Stored duration, read by getTourTime only in the saved state.
	 */
	private long mTourTime = 0;	
	
	public Tour(){
	}
	
	public int getTourState() {
		return mTourState;
	}
	
	public void setTourState(int startedSection) {
		this.mTourState = startedSection;
	}
	
	public int getAscAltMeters() {
		return mAscAltMeters;
	}
	
	public void setAscAltMeters(int ascAltMeters) {
		this.mAscAltMeters = ascAltMeters;
	}
	
	public double getTourDist() {
		return mTourDist;
	}
	
	public void setTourDist(double tourDist) {
		this.mTourDist = tourDist;
	}
	
	public String getTourName() {
		return mTourName;
	}
	
	public void setTourName(String tourName) {
		this.mTourName = tourName;
	}
	
	public double getAvgSpeed() {
		return mAvgSpeed;
	}
	
	public void setAvgSpeed(double avgSpeed) {
		this.mAvgSpeed = avgSpeed;
	}
	
	public double getMaxSpeed() {
		return mMaxSpeed;
	}
	
	public void setMaxSpeed(double maxSpeed) {
		this.mMaxSpeed = maxSpeed;
	}
	
	public int getSpentCalories() {
		// Zero before the start and for any value outside the five states; otherwise the stored
		// count.
		int calories = 0;
		switch(mTourState){		
		case TOUR_NOT_STARTED: calories = 0; break;
		case TOUR_RUNNING: calories = mSpentCalories; break;
		case TOUR_PAUSED: calories = mSpentCalories; break;
		case TOUR_SAVED: calories = mSpentCalories; break;
		case TOUR_AUTO_PAUSED: calories = mSpentCalories; break;
		}
		return calories;
	}
	
	public void setSpentCalories(int spendCalories) {
		this.mSpentCalories = spendCalories;
	}
	
	public long getPushCountsLeftWheel() {
		return mPushCountsLeftWheel;
	}
	
	public void setPushCountsLeftWheel(long pushCountsLeftWheel) {
		this.mPushCountsLeftWheel = pushCountsLeftWheel;
	}
	
	public long getPushCountsRightWheel() {
		return mPushCountsRightWheel;
	}
	
	public void setPushCountsRightWheel(long pushCountsRightWheel) {
		this.mPushCountsRightWheel = pushCountsRightWheel;
	}
	
	public long getStartTime() {
		return mTourStartTime;
	}
	
	public void setTourStartTime(long startTime) {
		this.mTourStartTime = startTime;
	}
	
	public long getCumPauseTime(){
		return mCumPauseTime;
	}
	
	public void setCumPauseTime(long newPauseTime){
		mCumPauseTime = newPauseTime;
	}
	
	public long getTourTime(){
		long time = 0;
		switch(mTourState){
		case TOUR_NOT_STARTED: time = 0; break;
		// Running: now minus start minus total pause, cut to whole seconds, e.g. 125700 ms gives
		// 125000.
		case TOUR_RUNNING: time = ((System.currentTimeMillis() - getStartTime() - getCumPauseTime()) / 1000) * 1000; break;
		// Paused: measured up to the pause start, so the time does not grow during a pause.
		case TOUR_PAUSED: time = ((getPauseStartTime() - getStartTime() - getCumPauseTime()) / 1000) * 1000; break;
		case TOUR_SAVED: time = mTourTime; break;
		case TOUR_AUTO_PAUSED: time = ((getPauseStartTime() - getStartTime() - getCumPauseTime()) / 1000) * 1000; break;
		}
		return time;
	}
	
	public void setTourTime(long newTourTime){
		mTourTime = newTourTime;
	}
	
	public long getTourId() {
		return mId;
	}
	
	public void setTourId(long id) {
		this.mId = id;
	}
	
	public long getPauseStartTime(){
		return mPauseStartTime;
	}
	
	public void setPauseStartTime(long startTime){
		mPauseStartTime = startTime;
	}
	
	public ArrayList<Location> getTrackpoints() {
		return mTrackpoints;
	}

	public void setTrackpoints(ArrayList<Location> trackpoints) {
		this.mTrackpoints = trackpoints;
	}
	
	public void addLocation(Location l){
		// The list itself is the lock, so a second adder cannot change the list during the ascent
		// recomputation.
		synchronized(mTrackpoints){
			mTrackpoints.add(l);
			// Recomputes at sizes 5, 10, 15 and so on, so the ascent can trail the newest points
			// by up to four.
			if(mTrackpoints.size() % WINDOW_SIZE_SMOOTH_ALT == 0){
				calcAscAlcMeters();
			}
			// The first point adds no distance; later ones add the metres from the previous point
			// via Location.distanceTo.
			if(mTrackpoints.size() > 1){
				// Add distance
				setTourDist(getTourDist() + mTrackpoints.get(mTrackpoints.size() - 2).distanceTo(l));
			}
		}
	}

	/**
	 * Rebuilds the total climb from the whole list: averages each group of five nonzero altitudes
	 * and sums only the rises between consecutive averages.
	 */
	private void calcAscAlcMeters(){

		// Smooth altitude list
		int altListMax = mTrackpoints.size() / WINDOW_SIZE_SMOOTH_ALT + mTrackpoints.size() % WINDOW_SIZE_SMOOTH_ALT;
		// Sized size/5 + size%5; zero altitudes are skipped, so there are never more full windows
		// than size/5, and a partial one only exists when some points were skipped.
		float[] smoothedAltList = new float[altListMax];
		int smoothedAltListItem = 0;
		int altCounter = 0;
		float sumAlt = 0;
		
		for(Location l : mTrackpoints){
			
			// Altitude 0 counts as missing and does not fill a window slot.
			if(l.getAltitude() != 0){
				sumAlt += l.getAltitude();
				altCounter++;
			}else{
				continue;
			}
			
			// A window closes after five nonzero altitudes.
			if(altCounter > WINDOW_SIZE_SMOOTH_ALT - 1){
				
				smoothedAltList[smoothedAltListItem++] = sumAlt / altCounter;
				altCounter = 0;
				sumAlt = 0;
			}
		}
		
		// Store last incomplete window
		if(altCounter > 0){
			// A leftover window of one to four values is kept as its own average.
			smoothedAltList[smoothedAltListItem] = sumAlt / altCounter;
		}
	
		float ascAltTmp = 0;
		// Sum up all rises between consecutive smoothed altitudes
		for(int i = 0; i < smoothedAltListItem + (altCounter > 0 ? 1 : 0); ++i){
			if(i > 0 && smoothedAltList[i] > smoothedAltList[i - 1]){	
				ascAltTmp += smoothedAltList[i] - smoothedAltList[i-1];
			}
		}
		// The cast truncates, e.g. 9.8 becomes 9; the result replaces, not adds to, the earlier
		// value.
		mAscAltMeters = (int) ascAltTmp;
	}
	
	public Drawable[] getCalorieImgDrawables(Context context){
		int calories = getSpentCalories();
		int threshCounter = 0;
		
		// Counts thresholds not above the calories, e.g. 130 passes 0 through 125, giving 6 and
		// row 5 (apple, apple, carrot).
		while(threshCounter < CALORIE_IMG_THRESHOLDS.length && calories >= CALORIE_IMG_THRESHOLDS[threshCounter]){
			threshCounter++;
		}
		// Negative calories pass no threshold and fall back to row 0; anything from 1350 up uses
		// the last row.
		int id = threshCounter > 0 ? threshCounter - 1 : 0;
		int imgResIds[] = new int[3];
		Drawable imgDrawables[] = new Drawable[3];
		imgResIds[0] = CALORIE_IMG_RES_IDS[id][0];
		imgResIds[1] = CALORIE_IMG_RES_IDS[id][1];
		imgResIds[2] = CALORIE_IMG_RES_IDS[id][2];
		
		// The array always has three slots, with null wherever the row holds 0.
		imgDrawables[0] = imgResIds[0] > 0 ? ContextCompat.getDrawable(context, imgResIds[0]) : null;
		imgDrawables[1] = imgResIds[1] > 0 ? ContextCompat.getDrawable(context, imgResIds[1]) : null;
		imgDrawables[2] = imgResIds[2] > 0 ? ContextCompat.getDrawable(context, imgResIds[2]) : null;
		return imgDrawables;
	}
}
