/*
 * Stores recorded tours in SQLite: each tour gets one row in the tracks table with its summary
 * figures, and each stored GPS fix gets one row in the locations table, linked by track id. A
 * single instance from getInstance opens one writable connection in its constructor and keeps it
 * in mDBConnection, and every read and write goes through that connection. The list getters each
 * query tracks sorted by start time, newest first, so their arrays share one ordering. Tours are
 * rebuilt from a track row through index constants that must match the order of
 * TRACKS_ALL_COLUMNS. A tour is deleted by removing its locations, then its track row, and then
 * notifying TourManager.
 */
package de.synevia.emotion_m25.tour;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import de.synevia.emotion_m25.R;

import java.util.ArrayList;

public class TourDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * The shared instance, created on the first getInstance call and reused after that.
	 */
	private static TourDatabaseHelper mInstance = null; 
	
	public static final String TABLE_TRACKS = "tracks";
	public static final String TABLE_LOCATIONS = "locations";

	public static final String NAME_TRACK_ID		= "track_id";
	public static final String NAME_TRACKS_START_TIME		= "starttime";
	public static final String NAME_TRACKS_NAME 	= "name";
	public static final String NAME_TRACKS_DISTANCE	= "dist";
	public static final String NAME_TRACKS_TIME		= "time";
	public static final String NAME_TRACKS_CEG		= "ceg";
	public static final String NAME_TRACKS_MAXSPEED	= "maxspeed";
	public static final String NAME_TRACKS_CALORIES	= "calories";
    public static final String NAME_TRACKS_PUSH_CNT_LW = "push_cnt_lw";
    public static final String NAME_TRACKS_PUSH_CNT_RW = "push_cnt_rw";

	/**
	 * Uses the same column name as NAME_TRACK_ID and holds the id of the owning tracks row, which
	 * is how delete and load select a tour's fixes.
	 */
	public static final String NAME_LOCATIONS_TRACKID 	= "track_id";
	public static final String NAME_LOCATIONS_ID 		= "id";
	public static final String NAME_LOCATIONS_LONGITUDE = "longitude";
	public static final String NAME_LOCATIONS_LATITUDE 	= "latitude";
	public static final String NAME_LOCATIONS_TSTAMP 	= "tStamp";
	public static final String NAME_LOCATIONS_SPEED 	= "speed";
	public static final String NAME_LOCATIONS_ACCURACY 	= "accuracy";
	public static final String NAME_LOCATIONS_ALTITUDE 	= "altitude";

    /**
     * These are positions within TRACKS_ALL_COLUMNS, so they are only valid on cursors queried
     * with that array. For example, getString(INDEX_TRACKS_COLUMN_NAME) reads position 2, which is
     * "name".
     */
    public static final int INDEX_TRACKS_COLUMN_ID              = 0;
    public static final int INDEX_TRACKS_COLUMN_START_TIME      = 1;
    public static final int INDEX_TRACKS_COLUMN_NAME            = 2;
    public static final int INDEX_TRACKS_COLUMN_DISTANCE        = 3;
    public static final int INDEX_TRACKS_COLUMN_TIME            = 4;
    public static final int INDEX_TRACKS_COLUMN_CEG             = 5;
    public static final int INDEX_TRACKS_COLUMN_MAXSPEED        = 6;
    public static final int INDEX_TRACKS_COLUMN_CALORIES        = 7;
    public static final int INDEX_TRACKS_COLUMN_PUSH_CNT_LW     = 8;
    public static final int INDEX_TRACKS_COLUMN_PUSH_CNT_RW     = 9;

    /**
     * These are positions within LOCATIONS_ALL_COLUMNS. They hold only for cursors built from that
     * array, as in getLocations and getTrackLocations.
     */
    public static final int INDEX_LOCATIONS_COLUMN_TRACKID      = 0;
    public static final int INDEX_LOCATIONS_COLUMN_ID           = 1;
    public static final int INDEX_LOCATIONS_COLUMN_LONGITUDE    = 2;
    public static final int INDEX_LOCATIONS_COLUMN_LATITUDE     = 3;
    public static final int INDEX_LOCATIONS_COLUMN_TSTAMP       = 4;
    public static final int INDEX_LOCATIONS_COLUMN_SPEED        = 5;
    public static final int INDEX_LOCATIONS_COLUMN_ACCURACY     = 6;
    public static final int INDEX_LOCATIONS_COLUMN_ALTITUDE     = 7;

    /**
     * The order here defines the INDEX_TRACKS_* values above. Reordering or inserting a name
     * shifts every index read after it.
     */
    public static final String[] TRACKS_ALL_COLUMNS = {NAME_TRACK_ID, NAME_TRACKS_START_TIME, NAME_TRACKS_NAME, NAME_TRACKS_DISTANCE,
            NAME_TRACKS_TIME, NAME_TRACKS_CEG, NAME_TRACKS_MAXSPEED, NAME_TRACKS_CALORIES, NAME_TRACKS_PUSH_CNT_LW, NAME_TRACKS_PUSH_CNT_RW};

	public static final String[] LOCATIONS_ALL_COLUMNS = {NAME_LOCATIONS_TRACKID, NAME_LOCATIONS_ID, NAME_LOCATIONS_LONGITUDE, 
						NAME_LOCATIONS_LATITUDE, NAME_LOCATIONS_TSTAMP, NAME_LOCATIONS_SPEED, NAME_LOCATIONS_ACCURACY, NAME_LOCATIONS_ALTITUDE};	
	
	/**
	 * Holds the context given to the constructor. onCreate reads the schema from its resources,
	 * and the delete path passes it to TourManager.
	 */
	private Context mContext;	
	/**
	 * The writable connection opened in the constructor. closeDatabaseConnection and finalize set
	 * it to null, and any later query on this instance then throws NullPointerException.
	 */
	private SQLiteDatabase mDBConnection;
	
	/**
     * get the singleton
     * 
     * @param context the context of the calling activity
     * @return the shared helper instance
     */
    public static TourDatabaseHelper getInstance(Context context) {
            // Passing the application context keeps the shared helper from holding a reference to
            // the calling activity.
            if(mInstance == null){
                    mInstance = new TourDatabaseHelper(context.getApplicationContext());
            }
            return mInstance;
    }
	
	public TourDatabaseHelper(Context context) {
		// The database name and schema version come from string resources. The version is parsed
		// with Integer.parseInt, so a non-numeric resource fails construction with
		// NumberFormatException.
		super(context, context.getResources().getString(R.string.tourdb_name), null,
				Integer.parseInt(context.getResources().getString(R.string.tourdb_version)));
		// mContext must be assigned before getWritableDatabase, because opening a new database
		// file calls onCreate, which reads mContext.
		this.mContext = context;
		this.mDBConnection = this.getWritableDatabase();
		// SQLite leaves foreign key enforcement off for each new connection, so this turns it on
		// for this connection only.
		this.mDBConnection.execSQL("PRAGMA foreign_keys = ON");
	}

	 @Override
	 public void onCreate(SQLiteDatabase db) {
		 // The schema is an array of SQL statements run in array order. It runs only when the
		 // database file is first created.
		 String[] dbQueries = mContext.getResources().getStringArray(R.array.gpstracks_db_structure);
		 for(String query: dbQueries)
			db.execSQL(query);
	 }

	 /**
	  * Because this is empty, raising the version resource leaves existing tables as they are.
	  */
	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	 }
	 
	 /**
	  * getInstance keeps returning this same instance after the close, so every later call on it
	  * hits the null connection.
	  */
	 public void closeDatabaseConnection() {
		mDBConnection.close();
		mDBConnection = null;
	 }

	 /**
	  * Returns the names newest first. On an empty table moveToFirst fails, isAfterLast is already
	  * true, and a zero-length array comes back.
	  */
	 public String[] getTrackNames() {
		String[] nameColumn = new String[] {NAME_TRACKS_NAME};
		Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, nameColumn, null, null, null, null, NAME_TRACKS_START_TIME+" desc");
		String[] mTracks = new String[tracksResultSet.getCount()];
		tracksResultSet.moveToFirst();
		int i = 0;
		while(!tracksResultSet.isAfterLast()) {
			mTracks[i] = tracksResultSet.getString(0);
			tracksResultSet.moveToNext();
			i++;
		}
		tracksResultSet.close();
		return mTracks;
	 }
	 
	 /**
	  * Reads the distance column in the same newest-first order as the other list getters.
	  */
	 public long[] getTrackDistances() {
		String[] distColumn = new String[] {NAME_TRACKS_DISTANCE}; 
		Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, distColumn, null, null, null, null, NAME_TRACKS_START_TIME+" desc");
		long[] mTrackDists = new long[tracksResultSet.getCount()];
		tracksResultSet.moveToFirst();
		int i = 0;
		while(!tracksResultSet.isAfterLast()) {
			mTrackDists[i] = tracksResultSet.getLong(0);
			tracksResultSet.moveToNext();
			i++;
		}
		tracksResultSet.close();
		return mTrackDists;
	 }

    /**
     * Runs one tracks query and one locations query per id. An entry is null if its track row is
     * gone by the time it is loaded.
     */
    public ArrayList<Tour> getAllTracksFromDB(){
        ArrayList<Tour> allToursList = new ArrayList<Tour>();
        int[] allTourIDs = this.getTrackIds();
        for(int tourId: allTourIDs){
            allToursList.add(this.getCompleteTourFromDB(tourId));
        }
        return allToursList;
    }

	/**
	 * Same walk as getAllTracksFromDB but skips the locations query. An entry is null if its row
	 * is missing.
	 */
	public ArrayList<Tour> getAllToursFromDBWithoutLocations(){
		ArrayList<Tour> allToursList = new ArrayList<Tour>();
        int[] allTourIDs = this.getTrackIds();
		for(int tourId: allTourIDs){
			allToursList.add(this.getTourWithoutLocationsFromDB(tourId));
		}
		return allToursList;
	}

    /**
     * Returns the ids newest first. Both tour list builders walk this array, so their results
     * share this order.
     */
    public int[] getTrackIds(){
        String[] idColumn = new String[] {NAME_TRACK_ID};
        Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, idColumn, null, null, null, null, NAME_TRACKS_START_TIME+" desc");
        int[] allIDs = new int[tracksResultSet.getCount()];
        tracksResultSet.moveToFirst();
        int i = 0;
        while(!tracksResultSet.isAfterLast()) {
            allIDs[i] = tracksResultSet.getInt(0);
            tracksResultSet.moveToNext();
            i++;
        }
        tracksResultSet.close();
        return allIDs;
    }
	 
	 /**
	  * Returns the start times in the same newest-first order as getTrackIds.
	  */
	 public long[] getTrackStartTimes() {
		String[] startTimeColumn = new String[] {NAME_TRACKS_START_TIME}; 
		Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, startTimeColumn, null, null, null, null, NAME_TRACKS_START_TIME+" desc");
		long[] mTrackStartTimes = new long[tracksResultSet.getCount()];
		tracksResultSet.moveToFirst();
		int i = 0;
		while(!tracksResultSet.isAfterLast()) {
			mTrackStartTimes[i] = tracksResultSet.getLong(0);
			tracksResultSet.moveToNext();
			i++;
		}
		tracksResultSet.close();
		return mTrackStartTimes;
	 }

	/**
	 * Returns the stored durations in the same newest-first order as getTrackIds.
	 */
	public long[] getTrackTimes(){
		String[] trackTimesColumn = new String[] {NAME_TRACKS_TIME};
		Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, trackTimesColumn, null, null, null, null, NAME_TRACKS_START_TIME+" desc");
		long[] mTrackTimes = new long[tracksResultSet.getCount()];
		tracksResultSet.moveToFirst();
		int i = 0;
		while(!tracksResultSet.isAfterLast()) {
			mTrackTimes[i] = tracksResultSet.getLong(0);
			tracksResultSet.moveToNext();
			i++;
		}
		tracksResultSet.close();
		return mTrackTimes;
	}

	/**
	 * Returns calories in the same newest-first order, one entry per track row.
	 */
	public double[] getTrackCalories(){
		String[] trackCaloriesColumn = new String[] {NAME_TRACKS_CALORIES};
		Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, trackCaloriesColumn, null, null, null, null, NAME_TRACKS_START_TIME+" desc");
		double[] mTrackCalories = new double[tracksResultSet.getCount()];
		tracksResultSet.moveToFirst();
		int i = 0;
		while(!tracksResultSet.isAfterLast()) {
			mTrackCalories[i] = tracksResultSet.getLong(0);
			tracksResultSet.moveToNext();
			i++;
		}
		tracksResultSet.close();
		return mTrackCalories;
	}
	 
	 /**
	  * Only the name and start time are written, so the summary columns keep their schema defaults
	  * until updateTrackParameters runs. SQLiteDatabase.insert returns the new row id, or -1 if
	  * the insert fails.
	  */
	 public long insertNewTrack(String name, long startTime) {
        ContentValues values = new ContentValues();
        values.put(NAME_TRACKS_NAME, name);
		values.put(NAME_TRACKS_START_TIME, startTime);
        return mDBConnection.insert(TABLE_TRACKS, null, values);
	 }
	
     /**
      * Writes seven values and never sets the location id column, which is left to the schema.
      * Returns the new row id, or -1 if the insert fails.
      */
     public long insertNewLocation(long trackID, Location loc){
        ContentValues values = new ContentValues(7);
        values.put(NAME_LOCATIONS_TRACKID,    trackID);
        values.put(NAME_LOCATIONS_ACCURACY,   loc.getAccuracy());
        values.put(NAME_LOCATIONS_ALTITUDE,   loc.getAltitude());
        values.put(NAME_LOCATIONS_LATITUDE,   loc.getLatitude());
        values.put(NAME_LOCATIONS_LONGITUDE,  loc.getLongitude());
        values.put(NAME_LOCATIONS_SPEED,      loc.getSpeed());
        values.put(NAME_LOCATIONS_TSTAMP,     loc.getTime());
        return mDBConnection.insert(TABLE_LOCATIONS, null, values);
     }
	 
	/**
	 * Logs the id and the name (positions 0 and 2 of TRACKS_ALL_COLUMNS) for each track row, at
	 * error level and in no set order.
	 */
	public void printTableTracksToLog() {
		Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, null, null, null, null, null);
		Log.e("---", "------------------------------");
		Log.e("ID ", "            NAME              ");
		Log.e("---", "------------------------------");
		tracksResultSet.moveToFirst();
		while(!tracksResultSet.isAfterLast()) {
			Log.e(""+tracksResultSet.getString(0), ""+tracksResultSet.getString(2));
			tracksResultSet.moveToNext();
		}
		tracksResultSet.close();
	 }
	 
	 /**
	  * Deletes each name in turn through delTrack, so each one runs its own lookup, deletes and
	  * TourManager notifications.
	  */
	 public void delTracks(ArrayList<String> toDel) {
		 for(String temp: toDel) {
			 delTrack(temp);
		 }
	 }
	 
	 /**
	  * The name is resolved to an id first. An unknown name gives -1, and delAllEntriesByTrackID
	  * still runs with that value.
	  */
	 public void delTrack(String name) {
		 delAllEntriesByTrackID(this.getIDbyName(name));
	 }

	 /**
	  * Locations are removed before the track row, so at no point does a location refer to a
	  * deleted track. With foreign_keys on, a declared reference could otherwise block the track
	  * delete.
	  */
	 public void delAllEntriesByTrackID(long track_id) {
		 String[] whereIdArgs = {""+track_id};

		 //delete all locations
		 mDBConnection.delete(TABLE_LOCATIONS, NAME_LOCATIONS_TRACKID+"= ?", whereIdArgs);
		 
		 //now delete the track 
		 mDBConnection.delete(TABLE_TRACKS, NAME_TRACK_ID+"= ?", whereIdArgs);

		 //check if deleted track was last track
		 if(TourManager.getInstance(mContext).getLastTourId() == track_id)
			 TourManager.getInstance(mContext).didDeleteLastTour();

		 // Every call reaches this notification, even when the deletes matched no rows. It comes
		 // after didDeleteLastTour when the last tour was removed.
		 TourManager.getInstance(mContext).didDeleteTour();
	 }
	 
	 /**
	  * Any matching row counts as existing, and the cursor is closed on both branches.
	  */
	 public boolean isTrackNameAlreadyExisting(String trackName) {
		 // CHECK IF NAME IS ALREADY EXISTING
		 String[] nameToRequest = {trackName};
		 Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, NAME_TRACKS_NAME+"= ?", nameToRequest, null, null, null);
		 if(tracksResultSet.getCount()>=1) {
			 tracksResultSet.close();
			 return true;
			 }
		 else {
			 tracksResultSet.close();
			 return false;
		 } 
	 }
	 
	 /**
	  * Matches by id, so an id with no row updates nothing and raises no error.
	  */
	 public void updateTrackName(long track_id, String newName) {
		 // init ContentValues objects for updating db
		 ContentValues trackCV = new ContentValues();
		 trackCV.put(NAME_TRACKS_NAME, newName);
		 String trackIDString = ""+track_id;
		 String[] whereIdArgs = {trackIDString};
		 
		 mDBConnection.update(TABLE_TRACKS, trackCV, NAME_TRACK_ID+" = ?", whereIdArgs);
	 }
	
	 /**
	  * Writes the summary figures held by the Tour to its row, selected by getTourId. The name and
	  * start time are not touched.
	  */
	 public void updateTrackParameters(Tour tour) {
		 // init ContentValues objects for updating db
		 ContentValues trackCV = new ContentValues();
		 trackCV.put(NAME_TRACKS_DISTANCE, tour.getTourDist());
		 trackCV.put(NAME_TRACKS_TIME, tour.getTourTime());
		 trackCV.put(NAME_TRACKS_CEG, tour.getAscAltMeters());
		 trackCV.put(NAME_TRACKS_MAXSPEED, tour.getMaxSpeed());
		 trackCV.put(NAME_TRACKS_CALORIES, tour.getSpentCalories());
         trackCV.put(NAME_TRACKS_PUSH_CNT_LW, tour.getPushCountsLeftWheel());
         trackCV.put(NAME_TRACKS_PUSH_CNT_RW, tour.getPushCountsRightWheel());
		 String trackIDString = ""+tour.getTourId();
		 String[] whereIdArgs = {trackIDString};
		 
		 mDBConnection.update(TABLE_TRACKS, trackCV, NAME_TRACK_ID+" = ?", whereIdArgs);
	 }
	 
	 /**
	  * Names are not checked for uniqueness here, so if several rows share a name, the id of the
	  * first row the query returns is used. Returns -1 when no row matches, which getLocations and
	  * getTrackLocations treat as "no locations".
	  */
	 public long getIDbyName(String name) {
		 String[] nameToRequest = {name};
		 Cursor tracksResultSet = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, NAME_TRACKS_NAME+"= ?", nameToRequest, null, null, null);
		 tracksResultSet.moveToFirst();
		 if(tracksResultSet.getCount()>=1) {
			 long id =  tracksResultSet.getLong(0);
			 tracksResultSet.close();
			 return id;
			 }
		 else {
			 tracksResultSet.close();
			 return -1;
		 }
		 
	 }

	/**
	 * An unknown name resolves to -1, so this returns an empty list rather than running a query.
	 */
	public ArrayList<Location> getLocations(String name) {
		long id = getIDbyName(name);
		return getLocations(id);
	}

    /**
     * Locations are read first and then passed to the overload that reads the track row. The
     * result is null when the id has no track row.
     */
    public Tour getCompleteTourFromDB(long tourID){
        ArrayList<Location> locations = this.getTrackLocations(tourID);
        return getCompleteTourFromDB(locations, tourID);
    }

	public Tour getTourWithoutLocationsFromDB(long tourID){
		Tour completeTour = new Tour();
		String[] whereAttribute = {""+tourID};
		Cursor tracksResultSet = null;
		try {
			// When no row matches the id, moveToFirst leaves the cursor before the first row, and
			// the first getString throws CursorIndexOutOfBoundsException. That is caught below and
			// the tour becomes null. In that case the cursor is closed in the catch.
			tracksResultSet = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, NAME_TRACK_ID+"= ?", whereAttribute, null, null, null);
			tracksResultSet.moveToFirst();

			completeTour.setTourName(tracksResultSet.getString(INDEX_TRACKS_COLUMN_NAME));
			completeTour.setTourId(tourID);
			completeTour.setTourStartTime(tracksResultSet.getLong(INDEX_TRACKS_COLUMN_START_TIME));
			completeTour.setTourTime(tracksResultSet.getLong(INDEX_TRACKS_COLUMN_TIME));
			completeTour.setMaxSpeed(tracksResultSet.getDouble(INDEX_TRACKS_COLUMN_MAXSPEED));
			// The climb and calories are read as double and cast to int, which cuts off the
			// fraction; for example 12.9 becomes 12.
			completeTour.setAscAltMeters((int) tracksResultSet.getDouble(INDEX_TRACKS_COLUMN_CEG));
			completeTour.setTourDist(tracksResultSet.getDouble(INDEX_TRACKS_COLUMN_DISTANCE));
			completeTour.setSpentCalories((int) tracksResultSet.getDouble(INDEX_TRACKS_COLUMN_CALORIES));

            completeTour.setPushCountsLeftWheel(tracksResultSet.getLong(INDEX_TRACKS_COLUMN_PUSH_CNT_LW));
            completeTour.setPushCountsRightWheel(tracksResultSet.getLong(INDEX_TRACKS_COLUMN_PUSH_CNT_RW));

			tracksResultSet.close();

			completeTour.setTourState(3);
			// Integer division by 1000 turns the stored time into whole seconds, as
			// TourManager.calcTourAvgSpeed does: stored time of 90500 gives 90 here, and a distance
			// of 450 then gives 5.0. A tour shorter than one second gets an average speed of zero.
			completeTour.setAvgSpeed(completeTour.getTourTime() >= 1000
					? completeTour.getTourDist() / (completeTour.getTourTime() / 1000l) : 0);
		}
		catch(CursorIndexOutOfBoundsException cursorExc){
			if(tracksResultSet != null)
				tracksResultSet.close();
			completeTour = null;
		}

		return completeTour;
	}

    /**
     * The locations are attached before the row lookup, but a missing row still makes the method
     * return null.
     */
    public Tour getCompleteTourFromDB(ArrayList<Location> locations, long tourID){
        Tour completeTour = new Tour();
        completeTour.setTrackpoints(locations);
        String[] whereAttribute = {""+tourID};
		Cursor tracksResultSet = null;

		try {

			// When no row matches, moveToFirst fails and the first getString throws
			// CursorIndexOutOfBoundsException. The catch then closes the cursor and returns null.
			tracksResultSet = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, NAME_TRACK_ID+"= ?", whereAttribute, null, null, null);
			tracksResultSet.moveToFirst();

			completeTour.setTourId(tourID);
			completeTour.setTourName(tracksResultSet.getString(INDEX_TRACKS_COLUMN_NAME));
			completeTour.setTourStartTime(tracksResultSet.getLong(INDEX_TRACKS_COLUMN_START_TIME));
			completeTour.setTourTime(tracksResultSet.getLong(INDEX_TRACKS_COLUMN_TIME));
			completeTour.setMaxSpeed(tracksResultSet.getDouble(INDEX_TRACKS_COLUMN_MAXSPEED));
			completeTour.setAscAltMeters((int) tracksResultSet.getDouble(INDEX_TRACKS_COLUMN_CEG));
			completeTour.setTourDist(tracksResultSet.getDouble(INDEX_TRACKS_COLUMN_DISTANCE));
			completeTour.setSpentCalories((int) tracksResultSet.getDouble(INDEX_TRACKS_COLUMN_CALORIES));

			completeTour.setPushCountsLeftWheel(tracksResultSet.getLong(INDEX_TRACKS_COLUMN_PUSH_CNT_LW));
			completeTour.setPushCountsRightWheel(tracksResultSet.getLong(INDEX_TRACKS_COLUMN_PUSH_CNT_RW));

			tracksResultSet.close();

			completeTour.setTourState(3);
			// Same whole-second division as above; a stored time under 1000 gives zero.
			completeTour.setAvgSpeed(completeTour.getTourTime() >= 1000
					? completeTour.getTourDist() / (completeTour.getTourTime() / 1000l) : 0);
		}
		catch(CursorIndexOutOfBoundsException cursorExc){
			if(tracksResultSet != null)
				tracksResultSet.close();
			completeTour = null;
		}

        return completeTour;
    }

	/**
	 * Rows come back in whatever order SQLite returns, because the query has no ORDER BY. Each row
	 * becomes a Location labelled with the GPS provider.
	 */
	public ArrayList<Location> getLocations(long id) {
		 ArrayList<Location> locations = new  ArrayList<Location>();

		 Location currLocation = null;
		 String[] whereAttribute = {""+id};
		 
		 // Return zero length array if no valid ID
		 if(id==-1)
			 return locations;
		 else {
			 Cursor tracksResultSet = mDBConnection.query(TABLE_LOCATIONS, LOCATIONS_ALL_COLUMNS, NAME_LOCATIONS_TRACKID+"= ?", whereAttribute, null, null, null);
			 tracksResultSet.moveToFirst();
			 while(!tracksResultSet.isAfterLast()) {
				 currLocation = new Location(LocationManager.GPS_PROVIDER);
				 currLocation.setLatitude(tracksResultSet.getDouble(INDEX_LOCATIONS_COLUMN_LATITUDE));
				 currLocation.setLongitude(tracksResultSet.getDouble(INDEX_LOCATIONS_COLUMN_LONGITUDE));
				 currLocation.setAltitude(tracksResultSet.getDouble(INDEX_LOCATIONS_COLUMN_ALTITUDE));
				 currLocation.setSpeed(tracksResultSet.getFloat(INDEX_LOCATIONS_COLUMN_SPEED));
				 currLocation.setAccuracy(tracksResultSet.getFloat(INDEX_LOCATIONS_COLUMN_ACCURACY));
                 currLocation.setTime(tracksResultSet.getLong(INDEX_LOCATIONS_COLUMN_TSTAMP));
				 locations.add(currLocation);
				 tracksResultSet.moveToNext();
			 }
			 tracksResultSet.close();
			 return locations;
		 }
		
	 }

	/*
	get all locations from a given track id as android location object in which the provider attribute
	of the location object is set to "TrackProvider"
	 */
	public ArrayList<Location> getTrackLocations(long id) {

		ArrayList<Location> locations = new  ArrayList<>();

		Location currLocation;
		String[] whereAttribute = {""+id};

		// Return zero length array if no valid ID
		if(id==-1) {
			return locations;
		}
		else {
			// This matches getLocations row for row. The only difference is the provider string
			// given to each Location.
			Cursor tracksResultSet = mDBConnection.query(TABLE_LOCATIONS, LOCATIONS_ALL_COLUMNS, NAME_LOCATIONS_TRACKID+"= ?", whereAttribute, null, null, null);
			tracksResultSet.moveToFirst();
			while(!tracksResultSet.isAfterLast()) {
				currLocation = new Location("TrackProvider");
				currLocation.setLatitude(tracksResultSet.getDouble(INDEX_LOCATIONS_COLUMN_LATITUDE));
				currLocation.setLongitude(tracksResultSet.getDouble(INDEX_LOCATIONS_COLUMN_LONGITUDE));
				currLocation.setAltitude(tracksResultSet.getDouble(INDEX_LOCATIONS_COLUMN_ALTITUDE));
				currLocation.setSpeed(tracksResultSet.getFloat(INDEX_LOCATIONS_COLUMN_SPEED));
				currLocation.setAccuracy(tracksResultSet.getFloat(INDEX_LOCATIONS_COLUMN_ACCURACY));
				currLocation.setTime(tracksResultSet.getLong(INDEX_LOCATIONS_COLUMN_TSTAMP));
				locations.add(currLocation);
				tracksResultSet.moveToNext();
			}
			tracksResultSet.close();
			return locations;
		}

	}

	/**
	 * mInstance keeps the shared helper reachable, so this runs only for instances created
	 * directly through the public constructor.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mDBConnection.close();
		mDBConnection = null;
	}

}
