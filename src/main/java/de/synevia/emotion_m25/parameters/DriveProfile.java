/*
 * Holds the tuning parameters of one assist profile: an integer id that indexes PROFILE_ID, plus
 * eight maps that each give an integer per assist level. createDriveProfile builds a stock profile
 * from fixed numbers and the shared value lists. getAvailableDriveProfiles builds one profile per
 * PROFILE_ID and sorts them by id, and the constructor and clone copy the maps so each new
 * instance owns its own. Setters and the *2Default methods then change a profile in place. equals
 * compares the id and all maps, profileParametersEqualExceptSpeeds skips the id and the max speed
 * map, and the id also picks the display name and explanation text from resources.
 */
package de.synevia.emotion_m25.parameters;

import android.content.Context;

import de.synevia.emotion_m25.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class DriveProfile implements Comparable<DriveProfile> 
{	
	public static final float  TORQUE_FACTOR              =  0.4f;
		
	public static final double SPEED_BIAS_RESOLUTION      = 0.01;   //Resolution, which is used in the display module
	
	public static final double SPEED_FACTOR_RESOLUTION    = 0.1;   //Resolution, which is used in the display module

	public static final double PFACTOR_RESOLUTION         = 0.001;
	
	/**
	 * Rotation threshold bounds: stock profiles use 2, or 1 for SENSITIVE_PLUS, both inside the
	 * range 1..150.
	 */
	public static final int    ROTATION_THRES_DEFAULT_VALUE = 2;
	public static final int    ROTATION_THRES_MIN_VALUE = 1;
	public static final int    ROTATION_THRES_MAX_VALUE = 150;
	public static final int    ROTATION_THRES_SENSITIV_PLUS_DEFAULT = 1;          //Default value for "Sensitive plus"
	
	/**
	 * Speed factor default 11 sits inside 1..100; SENSITIVE_PLUS uses 50 instead, both in
	 * createDriveProfile and in setSpeedFactor2Default.
	 */
	public static final int    SPEEDFACTOR_DEFAULT_VALUE = 11;
	public static final int    SPEEDFACTOR_MIN_VALUE     = 1;                         //Min value of the factor
	public static final int    SPEEDFACTOR_MAX_VALUE     = 100;                       //Max value of the factor
	public static final int    SPEEDFACTOR_SENSITIV_PLUS_DEFAULT = 50;                //Default value for "Sensitive plus"
	
	/**
	 * Every stock profile and setPFactor2Default use 5, which lies in the range 1..999.
	 */
	public static final int    PFACTOR_DEFAULT_VALUE = 5;
	public static final int    PFACTOR_MIN_VALUE     = 1;
	public static final int    PFACTOR_MAX_VALUE     = 999;
	
	public static final int    VMAX_OFFSET_MIN_VALUE = 1; //in km/h
	public static final int    VMAX_OFFSET_MAX_VALUE = 10;
	
	/**
	 * Percent bounds for max torque; every stock value in createDriveProfile (35 up to 100) falls
	 * inside 10..100.
	 */
	public static final int    MAX_TORQUE_MIN_VALUE_PERCENT = 10;
	public static final int    MAX_TORQUE_MAX_VALUE_PERCENT = 100;
	
	/**
	 * Candidate speed bias values in ascending order; createDriveProfile picks entries by index,
	 * for example get(1) gives 20.
	 */
	public static ArrayList<Integer> SPEED_BIAS_VALUE_RANGE = new ArrayList<Integer>(Arrays.asList(10,20,30,40,50));
	
	/**
	 * Slope lists run in descending order, so a lower index gives a larger value, for example
	 * get(0) is 70 and get(4) is 20.
	 */
	public static ArrayList<Integer> SLOPE_INC_VALUE_RANGE = new ArrayList<Integer>(Arrays.asList(70,56,42,28,20));
	
	public static ArrayList<Integer> SLOPE_DEC_VALUE_RANGE = new ArrayList<Integer>(Arrays.asList(70,56,42,28,20));
	
	/**
	 * Fourteen max speed steps; the list without the MPP suffix holds only its first nine entries,
	 * ending at 1667.
	 */
	public static ArrayList<Integer> MAX_SPEED_VALUE_RANGE = new ArrayList<Integer>(Arrays.asList(556,694,833, 972,1111, 1250, 1389, 1528, 1667, 1806, 1944, 2083, 2222, 2361));
	public static ArrayList<Integer> MAX_SPEED_VALUE_RANGE_NO_MPP = new ArrayList<Integer>(Arrays.asList(556,694,  833, 972,1111, 1250, 1389, 1528, 1667));
	
	/**
	 * Equal to the last entry of MAX_SPEED_VALUE_RANGE (2361). LO_SUPPORT_SPEED equals the last
	 * entry of the shorter list (1667); createDriveProfile picks one of the two for assist level
	 * 2.
	 */
	public static int MAX_SUPPORT_SPEED = 2361;
	public static int LO_SUPPORT_SPEED = 1667;
	
	/**
	 * Equals the third entry of both max speed lists (833).
	 */
	public static int MAX_SPEED_LEARNING = 833;
	
	//Parameters for controller logic
	public enum PROFILE_ID
	{
		/**
		 * Ordinals double as profile ids: they index the stock_drive_profiles string array, pick
		 * the case in createDriveProfile and set the sort order, so reordering or inserting
		 * constants changes all three.
		 */
		CUSTOMIZED,
		STANDARD,
		SENSITIVE,
		SOFT,
		ACTIVE,
		SENSITIVE_PLUS,
	};
		
	//assist profile contains 2 different sets of parameters
	public enum ASSIST_LEVEL
	{
		/**
		 * The maps built by createDriveProfile hold keys only for ASSIST_LEVEL_1 and
		 * ASSIST_LEVEL_2, so looking up ASSIST_LEVEL_LEARNING in them yields null.
		 */
		ASSIST_LEVEL_1,
		ASSIST_LEVEL_2,
		ASSIST_LEVEL_LEARNING
	};
	
	/**
	 * Stored as a PROFILE_ID ordinal; getName, getExplanationResId, compareTo and the
	 * SENSITIVE_PLUS checks in the default setters all read it.
	 */
	private int                               id;
	/**
	 * Each map goes from assist level to that parameter's integer value for the level.
	 */
	private HashMap<ASSIST_LEVEL, Integer>    speedBiasValues;
	private HashMap<ASSIST_LEVEL, Integer>    maxTorqueValues;
	private HashMap<ASSIST_LEVEL, Integer>    slopeIncValues;
	private HashMap<ASSIST_LEVEL, Integer>    slopeDecValues;
	private HashMap<ASSIST_LEVEL, Integer>    maxSpeedValues;
	private HashMap<ASSIST_LEVEL, Integer>    pFactorValues;
	private HashMap<ASSIST_LEVEL, Integer>    speedFactorValues;
	private HashMap<ASSIST_LEVEL, Integer>    rotationThresValues;
	
	/**
	 * Each map is copied with HashMap.clone, a shallow copy whose Integer values cannot change, so
	 * later edits to the caller's maps do not reach this profile. Every argument must be non-null,
	 * or the clone call throws NullPointerException.
	 */
	public DriveProfile( int profileID, 
						  HashMap<ASSIST_LEVEL, Integer> speedBiasValues,
						  HashMap<ASSIST_LEVEL, Integer> maxTorqueValues,
						  HashMap<ASSIST_LEVEL, Integer> slopeIncValues,
						  HashMap<ASSIST_LEVEL, Integer> slopeDecValues,
						  HashMap<ASSIST_LEVEL, Integer> maxSpeedValues,
						  HashMap<ASSIST_LEVEL, Integer> pFactorValues,
						  HashMap<ASSIST_LEVEL, Integer> speedFactorValues,
						  HashMap<ASSIST_LEVEL, Integer> rotationThresValues
	) 
	{
		 id = profileID;
		 this.speedBiasValues = (HashMap<ASSIST_LEVEL, Integer>) speedBiasValues.clone();
		 this.maxTorqueValues = (HashMap<ASSIST_LEVEL, Integer>) maxTorqueValues.clone();
		 this.slopeIncValues   = (HashMap<ASSIST_LEVEL, Integer>) slopeIncValues.clone();
		 this.slopeDecValues   = (HashMap<ASSIST_LEVEL, Integer>) slopeDecValues.clone();
		 this.maxSpeedValues    = (HashMap<ASSIST_LEVEL, Integer>) maxSpeedValues.clone();
		 this.pFactorValues  = (HashMap<ASSIST_LEVEL, Integer>) pFactorValues.clone();
		 this.speedFactorValues    = (HashMap<ASSIST_LEVEL, Integer>) speedFactorValues.clone();
		 this.rotationThresValues    = (HashMap<ASSIST_LEVEL, Integer>) rotationThresValues.clone();
	}
	 
	 public static boolean isStockProfile( int profileID ) 
	 {
		// Accepts exactly the ordinals 0..5, so CUSTOMIZED (0) counts as stock as well; for
		// example 6 or -1 returns false.
		if ( profileID >= 0 &&
			 profileID < PROFILE_ID.values().length )
			 return true;
		return false;
	 } 	 
	 
	 /**
	  * Returns the set member closest to testValue by absolute difference. The list must hold at
	  * least one element, because get(0) seeds the search. Order does not matter; ties keep the
	  * earlier index because only a strictly smaller difference replaces the best one. For
	  * example, in {10,20,30,40,50} with 25, index 1 gives 5 and index 2 also gives 5, so the
	  * result is 20.
	  */
	 public static Integer getNearestValueInSet( ArrayList<Integer> setOfValues, int testValue )
	 {
		 int iMinNearest = 0, iMin = 0, differenceMin = 0, difference = 0, valueMax = 0;
		 
		 differenceMin = Math.abs(setOfValues.get(0) - testValue);
		 iMin = 0;
		 
		 valueMax = setOfValues.size() - 1;
		 
		 // Starts at 1 because index 0 already seeded differenceMin; the bound is inclusive since
		 // valueMax is size minus one.
		 for (int i = 1; i <= valueMax; i++)
		 {
			difference = Math.abs(setOfValues.get(i) - testValue);
			 
			if (difference < differenceMin)
			{
				differenceMin = difference;
				iMin = i;
			}	
		 }
		 
		iMinNearest = iMin;
		 
		return setOfValues.get(iMinNearest);
	 }
	 
	 /*
	  * Creates a DriveProfil according to profileId and maxSupport
	  * 
	  * @param  profileId see DriveProfile.PROFILE_ID
	  * @param  maxSupport whether assist level 2 uses the maximum support speed
	  */
	 public static DriveProfile createDriveProfile( int profileID, boolean maxSupport )
	 {
		// Out-of-range ids return null instead of a profile; getAvailableDriveProfiles only passes
		// ordinals, so it never receives null.
		if ( !isStockProfile(profileID) )
			return null;
		
		HashMap<ASSIST_LEVEL, Integer> speedBiasValues  = new HashMap<ASSIST_LEVEL, Integer>();
		HashMap<ASSIST_LEVEL, Integer> maxTorqueValues    = new HashMap<ASSIST_LEVEL, Integer>();
		HashMap<ASSIST_LEVEL, Integer> slopeIncValues     = new HashMap<ASSIST_LEVEL, Integer>();
		HashMap<ASSIST_LEVEL, Integer> slopeDecValues     = new HashMap<ASSIST_LEVEL, Integer>();
		HashMap<ASSIST_LEVEL, Integer> maxSpeedValues     = new HashMap<ASSIST_LEVEL, Integer>();
		HashMap<ASSIST_LEVEL, Integer> pFactorValues   = new HashMap<ASSIST_LEVEL, Integer>();
		HashMap<ASSIST_LEVEL, Integer> speedFactorValues     = new HashMap<ASSIST_LEVEL, Integer>();
		HashMap<ASSIST_LEVEL, Integer> rotationThresValues     = new HashMap<ASSIST_LEVEL, Integer>();
		
		// Safe to index values() here because the guard above limits profileID to valid ordinals.
		switch ( DriveProfile.PROFILE_ID.values()[profileID] )
		{
			case STANDARD:
			// CUSTOMIZED has no case of its own and lands here, so it gets the STANDARD numbers
			// while keeping id 0.
			default:
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEED_BIAS_VALUE_RANGE.get(1)) ); //20
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(45) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_INC_VALUE_RANGE.get(3)));  //28
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_DEC_VALUE_RANGE.get(1)));  //56
				// Index 4 of the shorter list gives 1111 for level 1.
				maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(MAX_SPEED_VALUE_RANGE_NO_MPP.get(4)));
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEEDFACTOR_DEFAULT_VALUE) );//11
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(ROTATION_THRES_DEFAULT_VALUE) ); //2
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEED_BIAS_VALUE_RANGE.get(1)));  //20
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(75) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_INC_VALUE_RANGE.get(2))); //42
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_DEC_VALUE_RANGE.get(2))); //42
				// In every profile only the level 2 max speed depends on maxSupport: true gives
				// 2361, false gives 1667.
				if ( maxSupport )
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(MAX_SUPPORT_SPEED) );
				}
				else
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(LO_SUPPORT_SPEED) );
				}
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEEDFACTOR_DEFAULT_VALUE) ); //11
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(ROTATION_THRES_DEFAULT_VALUE) ); //2
				break;

			// Compared with STANDARD, level 1 gets a bias of 30 (index 2), slope increase 56
			// (index 1) and max speed 1250 (index 5); level 2 gets torque 90.
			case ACTIVE:
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEED_BIAS_VALUE_RANGE.get(2)) ); 
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(45) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_INC_VALUE_RANGE.get(1)));  
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_DEC_VALUE_RANGE.get(1)));  
				maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(MAX_SPEED_VALUE_RANGE_NO_MPP.get(5)));
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEEDFACTOR_DEFAULT_VALUE) );//11
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(ROTATION_THRES_DEFAULT_VALUE) ); //2
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEED_BIAS_VALUE_RANGE.get(1)));  
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(90) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_INC_VALUE_RANGE.get(0))); //70
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_DEC_VALUE_RANGE.get(3))); //28
				if ( maxSupport )
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(MAX_SUPPORT_SPEED) );
				}
				else
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(LO_SUPPORT_SPEED) );
				}
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEEDFACTOR_DEFAULT_VALUE) ); //11
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(ROTATION_THRES_DEFAULT_VALUE) ); //2
				break;

			// Level 1 uses 30 / 42 / 42 for bias and slopes with torque 60; level 2 raises the
			// bias to 40 (index 3) with torque 95.
			case SENSITIVE:
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEED_BIAS_VALUE_RANGE.get(2)) ); 
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(60) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_INC_VALUE_RANGE.get(2)));  
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_DEC_VALUE_RANGE.get(2)));  
				maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(MAX_SPEED_VALUE_RANGE_NO_MPP.get(4)));
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEEDFACTOR_DEFAULT_VALUE) );//11
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(ROTATION_THRES_DEFAULT_VALUE) ); //2
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEED_BIAS_VALUE_RANGE.get(3)));  
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(95) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_INC_VALUE_RANGE.get(2))); //42
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_DEC_VALUE_RANGE.get(3))); //28
				if ( maxSupport )
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(MAX_SUPPORT_SPEED) );
				}
				else
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(LO_SUPPORT_SPEED) );
				}
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEEDFACTOR_DEFAULT_VALUE) ); //11
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(ROTATION_THRES_DEFAULT_VALUE) ); //2
				break;
			// Level 1 max speed is index 2, which gives 833; level 2 uses the lowest bias of 10
			// and torque 50.
			case SOFT:
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEED_BIAS_VALUE_RANGE.get(1)) ); 
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(35) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_INC_VALUE_RANGE.get(3)));  
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_DEC_VALUE_RANGE.get(1)));  
				maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(MAX_SPEED_VALUE_RANGE_NO_MPP.get(2)));
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEEDFACTOR_DEFAULT_VALUE) );//11
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(ROTATION_THRES_DEFAULT_VALUE) ); //2
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEED_BIAS_VALUE_RANGE.get(0)));  
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(50) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_INC_VALUE_RANGE.get(3))); //28
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_DEC_VALUE_RANGE.get(1))); //56
				if ( maxSupport )
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(MAX_SUPPORT_SPEED) );
				}
				else
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(LO_SUPPORT_SPEED) );
				}
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEEDFACTOR_DEFAULT_VALUE) ); //11
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(ROTATION_THRES_DEFAULT_VALUE) ); //2
				break;
			// Only this profile departs from the shared defaults for speed factor (50) and
			// rotation threshold (1); the *2Default setters check the id for the same reason.
			case SENSITIVE_PLUS:
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEED_BIAS_VALUE_RANGE.get(4)) );
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(65) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_INC_VALUE_RANGE.get(0)));  
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SLOPE_DEC_VALUE_RANGE.get(3)));  
				maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(MAX_SPEED_VALUE_RANGE_NO_MPP.get(6)));
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(SPEEDFACTOR_SENSITIV_PLUS_DEFAULT) );
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(ROTATION_THRES_SENSITIV_PLUS_DEFAULT) );
				speedBiasValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEED_BIAS_VALUE_RANGE.get(4))); 
				maxTorqueValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(100) );
				slopeIncValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_INC_VALUE_RANGE.get(0))); //70
				slopeDecValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SLOPE_DEC_VALUE_RANGE.get(4))); //20
				if ( maxSupport )
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(MAX_SUPPORT_SPEED) );
				}
				else
				{
					maxSpeedValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(LO_SUPPORT_SPEED) );
				}
				pFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(PFACTOR_DEFAULT_VALUE) ); //5
				speedFactorValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(SPEEDFACTOR_SENSITIV_PLUS_DEFAULT) );
				rotationThresValues.put( ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(ROTATION_THRES_SENSITIV_PLUS_DEFAULT) );
				break;
				
		}
		
		// The constructor clones these local maps again, so the returned profile holds its own
		// copies.
		return new DriveProfile( profileID, speedBiasValues, maxTorqueValues, slopeIncValues, slopeDecValues, maxSpeedValues, pFactorValues, speedFactorValues, rotationThresValues );	
	 }
	 
     /** 
      * Returns a sorted list of the available DriveProfiles
      * 
      * @param withCustomized whether the customized profile is included
      * @param maxSupport whether assist level 2 uses the maximum support speed
      * 
      * @return sorted list of the available DriveProfiles
      */
     public static ArrayList<DriveProfile> getAvailableDriveProfiles( boolean withCustomized, boolean maxSupport )
	 {
		 // Without CUSTOMIZED the list has five profiles; with it, six.
		 ArrayList<DriveProfile> profileList = new ArrayList<DriveProfile>();
		 
		 for ( DriveProfile.PROFILE_ID profileID : DriveProfile.PROFILE_ID.values() )
			 if ( profileID != DriveProfile.PROFILE_ID.CUSTOMIZED ||
			      withCustomized )
				 profileList.add( createDriveProfile(profileID.ordinal(), maxSupport) );				
				 
		 // Sorting goes by id only; since values() already comes in ordinal order, the result
		 // keeps ascending ids.
		 Collections.sort(profileList);
		 
		 return profileList;
	 }
 
	 /**
	  * Reads the display name from the string array at position id and turns underscores into
	  * spaces.
	  */
	 public String getName( Context mContext )
	 {
		 String name = "";
		 try 
		 {
			 name = mContext.getResources().getStringArray( R.array.stock_drive_profiles )[id];
			 name = name.replace("_", " ");  //clean up name for display
		 }
		 catch ( Exception e)
		 {
			 // Any failure, such as an id beyond the array length, falls back to the generic
			 // unknown string instead of propagating.
			 name = mContext.getString(R.string.unknown);
		 }
		 return name;
	 }

	 public int getExplanationResId()
	 {
		// An id outside 0..5 makes this array access throw before the switch runs, and the
		// exception is not caught here.
		switch ( DriveProfile.PROFILE_ID.values()[id] )
		{
			case STANDARD:
				return R.string.expl_profile_standard;
			case ACTIVE:
				return R.string.expl_profile_active;
			case SENSITIVE:
				return R.string.expl_profile_sensitive;
			case SOFT:
				return R.string.expl_profile_soft;
			case SENSITIVE_PLUS:
				return R.string.expl_profile_sensitive_plus;
		}
		// Reached for CUSTOMIZED, which has no explanation text, so callers get 0 instead of a
		// resource id.
		return 0;
	 }
	/**
	 * Returns a boxed value; the comparison in equals unboxes it, so ids are compared numerically.
	 */
	public Integer getId() 
	{
		return id;
	}
	
	/**
	 * Changing the id also changes the name, the explanation, the sort position and which defaults
	 * the *2Default setters write.
	 */
	public void setId(int id) 
	{
		this.id = id;
	}
	
	/**
	 * Goes through the constructor, so the copy gets fresh map copies and later edits on either
	 * profile stay separate.
	 */
	@Override
	public DriveProfile clone()
	{
		return new DriveProfile(id, speedBiasValues, maxTorqueValues, slopeIncValues, slopeDecValues, maxSpeedValues, pFactorValues,  speedFactorValues, rotationThresValues);
	}

	@Override
	public boolean equals( Object object )
	{
		DriveProfile profile = null;
		
		boolean result = false;
		
		// For null or a foreign type, result stays false and the && chain below stops before
		// profile is dereferenced.
		if ( object != null && 
			 object instanceof DriveProfile )
		{
			profile = ( DriveProfile ) object;
			result = true;
		}
		
		// Two profiles are equal only if the ids match and all eight maps hold the same keys with
		// equal values.
		return result && 				          
		        this.id  ==  profile.getId() &&
		       this.speedBiasValues.equals(profile.getSpeedBiasValues()) &&
		       this.maxTorqueValues.equals(profile.getMaxTorqueValues()) &&		       
		       this.slopeIncValues.equals(profile.getSlopeIncValues()) &&
		       this.slopeDecValues.equals(profile.getSlopeDecValues()) &&
		       this.maxSpeedValues.equals(profile.getMaxSpeedValues()) &&
		       this.pFactorValues.equals(profile.getPFactorValues()) &&
		       this.speedFactorValues.equals(profile.getSpeedFactorValues()) &&
		       this.rotationThresValues.equals(profile.getRotationThresValues()); 
	}
	
	/**
	 * Like equals, but the id and the max speed map are left out, so two profiles that differ only
	 * in max speed or id still count as matching.
	 */
	public boolean profileParametersEqualExceptSpeeds( DriveProfile profile )
	{
		boolean result = false;
		
		if ( profile != null && 
			 profile instanceof DriveProfile )
		{
			result = true;
		}
		
		// A null argument leaves result false, and short-circuiting prevents any call on it.
		return result && 				          
		       this.speedBiasValues.equals(profile.getSpeedBiasValues()) &&
		       this.maxTorqueValues.equals(profile.getMaxTorqueValues()) &&
		       this.slopeIncValues.equals(profile.getSlopeIncValues()) &&
		       this.slopeDecValues.equals(profile.getSlopeDecValues()) &&
		       this.pFactorValues.equals(profile.getPFactorValues()) &&
		       this.speedFactorValues.equals(profile.getSpeedFactorValues()) &&
		       this.rotationThresValues.equals(profile.getRotationThresValues()); 
	}
	
	/**
	 * Only ids are compared, so two profiles with the same id but different parameters compare as
	 * 0 even though equals reports false.
	 */
	@Override
	public int compareTo( DriveProfile another )
	{
		int result = 0;
		if ( this.id < another.id )			
			result = -1;
		else if ( this.id > another.id )
			result = 1;		
		
		return result;
 	}

	/**
	 * The getters return the stored map itself, so callers that modify it change this profile
	 * directly; the *2Default methods rely on this.
	 */
	public HashMap<ASSIST_LEVEL, Integer> getSpeedBiasValues()
	{
		return speedBiasValues;
	}

	/**
	 * The setters store the given map as it is, without a copy, so the caller and this profile
	 * share it afterwards.
	 */
	public void setSpeedBiasValues(HashMap<ASSIST_LEVEL, Integer> speedBiasValues)
	{
		this.speedBiasValues = speedBiasValues;
	}

	public HashMap<ASSIST_LEVEL, Integer> getMaxTorqueValues()
	{
		return maxTorqueValues;
	}

	public void setMaxTorqueValues(HashMap<ASSIST_LEVEL, Integer> maxTorqueValues)
	{
		this.maxTorqueValues  = maxTorqueValues;
	}	

	public HashMap<ASSIST_LEVEL, Integer> getSlopeIncValues()
	{
		return slopeIncValues;
	}
	
	public void setSlopeIncValues(HashMap<ASSIST_LEVEL, Integer> slopeIncValues)
	{
		this.slopeIncValues = slopeIncValues;
	}
	
	public HashMap<ASSIST_LEVEL, Integer> getSlopeDecValues() 
	{
		return slopeDecValues;
	}
	
	public void setSlopeDecValues(HashMap<ASSIST_LEVEL, Integer> slopeDecValues)
	{
		this.slopeDecValues = slopeDecValues;
	}
	 
	public HashMap<ASSIST_LEVEL, Integer> getMaxSpeedValues() 
	{
		return maxSpeedValues;
	}

	public void setMaxSpeedValues(HashMap<ASSIST_LEVEL, Integer> maxSpeedValues) 
	{
		this.maxSpeedValues = maxSpeedValues;
	}

	public HashMap<ASSIST_LEVEL, Integer> getPFactorValues() 
	{
		return pFactorValues;
	}

	public void setPFactorValues(HashMap<ASSIST_LEVEL, Integer> pFactorValues) 
	{
		this.pFactorValues = pFactorValues;
	}
	
	public HashMap<ASSIST_LEVEL, Integer> getSpeedFactorValues() 
	{
		return speedFactorValues;
	}
	
	public void setSpeedFactorValues( HashMap<ASSIST_LEVEL, Integer> speedFactorValues)
	{
		this.speedFactorValues = speedFactorValues;
	}
	
	public HashMap<ASSIST_LEVEL, Integer> getRotationThresValues() 
	{
		return rotationThresValues;
	}
	
	public void setRotationThresValues( HashMap<ASSIST_LEVEL, Integer> rotationThresValues)
	{
		this.rotationThresValues = rotationThresValues;
	}
	
	/**
	 * Writes 5 for both assist levels into the live map; this is the same for every profile id.
	 */
	public void setPFactor2Default()
	{
		getPFactorValues().put( ASSIST_LEVEL.ASSIST_LEVEL_1, DriveProfile.PFACTOR_DEFAULT_VALUE );
		getPFactorValues().put( ASSIST_LEVEL.ASSIST_LEVEL_2, DriveProfile.PFACTOR_DEFAULT_VALUE );		
	}
	
	/**
	 * Writes 50 for SENSITIVE_PLUS and 11 for any other id at both levels, matching what
	 * createDriveProfile uses.
	 */
	public void setSpeedFactor2Default()
	{
		if ( this.id == PROFILE_ID.SENSITIVE_PLUS.ordinal() )
		{
			getSpeedFactorValues().put( ASSIST_LEVEL.ASSIST_LEVEL_1, DriveProfile.SPEEDFACTOR_SENSITIV_PLUS_DEFAULT );
			getSpeedFactorValues().put( ASSIST_LEVEL.ASSIST_LEVEL_2, DriveProfile.SPEEDFACTOR_SENSITIV_PLUS_DEFAULT );
		}
		else
		{
			getSpeedFactorValues().put( ASSIST_LEVEL.ASSIST_LEVEL_1, DriveProfile.SPEEDFACTOR_DEFAULT_VALUE );
			getSpeedFactorValues().put( ASSIST_LEVEL.ASSIST_LEVEL_2, DriveProfile.SPEEDFACTOR_DEFAULT_VALUE );
		}
	}
	
	/**
	 * Writes 1 for SENSITIVE_PLUS and 2 for any other id at both levels, again matching
	 * createDriveProfile.
	 */
	public void setRotationThres2Default()
	{
		if ( this.id == PROFILE_ID.SENSITIVE_PLUS.ordinal() )
		{
			getRotationThresValues().put( ASSIST_LEVEL.ASSIST_LEVEL_1, DriveProfile.ROTATION_THRES_SENSITIV_PLUS_DEFAULT );
			getRotationThresValues().put( ASSIST_LEVEL.ASSIST_LEVEL_2, DriveProfile.ROTATION_THRES_SENSITIV_PLUS_DEFAULT );
		}
		else
		{
			getRotationThresValues().put( ASSIST_LEVEL.ASSIST_LEVEL_1, DriveProfile.ROTATION_THRES_DEFAULT_VALUE );
			getRotationThresValues().put( ASSIST_LEVEL.ASSIST_LEVEL_2, DriveProfile.ROTATION_THRES_DEFAULT_VALUE );
		}
	}
}
